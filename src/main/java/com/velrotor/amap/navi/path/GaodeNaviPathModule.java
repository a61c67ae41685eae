/*
 * Exposes the routes held by the AMap navigator to uni-app JavaScript, one route attribute per
 * method. Each attribute method first resolves a route through getNaviPath, which asks the
 * GaodeNaviManager singleton for the AMapNavi bound to this instance's context and looks the route
 * up by id. Each attribute comes in two forms: a callback method that answers through
 * UniJSCallback, and a Sync variant marked uiThread = false that returns the value directly.
 * Fetching several routes at once by id list is handed off to GaodeNaviPathManager instead.
 */
package com.velrotor.amap.navi.path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviPath;
import com.velrotor.amap.navi.GaodeNaviManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Holds no fields of its own, so every call re-reads the navigator's current routes; a route that
 * has been replaced or dropped there is simply not found here.
 */
public class GaodeNaviPathModule extends UniModule {
    
    /**
     * Shared lookup behind every attribute method below. The public methods' index argument
     * arrives here as routeId and is used as a key into the navigator's path map, not as a
     * position in a list. Returns null when there is no navigator or no route is stored under that
     * key.
     */
    private AMapNaviPath getNaviPath(int routeId) {
        // The manager may hand back no navigator for this context, which is why the null check
        // follows.
        AMapNavi aMapNavi = GaodeNaviManager.getInstance()
                .getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Map lookup by the boxed id: an id with no stored route gives null rather than an
            // exception, and callers turn that null into silence or a sentinel.
            return aMapNavi.getNaviPaths().get(routeId);
        } else {
            return null;
        }
    }
    
    /**
     * 获取指定 id 的导航路线，交由 GaodeNaviPathManager 处理
     * @param pathNaviIds 路线 id 数组
     * @param options 选项
     * @param callback
     */
    @UniJSMethod
    public void getNaviPaths(int[] pathNaviIds, JSONObject options, UniJSCallback callback) {
        // Unlike the single-route methods, the lookup, the handling of options and the callback
        // invocation all happen in GaodeNaviPathManager; this module only supplies the instance
        // context.
        GaodeNaviPathManager.getInstance().getNaviPaths(mUniSDKInstance.getContext(), pathNaviIds, options,
                callback);
    }
    
    /**
     * Pattern shared by the callback methods: resolve the route, then invoke the callback once
     * with the value. When the route is missing or no callback was passed, nothing is invoked at
     * all, so a JavaScript caller waiting on it gets neither a value nor an error.
     */
    @UniJSMethod
    public void getAllCameras(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            // JSON.toJSON turns the SDK's camera objects into fastjson structures the bridge can
            // carry to JavaScript.
            callback.invoke(JSON.toJSON(naviPath.getAllCameras()));
        }
    }
    
    @UniJSMethod
    public void getAllLength(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            // Plain numbers, like this total length, go to the callback without any conversion.
            callback.invoke(naviPath.getAllLength());
        }
    }
    
    @UniJSMethod
    public void getAllTime(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(naviPath.getAllTime());
        }
    }
    
    @UniJSMethod
    public void getBoundsForPath(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            // The bounds come back as an SDK object, so they are converted to a JSON structure
            // before crossing the bridge.
            callback.invoke(JSON.toJSON(naviPath.getBoundsForPath()));
        }
    }
    
    @UniJSMethod
    public void getCenterForPath(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getCenterForPath()));
        }
    }
    
    @UniJSMethod
    public void getCityAdcodeList(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            // The adcode list is an int array and is passed through unconverted, like the other
            // primitive results.
            callback.invoke(naviPath.getCityAdcodeList());
        }
    }
    
    @UniJSMethod
    public void getCoordList(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getCoordList()));
        }
    }
    
    @UniJSMethod
    public void getEndPoint(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getEndPoint()));
        }
    }
    
    @UniJSMethod
    public void getForbiddenInfos(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getForbiddenInfos()));
        }
    }
    
    @UniJSMethod
    public void getLabels(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            // Labels are already a string and need no conversion.
            callback.invoke(naviPath.getLabels());
        }
    }
    
    @UniJSMethod
    public void getLightList(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getLightList()));
        }
    }
    
    @UniJSMethod
    public void getLimitInfos(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getLimitInfos()));
        }
    }
    
    @UniJSMethod
    public void getMainRoadInfo(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(naviPath.getMainRoadInfo());
        }
    }
    
    @UniJSMethod
    public void getNaviGuideList(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getNaviGuideList()));
        }
    }
    
    @UniJSMethod
    public void getPathid(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            // The path id is a long and is passed as is.
            callback.invoke(naviPath.getPathid());
        }
    }
    
    @UniJSMethod
    public void getRestrictionInfo(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getRestrictionInfo()));
        }
    }
    
    @UniJSMethod
    public void getRouteType(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(naviPath.getRouteType());
        }
    }
    
    @UniJSMethod
    public void getStartPoint(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getStartPoint()));
        }
    }
    
    @UniJSMethod
    public void getSteps(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            // Steps are SDK objects and are converted the same way as cameras and coordinates.
            callback.invoke(JSON.toJSON(naviPath.getSteps()));
        }
    }
    
    @UniJSMethod
    public void getStepsCount(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(naviPath.getStepsCount());
        }
    }
    
    @UniJSMethod
    public void getTollCost(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            // The toll cost is a plain int, passed unconverted.
            callback.invoke(naviPath.getTollCost());
        }
    }
    
    @UniJSMethod
    public void getTrafficIncidentInfo(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getTrafficIncidentInfo()));
        }
    }
    
    @UniJSMethod
    public void getTrafficLightCount(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(naviPath.getTrafficLightCount());
        }
    }
    
    @UniJSMethod
    public void getTrafficStatuses(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getTrafficStatuses()));
        }
    }
    
    @UniJSMethod
    public void getWayPoint(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            callback.invoke(JSON.toJSON(naviPath.getWayPoint()));
        }
    }
    
    @UniJSMethod
    public void getWayPointIndex(int index, UniJSCallback callback) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null && callback != null) {
            // The waypoint index list is an int array, passed unconverted.
            callback.invoke(naviPath.getWayPointIndex());
        }
    }
    
    /**
     * Synchronous counterpart: uiThread = false lets the bridge run it on the JS thread and hand
     * the return value straight back to the caller. A missing route returns null. The cast to
     * JSONArray holds because JSON.toJSON converts a list into an array structure.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getAllCamerasSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getAllCameras());
        }
        return null;
    }
    
    /**
     * The numeric Sync variants return -1 when the route cannot be resolved, so callers must read
     * -1 as "no route" rather than as a measured value.
     */
    @UniJSMethod(uiThread = false)
    public int getAllLengthSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getAllLength();
        }
        return -1;
    }
    
    /**
     * Same -1 sentinel as the length; the time comes unchanged from the route.
     */
    @UniJSMethod(uiThread = false)
    public int getAllTimeSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getAllTime();
        }
        return -1;
    }
    
    /**
     * Bounds and centre are single objects, so JSON.toJSON yields a JSONObject and the cast is to
     * that type, not to JSONArray.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getBoundsForPathSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONObject) JSON.toJSON(naviPath.getBoundsForPath());
        }
        return null;
    }
    
    @UniJSMethod(uiThread = false)
    public JSONObject getCenterForPathSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONObject) JSON.toJSON(naviPath.getCenterForPath());
        }
        return null;
    }
    
    /**
     * Already an int array, which the bridge returns as is; null is the only signal that the route
     * was missing.
     */
    @UniJSMethod(uiThread = false)
    public int[] getCityAdcodeListSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getCityAdcodeList();
        }
        return null;
    }
    
    /**
     * The coordinate list is a list, so the converted result is cast to JSONArray.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getCoordListSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getCoordList());
        }
        return null;
    }
    
    @UniJSMethod(uiThread = false)
    public JSONObject getEndPointSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONObject) JSON.toJSON(naviPath.getEndPoint());
        }
        return null;
    }
    
    @UniJSMethod(uiThread = false)
    public JSONArray getForbiddenInfosSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getForbiddenInfos());
        }
        return null;
    }
    
    /**
     * String results come straight from the route; null means the lookup failed.
     */
    @UniJSMethod(uiThread = false)
    public String getLabelsSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getLabels();
        }
        return null;
    }
    
    @UniJSMethod(uiThread = false)
    public JSONArray getLightListSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getLightList());
        }
        return null;
    }
    
    @UniJSMethod(uiThread = false)
    public JSONArray getLimitInfosSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getLimitInfos());
        }
        return null;
    }
    
    /**
     * Same as the labels: the string is returned unchanged, or null when there is no route.
     */
    @UniJSMethod(uiThread = false)
    public String getMainRoadInfoSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getMainRoadInfo();
        }
        return null;
    }
    
    @UniJSMethod(uiThread = false)
    public JSONArray getNaviGuideListSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getNaviGuideList());
        }
        return null;
    }
    
    /**
     * The path id is a long, so the -1 sentinel is returned as a long here.
     */
    @UniJSMethod(uiThread = false)
    public long getPathidSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getPathid();
        }
        return -1;
    }
    
    /**
     * Restriction info is one object, hence the JSONObject cast.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getRestrictionInfoSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONObject) JSON.toJSON(naviPath.getRestrictionInfo());
        }
        return null;
    }
    
    /**
     * Route type uses the same -1 sentinel when the route is missing.
     */
    @UniJSMethod(uiThread = false)
    public int getRouteTypeSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getRouteType();
        }
        return -1;
    }
    
    @UniJSMethod(uiThread = false)
    public JSONObject getStartPointSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONObject) JSON.toJSON(naviPath.getStartPoint());
        }
        return null;
    }
    
    /**
     * Steps are a list and take the JSONArray cast, like cameras and coordinates.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getStepsSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getSteps());
        }
        return null;
    }
    
    /**
     * The step count mirrors the steps list but is read as a plain int; -1 means no route.
     */
    @UniJSMethod(uiThread = false)
    public int getStepsCountSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getStepsCount();
        }
        return -1;
    }
    
    /**
     * -1 stands for a missing route, not for a toll value.
     */
    @UniJSMethod(uiThread = false)
    public int getTollCostSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getTollCost();
        }
        return -1;
    }
    
    @UniJSMethod(uiThread = false)
    public JSONArray getTrafficIncidentInfoSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getTrafficIncidentInfo());
        }
        return null;
    }
    
    /**
     * The traffic-light count follows the same int-or-minus-one rule.
     */
    @UniJSMethod(uiThread = false)
    public int getTrafficLightCountSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getTrafficLightCount();
        }
        return -1;
    }
    
    /**
     * Traffic statuses are converted as an array.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getTrafficStatusesSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getTrafficStatuses());
        }
        return null;
    }
    
    /**
     * Waypoints are converted as an array; null when the route cannot be found.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getWayPointSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return (JSONArray) JSON.toJSON(naviPath.getWayPoint());
        }
        return null;
    }
    
    /**
     * Returns the raw int array, or null, matching getCityAdcodeListSync.
     */
    @UniJSMethod(uiThread = false)
    public int[] getWayPointIndexSync(int index) {
        AMapNaviPath naviPath = getNaviPath(index);
        if (naviPath != null) {
            return naviPath.getWayPointIndex();
        }
        return null;
    }
    
}
