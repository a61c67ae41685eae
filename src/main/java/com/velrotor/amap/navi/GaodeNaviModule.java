/*
 * Exposes the AMap navigation SDK to uni-app JavaScript as a module whose methods fetch the
 * AMapNavi instance from the GaodeNaviManager singleton using this module's context, forward their
 * arguments, and report the outcome through a callback or, for methods annotated uiThread = false,
 * a direct return value. The route calculation methods turn JSON option objects into SDK types
 * through GaodeNaviConverter and pick an SDK overload based on which option keys are present.
 * Listener registration, path-based start, independent calculation and teardown are delegated to
 * GaodeNaviManager, and path listing to GaodeNaviPathManager. The only state kept here is the
 * auto-destroy flag, which is read when the host activity is destroyed. When no AMapNavi instance
 * is available, most calls do nothing and report a default of false, 0 or -1.
 */
package com.velrotor.amap.navi;

import android.location.Location;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.enums.AMapNaviOnlineCarHailingType;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.enums.PathPlanningStrategy;
import com.amap.api.navi.enums.TravelStrategy;
import com.amap.api.navi.model.AMapCarInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPoi;
import com.autonavi.amap.navicore.AMapNaviCoreManager;
import com.velrotor.amap.navi.path.GaodeNaviPathManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

/**
 * Almost every method repeats the same steps: look up AMapNavi for the current context, skip the
 * SDK call if it is null, then pass a preset default to the callback when one was given.
 */
public class GaodeNaviModule extends UniModule {

    /**
     * Per module instance and false by default, so destroying the activity leaves the manager's
     * navigation state in place unless JS opted in through setAutoDestroy.
     */
    private boolean mAutoDestroy = false;

    @Override
    public void onActivityDestroy() {
        // The base class teardown runs first, and the optional manager teardown follows it.
        super.onActivityDestroy();

        if (mAutoDestroy) {
            // The same call that destroy() makes, so turning the flag on has the same effect as
            // calling destroy from JS when the activity goes away.
            GaodeNaviManager.getInstance().destroy(mUniSDKInstance.getContext());
        }
    }

    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        // Both flags are passed unchanged with the instance context, and no AMapNavi instance is
        // needed for this call.
        NaviSetting.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    @UniJSMethod
    public void updatePrivacyAgree(boolean isAgree) {
        NaviSetting.updatePrivacyAgree(mUniSDKInstance.getContext(), isAgree);
    }

    @UniJSMethod(uiThread = false)
    public String getDeviceId() {
        // A static SDK call, so it works even when getAMapNavi would return null.
        return AMapNavi.getDeviceId(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void setAutoDestroy(boolean autoDestroy) {
        // Only stores the flag; nothing happens until onActivityDestroy reads it.
        mAutoDestroy = autoDestroy;
    }

    @UniJSMethod
    public void destroy() {
        // Does not reset mAutoDestroy, so a later activity destroy with the flag set calls the
        // manager's destroy a second time.
        GaodeNaviManager.getInstance().destroy(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void destroyNavi() {
        // An alias so JS can use either name; its behaviour matches destroy().
        destroy();
    }

    @UniJSMethod
    public void addAMapNaviListener(UniJSCallback callback) {
        // The manager receives the callback together with the context, so event delivery to JS
        // depends on how the manager stores it.
        GaodeNaviManager.getInstance().addAMapNaviListener(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void removeAMapNaviListener() {
        // Takes no callback argument, so removal is decided by the manager from the context alone.
        GaodeNaviManager.getInstance().removeAMapNaviListener(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void strategyConvert(boolean congestion, boolean cost, boolean avoidhightspeed, boolean hightspeed, boolean multipleroute, UniJSCallback callback) {
        // Stays 0 when no AMapNavi instance exists, and that is the value the callback then gets.
        Integer result = 0;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // The SDK receives avoidhightspeed as its second argument and cost as its third, the
            // reverse of the JS parameter order. Keep this mapping if either signature changes.
            result = aMapNavi.strategyConvert(congestion, avoidhightspeed, cost, hightspeed, multipleroute);
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void getNaviPaths(int[] pathIds, JSONObject options, UniJSCallback callback) {
        // Path ids and options go unchanged to GaodeNaviPathManager, which also invokes the
        // callback.
        GaodeNaviPathManager.getInstance().getNaviPaths(mUniSDKInstance.getContext(), pathIds, options, callback);
    }

    @UniJSMethod
    public void getNaviPath(int pathID, UniJSCallback callback) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            if (callback != null) {
                // pathID is passed straight to get on the SDK's path collection and the entry is
                // serialised with fastjson. When no AMapNavi instance exists, the callback is
                // never invoked, unlike most methods here.
                callback.invoke(JSON.toJSON(aMapNavi.getNaviPaths().get(pathID)));
            }
        }
    }

    @UniJSMethod
    public void setCarInfo(JSONObject options) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            if (options != null) {
                // fastjson maps the option keys onto AMapCarInfo bean properties by name. Null
                // options are ignored, so earlier car settings stay in effect.
                aMapNavi.setCarInfo(JSON.toJavaObject(options, AMapCarInfo.class));
            }
        }
    }

    @UniJSMethod
    public void calculateDriveRoute(JSONObject options, UniJSCallback callback) {
        // Stays false when there is no instance, no options, or no recognised key combination, so
        // JS cannot tell these cases apart.
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            if (options != null) {
                // travel type 1: driving

                int strategy = PathPlanningStrategy.DRIVING_MULTIPLE_ROUTES_DEFAULT;
                // This checks only that the key is present. A key with a null value reaches
                // getIntValue, which yields 0 instead of the multi-route default.
                if (options.containsKey("strategy")) {
                    strategy = options.getIntValue("strategy");
                }

                // Branches are tried in priority order: POI objects, then POI ids, then
                // coordinates. If an option object has both fromPoi/toPoi and toPoiId, the POI
                // objects are used and the id is ignored. Having only fromPoi falls through to the
                // later branches.
                if (options.containsKey("fromPoi") && options.containsKey("toPoi")) {
                    NaviPoi start = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("fromPoi"));
                    NaviPoi end = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("toPoi"));
                    // Runs even when wayPointPois is absent, in which case getJSONArray returns
                    // null and the converter receives null.
                    List<NaviPoi> wayPoints = GaodeNaviConverter.convertToNaviPois(options.getJSONArray("wayPointPois"));

                    result = aMapNavi.calculateDriveRoute(start, end, wayPoints, strategy);
                } else if (options.containsKey("toPoiId")) {
                    String dest = options.getString("toPoiId");
                    // Origin is optional in this branch. Without fromPoiId, the overload that
                    // takes only destination, waypoints and strategy is used.
                    List<String> wayPoiIds = GaodeNaviConverter.convertToStrings(options.getJSONArray("wayPointPoiIds"));

                    if (options.containsKey("fromPoiId")) {
                        String origin = options.getString("fromPoiId");

                        result = aMapNavi.calculateDriveRoute(origin, dest, wayPoiIds, strategy);
                    } else {
                        result = aMapNavi.calculateDriveRoute(dest, wayPoiIds, strategy);
                    }
                } else if (options.containsKey("end")) {
                    // For driving, start and end are JSON arrays of points, unlike walking and
                    // riding, where they are single objects.
                    List<NaviLatLng> destinationPoints = GaodeNaviConverter.convertToNaviLatLngs(options.getJSONArray("end"));
                    List<NaviLatLng> wayPoints = GaodeNaviConverter.convertToNaviLatLngs(options.getJSONArray("wayPoints"));

                    // Example: {end:[...]} alone calls the three-argument overload, while
                    // {start:[...], end:[...]} calls the four-argument one. Both pass the same
                    // strategy.
                    if (options.containsKey("start")) {
                        List<NaviLatLng> startingPoints = GaodeNaviConverter.convertToNaviLatLngs(options.getJSONArray("start"));

                        result = aMapNavi.calculateDriveRoute(startingPoints, destinationPoints, wayPoints, strategy);
                    } else {
                        result = aMapNavi.calculateDriveRoute(destinationPoints, wayPoints, strategy);
                    }
                }
            }
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void calculateWalkRoute(JSONObject options, UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            if (options != null) {
                // travel type 3: walking

                if (options.containsKey("fromPoi") && options.containsKey("toPoi")) {
                    NaviPoi from = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("fromPoi"));
                    NaviPoi to = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("toPoi"));
                    // Read without a presence check, so a missing strategy becomes 0 before
                    // conversion, unlike the driving default.
                    TravelStrategy strategy = GaodeNaviConverter.convertToTravelStrategy(options.getIntValue("strategy"));

                    // Waypoints change the overload, and the SDK takes them between from and to,
                    // not at the end.
                    if (options.containsKey("wayPointPois")) {
                        List<NaviPoi> wayPoints = GaodeNaviConverter.convertToNaviPois(options.getJSONArray("wayPointPois"));

                        result = aMapNavi.calculateWalkRoute(from, wayPoints, to, strategy);
                    } else {
                        result = aMapNavi.calculateWalkRoute(from, to, strategy);
                    }
                } else if (options.containsKey("end")) {
                    // Coordinate input is a single object here. The coordinate branch ignores
                    // strategy and any waypoints.
                    NaviLatLng end = GaodeNaviConverter.convertToNaviLatLng(options.getJSONObject("end"));

                    if (options.containsKey("start")) {
                        NaviLatLng start = GaodeNaviConverter.convertToNaviLatLng(options.getJSONObject("start"));

                        // Neither waypoints nor a strategy reach the SDK in this overload.
                        result = aMapNavi.calculateWalkRoute(start, end);
                    } else {
                        result = aMapNavi.calculateWalkRoute(end);
                    }
                }
            }
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void calculateRideRoute(JSONObject options, UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            if (options != null) {
                // travel type 2: riding

                if (options.containsKey("fromPoi") && options.containsKey("toPoi")) {
                    NaviPoi from = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("fromPoi"));
                    NaviPoi to = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("toPoi"));
                    // Same parsing as walking: a missing strategy is read as 0 and converted.
                    TravelStrategy strategy = GaodeNaviConverter.convertToTravelStrategy(options.getIntValue("strategy"));

                    // Waypoints are optional and are inserted between from and to in the SDK call,
                    // as in walking.
                    if (options.containsKey("wayPointPois")) {
                        List<NaviPoi> wayPoints = GaodeNaviConverter.convertToNaviPois(options.getJSONArray("wayPointPois"));

                        result = aMapNavi.calculateRideRoute(from, wayPoints, to, strategy);
                    } else {
                        result = aMapNavi.calculateRideRoute(from, to, strategy);
                    }
                } else if (options.containsKey("end")) {
                    // As with walking, coordinate routes take one point object each and pass no
                    // strategy.
                    NaviLatLng end = GaodeNaviConverter.convertToNaviLatLng(options.getJSONObject("end"));

                    if (options.containsKey("start")) {
                        NaviLatLng start = GaodeNaviConverter.convertToNaviLatLng(options.getJSONObject("start"));

                        result = aMapNavi.calculateRideRoute(start, end);
                    } else {
                        result = aMapNavi.calculateRideRoute(end);
                    }
                }
            }
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void calculateEleBikeRoute(JSONObject options, UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            if (options != null) {
                // travel type 4: electric bike

                if (options.containsKey("fromPoi") && options.containsKey("toPoi")) {
                    NaviPoi from = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("fromPoi"));
                    NaviPoi to = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("toPoi"));
                    // Electric bike routes have no waypoint overload here, so wayPointPois is
                    // ignored even when present.
                    TravelStrategy strategy = GaodeNaviConverter.convertToTravelStrategy(options.getIntValue("strategy"));

                    result = aMapNavi.calculateEleBikeRoute(from, to, strategy);
                } else if (options.containsKey("end")) {
                    NaviLatLng end = GaodeNaviConverter.convertToNaviLatLng(options.getJSONObject("end"));

                    // Without start, only the destination is passed. This mirrors the walking and
                    // riding coordinate branches.
                    if (options.containsKey("start")) {
                        NaviLatLng start = GaodeNaviConverter.convertToNaviLatLng(options.getJSONObject("start"));

                        result = aMapNavi.calculateEleBikeRoute(start, end);
                    } else {
                        result = aMapNavi.calculateEleBikeRoute(end);
                    }
                }
            }
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void reCalculateRoute(int strategy, UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // The strategy value is passed unvalidated; the SDK decides its meaning.
            result = aMapNavi.reCalculateRoute(strategy);
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void independentCalculateRoute(JSONObject options, UniJSCallback callback) {
        // Null handling for the navigation instance and the options is up to the manager; this
        // method only relays its answer.
        Boolean result = GaodeNaviManager.getInstance().independentCalculateRoute(mUniSDKInstance.getContext(), options);

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean startNavi(int type, UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // type is passed raw. startGPSNavi and startEmulatorNavi below are fixed-type
            // shortcuts for this call.
            result = aMapNavi.startNavi(type);
        }

        if (callback != null) {
            callback.invoke(result);
        }

        // Unboxes result, which starts as false and is otherwise replaced by the SDK's answer.
        return result;
    }

    @UniJSMethod
    public void startGPSNavi(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            result = aMapNavi.startNavi(NaviType.GPS);
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void startEmulatorNavi(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            result = aMapNavi.startNavi(NaviType.EMULATOR);
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void startNaviWithPath(int naviType, UniJSCallback callback) {
        // Path-based start goes through the manager rather than calling AMapNavi directly; the GPS
        // and emulator variants below fix naviType.
        Boolean result = GaodeNaviManager.getInstance().startNaviWithPath(mUniSDKInstance.getContext(), naviType);

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void startGPSNaviWithPath(UniJSCallback callback) {
        Boolean result = GaodeNaviManager.getInstance().startNaviWithPath(mUniSDKInstance.getContext(), NaviType.GPS);

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void startEmulatorWithPath(UniJSCallback callback) {
        Boolean result = GaodeNaviManager.getInstance().startNaviWithPath(mUniSDKInstance.getContext(), NaviType.EMULATOR);

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void resumeNavi() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Resume, pause and stop report nothing back to JS, so when no instance exists the
            // call has no visible effect.
            aMapNavi.resumeNavi();
        }
    }

    @UniJSMethod
    public void pauseNavi() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.pauseNavi();
        }
    }

    @UniJSMethod
    public void stopNavi() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.stopNavi();
        }
    }

    @UniJSMethod
    public void addAimlessModeListener(UniJSCallback callback) {
        // Aimless mode events reach JS through the manager-held callback. Register it before
        // startAimlessMode so early events are not missed.
        GaodeNaviManager.getInstance().addAimlessModeListener(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void removeAimlessModeListener() {
        GaodeNaviManager.getInstance().removeAimlessModeListener(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void startAimlessMode(int scene) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // scene is forwarded without a range check.
            aMapNavi.startAimlessMode(scene);
        }
    }

    @UniJSMethod
    public void stopAimlessMode() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.stopAimlessMode();
        }
    }

    @UniJSMethod
    public void selectMainPathID(long pathID) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Takes a long path id, while selectRouteId below takes an int route id; the two are
            // separate SDK selection calls.
            aMapNavi.selectMainPathID(pathID);
        }
    }

    @UniJSMethod
    public void selectRouteId(int routeID) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.selectRouteId(routeID);
        }
    }

    @UniJSMethod
    public void addParallelRoadListener(UniJSCallback callback) {
        // Parallel road events are wired through the manager, and switchParallelRoad further down
        // sends the actual switch request.
        GaodeNaviManager.getInstance().addParallelRoadListener(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void removeParallelRoadListener() {
        GaodeNaviManager.getInstance().removeParallelRoadListener(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void refreshNaviInfo() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Refreshing and reading navigation info need an active instance and otherwise do
            // nothing.
            aMapNavi.refreshNaviInfo();
        }
    }

    @UniJSMethod
    public void readNaviInfo() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.readNaviInfo();
        }
    }

    @UniJSMethod
    public void setEmulatorNaviSpeed(int speed) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Speed is passed raw, with no clamping here.
            aMapNavi.setEmulatorNaviSpeed(speed);
        }
    }

    @UniJSMethod
    public void setMultipleRouteNaviMode(boolean set) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setMultipleRouteNaviMode(set);
        }
    }

    @UniJSMethod
    public void setTruckMultipleRouteNaviMode(boolean isTruckRoute) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Separate from setMultipleRouteNaviMode above; each toggles its own SDK flag.
            aMapNavi.setTruckMultipleRouteNaviMode(isTruckRoute);
        }
    }

    @UniJSMethod
    public void getIsNaviTravelView(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // The callback gets false both when the SDK reports false and when no instance exists.
            result = aMapNavi.getIsNaviTravelView();
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void setIsNaviTravelView(boolean isNaviTravelView) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setIsNaviTravelView(isNaviTravelView);
        }
    }

    @UniJSMethod
    public void getIsUseInnerVoice(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            result = aMapNavi.getIsUseInnerVoice();
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void setUseInnerVoice(boolean isUseInnerVoice, boolean isCallBackText) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Both flags are forwarded as a pair in a single SDK call.
            aMapNavi.setUseInnerVoice(isUseInnerVoice, isCallBackText);
        }
    }

    @UniJSMethod
    public void startSpeak() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.startSpeak();
        }
    }

    @UniJSMethod
    public void stopSpeak() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.stopSpeak();
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean isTtsPlaying() {
        // Static SDK state, read without an AMapNavi instance, so it can answer even before one
        // exists.
        return AMapNavi.isTtsPlaying();
    }

    @UniJSMethod
    public void setTtsPlaying(boolean ttsPlaying) {
        // Sets the SDK's static flag directly; no instance is needed.
        AMapNavi.setTtsPlaying(ttsPlaying);
    }

    @UniJSMethod(uiThread = false)
    public boolean playTTS(String text, boolean interrupt) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // false comes back both for an SDK refusal and for a missing instance.
            return aMapNavi.playTTS(text, interrupt);
        }

        return false;
    }

    @UniJSMethod
    public void addTTSPlayListener(UniJSCallback callback) {
        // TTS playback events reach JS through the manager, like the other listeners.
        GaodeNaviManager.getInstance().addTTSPlayListener(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void removeTTSPlayListener() {
        GaodeNaviManager.getInstance().removeTTSPlayListener(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void getIsUseExtraGPSData(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            result = aMapNavi.getIsUseExtraGPSData();
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void setIsUseExtraGPSData(boolean isUseExtraGPSData) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setIsUseExtraGPSData(isUseExtraGPSData);
        }
    }

    @UniJSMethod
    public void setExtraGPSData(int type, JSONObject location) {
        // Conversion runs before the instance lookup. If the converter returns null, the SDK call
        // is skipped without any signal to JS.
        Location extraLocation = GaodeNaviConverter.convertToLocation(location);

        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null && extraLocation != null) {
            // type is forwarded raw together with the converted Location.
            aMapNavi.setExtraGPSData(type, extraLocation);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean isGpsReady() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // GPS queries and controls return false when no instance exists, the same as an SDK
            // false.
            return aMapNavi.isGpsReady();
        }

        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean startGPS() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            return aMapNavi.startGPS();
        }

        return false;
    }

    @UniJSMethod(uiThread = false)
    public boolean stopGPS() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            return aMapNavi.stopGPS();
        }

        return false;
    }

    /**
     * Returns the SDK flag directly, defaulting to false, and pairs with the setter below.
     */
    @UniJSMethod(uiThread = false)
    public boolean getServiceAreaDetailsEnable() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            return aMapNavi.getServiceAreaDetailsEnable();
        }

        return false;
    }

    @UniJSMethod
    public void setServiceAreaDetailsEnable(boolean enable) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setServiceAreaDetailsEnable(enable);
        }
    }

    @UniJSMethod
    public void readTrafficInfo(int pathID) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // pathID is an int here and is passed as is.
            aMapNavi.readTrafficInfo(pathID);
        }
    }

    @UniJSMethod
    public void setAMapNaviOnlineCarHailingType(int type) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Example mapping: 1 gives PICKUP, 2 gives TRANSPORT, and any other value, such as 0,
            // 3 or -1, gives NONE.
            if (type == 1) {
                aMapNavi.setAMapNaviOnlineCarHailingType(AMapNaviOnlineCarHailingType.PICKUP);
            } else if (type == 2) {
                aMapNavi.setAMapNaviOnlineCarHailingType(AMapNaviOnlineCarHailingType.TRANSPORT);
            } else {
                aMapNavi.setAMapNaviOnlineCarHailingType(AMapNaviOnlineCarHailingType.NONE);
            }
        }
    }

    @UniJSMethod
    public void setBroadcastMode(int broadcastvalue, UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // broadcastvalue is passed unvalidated, and the SDK's boolean is relayed to the
            // callback.
            result = aMapNavi.setBroadcastMode(broadcastvalue);
        }

        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void setCameraInfoUpdateEnabled(boolean isOpen) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setCameraInfoUpdateEnabled(isOpen);
        }
    }

    @UniJSMethod
    public void setConnectionTimeout(int timeOut) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Connection and socket timeouts are set through separate calls; see setSoTimeout
            // below.
            aMapNavi.setConnectionTimeout(timeOut);
        }
    }

    @UniJSMethod(uiThread = false)
    public int getControlMusicVolumeMode() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            return aMapNavi.getControlMusicVolumeMode();
        }

        // -1 is what JS gets when no AMapNavi instance exists.
        return -1;
    }

    @UniJSMethod
    public void setControlMusicVolumeMode(int mode) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setControlMusicVolumeMode(mode);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean getListenToVoiceDuringCall() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Defaults to false when no instance exists, like the other boolean getters.
            return aMapNavi.getListenToVoiceDuringCall();
        }

        return false;
    }

    @UniJSMethod
    public void setListenToVoiceDuringCall(boolean bListenToVoiceDuringCall) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setListenToVoiceDuringCall(bListenToVoiceDuringCall);
        }
    }

    @UniJSMethod
    public void setSoTimeout(int timeOut) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setSoTimeout(timeOut);
        }
    }

    @UniJSMethod
    public void setTrafficInfoUpdateEnabled(boolean enable) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Traffic info and traffic status updates are separate SDK switches with separate
            // setters.
            aMapNavi.setTrafficInfoUpdateEnabled(enable);
        }
    }

    @UniJSMethod
    public void setTrafficStatusUpdateEnabled(boolean isOpen) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setTrafficStatusUpdateEnabled(isOpen);
        }
    }

    @UniJSMethod
    public void switchParallelRoad(int status) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // status is forwarded raw; parallel road events come back through the listener added
            // above.
            aMapNavi.switchParallelRoad(status);
        }
    }

    @UniJSMethod(uiThread = false)
    public int getCurrentGpsStrength() {
        // Read from the core manager's static state, so it skips the AMapNavi lookup and its null
        // check entirely.
        return AMapNaviCoreManager.getCurrentGpsStrength();
    }

    @UniJSMethod
    public void setIsOpenTrafficLight(String isOpenTrafficLight) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // The value is a String and is forwarded without parsing.
            aMapNavi.setIsOpenTrafficLight(isOpenTrafficLight);
        }
    }

    @UniJSMethod
    public void setInnerOptRecordEnable(String isOpenInnerOptRecord) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Also takes a String, passed straight through like setIsOpenTrafficLight.
            aMapNavi.setInnerOptRecordEnable(isOpenInnerOptRecord);
        }
    }
}
