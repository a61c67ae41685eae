/*
 * Wraps one shared AMap GeoFenceClient for a uni-app plugin and turns its results into JSON for
 * the JavaScript side. initFence must run first: it builds the client, sets the default trigger
 * actions, registers the broadcast receiver and asks the client for a pending intent on the shared
 * action. Every other client-backed method does nothing while the client is null. Fence results
 * travel two ways, the create-finished listener and the broadcast receiver for fence status, and
 * both end in onFenceCallback, which sends to the stored JS callback and also fires a global
 * event. unInitFence removes all fences, unregisters the receiver and clears the client so
 * initFence can build it again, while the static converters map JSON points to DPoint values and
 * fences and locations to JSON.
 */
package com.velrotor.amaptrack.loc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.amap.api.fence.GeoFenceListener;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.DPoint;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GaodeLocFenceManager implements GeoFenceListener {
    private GeoFenceClient mGeoFenceClient = null;
    private UniJSCallback mGeoFenceCallback = null;
    private AbsSDKInstance mUniSDKInstance = null;
    /**
     * Receives what the filter from initFence lets through, but only the fence action is handled,
     * so connectivity-change broadcasts are dropped. If the intent carries no extras, an empty
     * object is still sent as the event data.
     */
    private BroadcastReceiver mGeoFenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (GEOFENCE_BROADCAST_ACTION.equals(action)) {
                JSONObject obj = new JSONObject();
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Bundle.getInt yields 0 for an absent key, so a missing event or error code
                    // arrives in JS as 0 rather than null.
                    obj.put("event", bundle.getInt("event"));
                    obj.put("customId", bundle.getString("customId"));
                    obj.put("fenceid", bundle.getString("fenceid"));
                    obj.put("location_errorcode", bundle.getInt("location_errorcode"));
                    // A missing parcelable gives null here, and convertGeoFence then returns an
                    // empty object instead of failing.
                    GeoFence fence = bundle.getParcelable("fence");
                    obj.put("fence", convertGeoFence(fence));
                }
                onFenceCallback("onGeoFenceStatus", obj);
            }
        }
    };

    /**
     * 地理围栏广播action
     */
    public static final String GEOFENCE_BROADCAST_ACTION = "com.location.apis.geofencedemo.broadcast";

    /**
     * Lazily created by getInstance; every module instance works against this one object, so the
     * client, JS callback and SDK instance are shared by all of them.
     */
    private static GaodeLocFenceManager instance;

    private GaodeLocFenceManager() {

    }

    /**
     * The outer null check skips the lock once the manager exists; the inner check stops two
     * threads that both saw null from each creating a manager.
     */
    public static GaodeLocFenceManager getInstance() {
        if (instance == null) {
            synchronized (GaodeLocFenceManager.class) {
                if (instance == null) {
                    instance = new GaodeLocFenceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs only while no client exists, so a repeat call with another SDK instance or
     * activateAction is ignored; setActivateAction changes triggers afterwards. obj may be null,
     * which keeps the default triggers.
     */
    public void initFence(AbsSDKInstance uniSDKInstance, JSONObject obj) {
        if (mGeoFenceClient == null) {
            mUniSDKInstance = uniSDKInstance;
            Context context = mUniSDKInstance.getContext();
            //实例化地理围栏客户端
            mGeoFenceClient = new GeoFenceClient(context);
            //设置地理围栏观察者
            mGeoFenceClient.setGeoFenceListener(this);
            //设置地理围栏的默认触发行为，可由参数activateAction覆盖
            mGeoFenceClient.setActivateAction(GeoFenceClient.GEOFENCE_IN | GeoFenceClient.GEOFENCE_OUT | GeoFenceClient.GEOFENCE_STAYED);
            // The supplied value replaces the default in, out and stayed set entirely; it is not
            // OR-ed with it.
            if (obj!=null && obj.containsKey("activateAction")) {
                mGeoFenceClient.setActivateAction(obj.getIntValue("activateAction"));
            }

            //注册接收广播
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction(GaodeLocFenceManager.GEOFENCE_BROADCAST_ACTION);
            // On API 33 and later the overload with an export flag is used, and
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; older
            // versions register without a flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mGeoFenceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mGeoFenceReceiver, filter);
            }
            // Links the client's fence notifications to the same action the receiver above listens
            // for, which is how status events reach onReceive.
            mGeoFenceClient.createPendingIntent(GaodeLocFenceManager.GEOFENCE_BROADCAST_ACTION);
        }
    }

    /**
     * The receiver is unregistered only when a client exists, so a second call does not unregister
     * twice. The JS callback is kept, so after this it can still be invoked, but the global event
     * no longer fires because the SDK instance is cleared.
     */
    public void unInitFence(Context context) {
        if (mGeoFenceClient != null) {
            mGeoFenceClient.removeGeoFence();
            mGeoFenceClient = null;
            context.unregisterReceiver(mGeoFenceReceiver);
        }
        mUniSDKInstance = null;
    }

    /**
     * The callback is invoked with invokeAndKeepAlive, so one callback receives every later event.
     * A later call replaces it, and null stops callback delivery.
     */
    public void setGeoFenceListener(UniJSCallback callback) {
        mGeoFenceCallback = callback;
    }

    /**
     * Null before initFence or after unInitFence; callers in the module check for that.
     */
    public GeoFenceClient getGeoFenceClient() {
        return mGeoFenceClient;
    }

    /**
     * Ignored before initFence; the int is a bit set of GeoFenceClient trigger flags.
     */
    public void setActivateAction(int activateAction) {
        if (mGeoFenceClient != null) {
            mGeoFenceClient.setActivateAction(activateAction);
        }
    }

    /**
     * The fence kind is chosen by the keys present, checked in this order: points gives a polygon;
     * keyword with city gives a city keyword search; keyword with point gives an around search;
     * keyword alone gives a district fence; point plus radius gives a circle. Any other shape adds
     * nothing. For example, {"keyword":"k","city":"c","point":{...}} takes the city branch because
     * city is checked first. Absent size or radius values read as 0 through the getValue calls.
     */
    public void addGeoFence(JSONObject obj) {
        if (obj != null && mGeoFenceClient != null) {
            String customId = obj.getString("customId");
            if (obj.containsKey("points")) {
                List<DPoint> dPointList = convertToDPoints(obj.getJSONArray("points"));
                mGeoFenceClient.addGeoFence(dPointList, customId);
            } else if (obj.containsKey("keyword")) {
                String keyword = obj.getString("keyword");
                if (obj.containsKey("city")) {
                    String poiType = obj.getString("poiType");
                    String city = obj.getString("city");
                    int size = obj.getIntValue("size");
                    mGeoFenceClient.addGeoFence(keyword, poiType, city, size, customId);
                } else if (obj.containsKey("point")) {
                    String poiType = obj.getString("poiType");
                    int size = obj.getIntValue("size");
                    // A missing or null point object yields a DPoint with no coordinates set
                    // rather than an exception.
                    DPoint centerPoint = convertToDPoint(obj.getJSONObject("point"));
                    float aroundRadius = obj.getFloatValue("aroundRadius");
                    mGeoFenceClient.addGeoFence(
                            keyword, poiType, centerPoint, aroundRadius, size, customId
                    );
                } else {
                    mGeoFenceClient.addGeoFence(keyword, customId);
                }
            } else if (obj.containsKey("point")
                    && obj.containsKey("radius")) {
                DPoint centerPoint = convertToDPoint(obj.getJSONObject("point"));
                float radius = obj.getFloatValue("radius");
                mGeoFenceClient.addGeoFence(centerPoint, radius, customId);
            }
        }
    }

    /**
     * 传空时，移除所有已添加的围栏
     * 传customId时，移除指定自定义标识的地理围栏
     * 传fenceId时，移除指定id的地理围栏
     *
     * @param obj
     */
    public void removeGeoFence(JSONObject obj) {
        // customId wins over fenceId when both are given. A null obj, or one with neither key,
        // falls through and removes every fence.
        if (mGeoFenceClient != null) {
            if (obj != null) {
                if (obj.containsKey("customId")) {
                    String customId = obj.getString("customId");
                    List<GeoFence> geoFenceList = mGeoFenceClient.getAllGeoFence();
                    if (geoFenceList != null && geoFenceList.size() > 0) {
                        for (GeoFence fence : geoFenceList) {
                            if (customId.equals(fence.getCustomId())) {
                                mGeoFenceClient.removeGeoFence(fence);
                            }
                        }
                    }
                    // Returning here keeps the remove-all call below from running after a targeted
                    // removal, even when no fence matched.
                    return;
                } else if (obj.containsKey("fenceId")) {
                    String fenceId = obj.getString("fenceId");
                    List<GeoFence> geoFenceList = mGeoFenceClient.getAllGeoFence();
                    if (geoFenceList != null && geoFenceList.size() > 0) {
                        for (GeoFence fence : geoFenceList) {
                            if (fenceId.equals(fence.getFenceId())) {
                                mGeoFenceClient.removeGeoFence(fence);
                            }
                        }
                    }
                    return;
                }
            }
            mGeoFenceClient.removeGeoFence();
        }
    }

    /**
     * Never returns null: a null or empty array gives an empty list, and each element goes through
     * convertToDPoint.
     */
    public static List<DPoint> convertToDPoints(JSONArray arr) {
        List<DPoint> list = new ArrayList<>();
        if (arr != null && arr.size() > 0) {
            for (int i = 0; i < arr.size(); i++) {
                list.add(convertToDPoint(arr.getJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Missing latitude or longitude keys read as 0.0 through getDoubleValue, so {"latitude":30}
     * becomes (30, 0).
     */
    public static DPoint convertToDPoint(JSONObject obj) {
        DPoint point = new DPoint();
        if (obj != null) {
            point.setLatitude(obj.getDoubleValue("latitude"));
            point.setLongitude(obj.getDoubleValue("longitude"));
        }
        return point;
    }

    public static JSONArray convertGeoFences(List<GeoFence> fenceList) {
        JSONArray arr = new JSONArray();
        if (fenceList != null && fenceList.size() > 0) {
            for (GeoFence fence : fenceList) {
                arr.add(convertGeoFence(fence));
            }
        }
        return arr;
    }

    /**
     * Nested SDK objects such as the center, POI and district items are serialised by fastjson
     * from their getters, while the current location goes through convertAMapLocation. A null
     * fence gives an empty object.
     */
    public static JSONObject convertGeoFence(GeoFence fence) {
        JSONObject obj = new JSONObject();
        if (fence != null) {
            obj.put("activatesAction", fence.getActivatesAction());
            obj.put("center", JSON.toJSON(fence.getCenter()));
            obj.put("currentLocation", convertAMapLocation(fence.getCurrentLocation()));
            obj.put("customId", fence.getCustomId());
            obj.put("districtItemList", JSON.toJSON(fence.getDistrictItemList()));
            obj.put("fenceId", fence.getFenceId());
            obj.put("pendingIntentAction", fence.getPendingIntentAction());
            obj.put("poiItem", JSON.toJSON(fence.getPoiItem()));
            obj.put("pointList", JSON.toJSON(fence.getPointList()));
            obj.put("status", fence.getStatus());
            obj.put("type", fence.getType());
            obj.put("able", fence.isAble());
        }
        return obj;
    }

    /**
     * Copies the location's fields into a flat JSON object under the same names; only the quality
     * report is serialised by fastjson. A null location gives an empty object.
     */
    public static JSONObject convertAMapLocation(AMapLocation loc) {
        JSONObject obj = new JSONObject();
        if (loc != null) {
            obj.put("accuracy", loc.getAccuracy());
            obj.put("adCode", loc.getAdCode());
            obj.put("address", loc.getAddress());
            obj.put("altitude", loc.getAltitude());
            obj.put("aoiName", loc.getAoiName());
            obj.put("bearing", loc.getBearing());
            obj.put("buildingId", loc.getBuildingId());
            obj.put("city", loc.getCity());
            obj.put("cityCode", loc.getCityCode());
            obj.put("conScenario", loc.getConScenario());
            obj.put("coordType", loc.getCoordType());
            obj.put("country", loc.getCountry());
            obj.put("description", loc.getDescription());
            obj.put("district", loc.getDistrict());
            obj.put("errorCode", loc.getErrorCode());
            obj.put("errorInfo", loc.getErrorInfo());
            obj.put("floor", loc.getFloor());
            obj.put("gpsAccuracyStatus", loc.getGpsAccuracyStatus());
            obj.put("latitude", loc.getLatitude());
            obj.put("locationDetail", loc.getLocationDetail());
            obj.put("locationQualityReport", JSON.toJSON(loc.getLocationQualityReport()));
            obj.put("locationType", loc.getLocationType());
            obj.put("longitude", loc.getLongitude());
            obj.put("poiName", loc.getPoiName());
            obj.put("provider", loc.getProvider());
            obj.put("province", loc.getProvince());
            obj.put("satellites", loc.getSatellites());
            obj.put("speed", loc.getSpeed());
            obj.put("street", loc.getStreet());
            obj.put("streetNum", loc.getStreetNum());
            obj.put("trustedLevel", loc.getTrustedLevel());
            obj.put("time", loc.getTime());
        }
        return obj;
    }

    /**
     * Each event is wrapped as {type, data} and sent on two independent routes, either of which
     * may be unset. For example, a finished create sends {type:"onGeoFenceCreateFinished",
     * data:{geoFenceList, errorCode, customId}} to the kept-alive callback and, if an SDK instance
     * is held, as the global event "onFenceEvent".
     */
    private void onFenceCallback(String type, Object data) {
        Map<String, Object> obj = new HashMap<>();
        obj.put("type", type);
        obj.put("data", data);
        if (mGeoFenceCallback != null) {
            mGeoFenceCallback.invokeAndKeepAlive(obj);
        }
        if (mUniSDKInstance != null) {
            mUniSDKInstance.fireGlobalEventCallback("onFenceEvent", obj);
        }
    }

    /**
     * Invoked by the client after an add request; a null list becomes an empty JSON array through
     * convertGeoFences.
     */
    @Override
    public void onGeoFenceCreateFinished(List<GeoFence> list, int errorCode, String customId) {
        JSONObject obj = new JSONObject();
        obj.put("geoFenceList", convertGeoFences(list));
        obj.put("errorCode", errorCode);
        obj.put("customId", customId);
        onFenceCallback("onGeoFenceCreateFinished", obj);
    }
}
