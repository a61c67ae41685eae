/*
 * Acts as the process-wide bridge between the AMap navigation engine and uni-app callbacks for
 * ride navigation. A lazily created singleton registers itself on the AMapNavi instance as
 * navigation, independent-route and TTS listener, and it stores the JS callbacks. Each handled
 * engine event becomes a {type, data} object sent through a kept-alive callback. Route planning
 * takes two steps: independentCalculateRoute requests a route, onIndependentCalculateSuccess
 * caches the path group, and startNaviWithPath starts navigation from that cache. destroy clears
 * the cache, unregisters the navigation listener and tears down the engine, so the next
 * getAMapNavi call sets it up again.
 */
package com.velrotor.amap.navi.ride;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviIndependentRouteListener;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.TTSPlayListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPathGroup;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviPoi;
import com.velrotor.amap.navi.GaodeNaviConverter;
import com.velrotor.amap.util.CallbackUtil;

import java.util.List;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

public class GaodeNaviRideManager implements AMapNaviListener, AMapNaviIndependentRouteListener, TTSPlayListener {

    private static GaodeNaviRideManager instance = null;

    private GaodeNaviRideManager() {
    }

    /**
     * Double-checked lazy creation: the outer null test skips locking once the instance exists,
     * and the inner test under the class lock stops two first callers from each creating one.
     */
    public static GaodeNaviRideManager getInstance() {
        if (instance == null) {
            synchronized (GaodeNaviRideManager.class) {
                if (instance == null) {
                    instance = new GaodeNaviRideManager();
                }
            }
        }
        return instance;
    }

    /**
     * Records whether the current AMapNavi instance has had its one-time setup; destroy resets it
     * so that a fresh instance is set up again.
     */
    private boolean mNaviInited = false;
    /**
     * JS callbacks for navigation events and for TTS events; while one is null, events of that
     * kind are dropped.
     */
    private UniJSCallback mNaviCallback = null;
    private UniJSCallback mTTSPlayCallback = null;

    /**
     * The accessor pair below only stores and hands back this map, and this class does not read it
     * itself.
     */
    private AMap mAMap = null;
    public AMap getAMap() {
        return mAMap;
    }
    public void setAMap(AMap value) {
        this.mAMap = value;
    }

    /**
     * Returns null, after printing the trace, when AMapNavi.getInstance throws AMapException, so
     * every caller here checks the result for null before using it.
     */
    public AMapNavi getAMapNavi(Context context) {
        AMapNavi aMapNavi = null;
        try {
            aMapNavi = AMapNavi.getInstance(context);
            if (aMapNavi != null && !mNaviInited) {
                //首次获取时开启骑行模式
                aMapNavi.setIsNaviTravelView(true);
                mNaviInited = true;
            }
        } catch (AMapException e) {
            e.printStackTrace();
        }
        return aMapNavi;
    }

    public void destroy(Context context) {
        mAMapNaviPathGroup = null;
        // The listener is removed while the engine is still alive, before AMapNavi.destroy().
        // mNaviInited is reset last because removeAMapNaviListener may have set it again through
        // getAMapNavi.
        removeAMapNaviListener(context);
        AMapNavi.destroy();
        mNaviInited = false;
    }

    public void openRideNavi(Context context){
        context.startActivity(new Intent(context, GaodeNaviRideActivity.class));
    }

    public void addAMapNaviListener(Context context, UniJSCallback callback) {
        // The callback is stored before registering so it is in place for the first event, and a
        // second call replaces the previous callback.
        mNaviCallback = callback;
        AMapNavi aMapNavi = this.getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.addAMapNaviListener(this);
        }
    }

    public void removeAMapNaviListener(Context context) {
        AMapNavi aMapNavi = this.getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.removeAMapNaviListener(this);
        }
        // The callback is cleared even when no engine instance is available, so later events are
        // dropped in onCallback.
        mNaviCallback = null;
    }

    public void addTTSPlayListener(Context context, UniJSCallback callback) {
        mTTSPlayCallback = callback;
        AMapNavi aMapNavi = this.getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.addTTSPlayListener(this);
        }
    }

    public void removeTTSPlayListener(Context context) {
        AMapNavi aMapNavi = this.getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.removeTTSPlayListener(this);
        }
        mTTSPlayCallback = null;
    }

    public boolean independentCalculateRoute(Context context, JSONObject options) {
        AMapNavi aMapNavi = this.getAMapNavi(context);
        if (aMapNavi != null && options != null) {
            NaviPoi fromPoi = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("fromPoi"));
            NaviPoi toPoi = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("toPoi"));
            List<NaviPoi> wayPointPois = GaodeNaviConverter.convertToNaviPois(options.getJSONArray("wayPointPois"));
            // Missing keys fall back to strategy 10 and transportType 2. For example, options
            // holding only fromPoi and toPoi are sent with 10 and 2, and the converter receives
            // null for the absent wayPointPois.
            int strategy = options.containsKey("strategy") ? options.getIntValue("strategy") : 10;
            int transportType = options.containsKey("transportType") ? options.getIntValue("transportType") : 2;
            // Passing this as the route listener makes the outcome arrive in
            // onIndependentCalculateSuccess or onIndependentCalculateFail. The boolean is the
            // SDK's own return value, and a null engine or null options give false with no request
            // made.
            return aMapNavi.independentCalculateRoute(fromPoi, toPoi, wayPointPois, strategy, transportType, this);
        }
        return false;
    }

    /**
     * Last path group from a successful independent calculation; each later success replaces it
     * and destroy clears it.
     */
    private AMapNaviPathGroup mAMapNaviPathGroup = null;

    public boolean startNaviWithPath(Context context, int naviType) {
        AMapNavi aMapNavi = this.getAMapNavi(context);
        if (aMapNavi != null) {
            // With no cached path group, either because no calculation has succeeded yet or
            // because destroy has run, nothing starts and false is returned.
            if (mAMapNaviPathGroup != null) {
                return aMapNavi.startNaviWithPath(naviType, mAMapNaviPathGroup);
            }
        }
        return false;
    }

    /**
     * Wraps each event as {type, data} and leaves out data when it is null, so hideCross yields
     * just {"type":"hideCross"}. invokeAndKeepAlive keeps the JS callback usable for the next
     * event.
     */
    private void onCallback(String type, Object data) {
        if (mNaviCallback != null) {
            JSONObject result = new JSONObject();
            result.put("type", type);
            if (data != null)
                result.put("data", data);
            mNaviCallback.invokeAndKeepAlive(result);
        }
    }

    @Override
    public void hideCross() {
        this.onCallback("hideCross", null);
    }

    @Override
    public void hideLaneInfo() {
        this.onCallback("hideLaneInfo", null);
    }

    @Override
    public void hideModeCross() {
        this.onCallback("hideModeCross", null);
    }

    @Override
    public void notifyParallelRoad(int status) {
        this.onCallback("notifyParallelRoad", status);
    }

    /**
     * Overrides with empty bodies, such as this one, satisfy the listener interfaces but send
     * nothing to JS.
     */
    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void onArriveDestination() {
        this.onCallback("onArriveDestination", null);
    }

    @Override
    public void onArrivedWayPoint(int wayID) {
        this.onCallback("onArrivedWayPoint", wayID);
    }

    @Override
    public void onCalculateRouteFailure(int errorInfo) {

    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult aMapCalcRouteResult) {
        // JSON.toJSON converts the SDK object through its getters, so the JS payload carries
        // whatever properties the object exposes.
        this.onCallback("onCalculateRouteFailure", JSON.toJSON(aMapCalcRouteResult));
    }

    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {

    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {
        this.onCallback("onCalculateRouteSuccess", JSON.toJSON(aMapCalcRouteResult));
    }

    @Override
    public void onEndEmulatorNavi() {
        this.onCallback("onEndEmulatorNavi", null);
    }

    @Override
    public void onGetNavigationText(int type, String text) {
        // The payload nests its own type key: JS receives data {type, text} inside an event whose
        // outer type is onGetNavigationText, and the inner type is the SDK's integer.
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("text", text);
        this.onCallback("onGetNavigationText", result);
    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onGpsOpenStatus(boolean enabled) {
        this.onCallback("onGpsOpenStatus", enabled);
    }

    @Override
    public void onGpsSignalWeak(boolean weak) {
        this.onCallback("onGpsSignalWeak", weak);
    }

    @Override
    public void onInitNaviFailure() {
        this.onCallback("onInitNaviFailure", null);
    }

    @Override
    public void onInitNaviSuccess() {
        this.onCallback("onInitNaviSuccess", null);
    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
        this.onCallback("onLocationChange", JSON.toJSON(aMapNaviLocation));
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
        this.onCallback("onNaviInfoUpdate", GaodeNaviConverter.convertNaviInfo(naviInfo));
    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {
        this.onCallback("onNaviRouteNotify", JSON.toJSON(aMapNaviRouteNotifyData));
    }

    @Override
    public void onPlayRing(int ringType) {
        this.onCallback("onPlayRing", ringType);
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
        this.onCallback("onReCalculateRouteForTrafficJam", null);
    }

    @Override
    public void onReCalculateRouteForYaw() {
        this.onCallback("onReCalculateRouteForYaw", null);
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] aMapServiceAreaInfos) {
        this.onCallback("onServiceAreaUpdate", GaodeNaviConverter.convertAMapServiceAreaInfos(aMapServiceAreaInfos));
    }

    @Override
    public void onStartNavi(int naviType) {
        this.onCallback("onStartNavi", naviType);
    }

    @Override
    public void onTrafficStatusUpdate() {
        this.onCallback("onTrafficStatusUpdate", null);
    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {
        this.onCallback("showCross", GaodeNaviConverter.convertAMapNaviCross(aMapNaviCross));
    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {
        this.onCallback("showLaneInfo", JSON.toJSON(aMapLaneInfo));
    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross) {
        this.onCallback("showModeCross", GaodeNaviConverter.convertAMapModelCross(aMapModelCross));
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
        this.onCallback("updateCameraInfo", JSON.toJSON(aMapNaviCameraInfos));
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo startCameraInfo, AMapNaviCameraInfo endCameraInfo, int status) {
        // Both camera infos and the status are bundled into one object so that JS gets them as a
        // single data value.
        JSONObject result = new JSONObject();
        result.put("startCameraInfo", JSON.toJSON(startCameraInfo));
        result.put("endCameraInfo", JSON.toJSON(endCameraInfo));
        result.put("status", status);
        this.onCallback("updateIntervalCameraInfo", result);
    }

    @Override
    public void onIndependentCalculateSuccess(AMapNaviPathGroup aMapNaviPathGroup) {
        // The cache is filled before JS is notified, so any startNaviWithPath call triggered by
        // this event finds the path group.
        mAMapNaviPathGroup = aMapNaviPathGroup;
        this.onCallback("onIndependentCalculateSuccess", JSON.toJSON(aMapNaviPathGroup));
    }

    @Override
    public void onIndependentCalculateFail(AMapCalcRouteResult aMapCalcRouteResult) {
        this.onCallback("onIndependentCalculateFail", JSON.toJSON(aMapCalcRouteResult));
    }

    @Override
    public void onPlayStart(String speak) {
        // TTS events go through the separate TTS callback via CallbackUtil, with the spoken text
        // as data, and not through onCallback.
        CallbackUtil.onKeepAliveCallback("onPlayStart", speak, mTTSPlayCallback);
    }

    @Override
    public void onPlayEnd(String speak) {
        CallbackUtil.onKeepAliveCallback("onPlayEnd", speak, mTTSPlayCallback);
    }
}
