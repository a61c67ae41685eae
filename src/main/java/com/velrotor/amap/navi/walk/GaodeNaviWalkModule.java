/*
 * Exposes walking navigation to uni-app JavaScript. Most methods get the AMapNavi held by the
 * GaodeNaviManager singleton for this instance's context and forward the call, so every command
 * acts on that one shared navigator. Methods that report a result start with false. If the
 * navigator or the input is missing, they still pass that false to the callback. Listener
 * registration, path lookup and the with-path starts are handed to the managers instead.
 * mAutoDestroy decides whether the host activity's destruction also releases the navigator.
 */
package com.velrotor.amap.navi.walk;

import android.location.Location;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.enums.TravelStrategy;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPoi;
import com.autonavi.amap.navicore.AMapNaviCoreManager;
import com.velrotor.amap.navi.GaodeNaviConverter;
import com.velrotor.amap.navi.GaodeNaviManager;
import com.velrotor.amap.navi.path.GaodeNaviPathManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class GaodeNaviWalkModule extends UniModule {

    /**
     * When true, onActivityDestroy also releases the shared navigator. It defaults to false, so
     * nothing is released on activity destruction unless the script calls setAutoDestroy(true).
     */
    private boolean mAutoDestroy = false;

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The manager is torn down only when the script has opted in. Otherwise the call is
        // skipped and the navigator is left with the manager.
        if (this.mAutoDestroy) {
            GaodeNaviManager.getInstance().destroy(mUniSDKInstance.getContext());
        }
    }

    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        // These are static SDK settings tied to the app context. They need no navigator instance,
        // so they can be called before any navigator exists.
        NaviSetting.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    @UniJSMethod
    public void updatePrivacyAgree(boolean agreePrivacy) {
        NaviSetting.updatePrivacyAgree(mUniSDKInstance.getContext(), agreePrivacy);
    }

    @UniJSMethod
    public void setAutoDestroy(boolean autoDestroy) {
        this.mAutoDestroy = autoDestroy;
    }

    @UniJSMethod
    public void destroy() {
        // Releases the navigator unconditionally, unlike onActivityDestroy, which checks
        // mAutoDestroy first.
        GaodeNaviManager.getInstance().destroy(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void destroyNavi() { this.destroy(); }

    @UniJSMethod
    public void addAMapNaviListener(UniJSCallback callback) {
        // Registration is delegated to the manager. removeAMapNaviListener undoes it through the
        // manager without needing the callback again.
        GaodeNaviManager.getInstance().addAMapNaviListener(mUniSDKInstance.getContext(), callback);
    }

    @UniJSMethod
    public void removeAMapNaviListener() {
        GaodeNaviManager.getInstance().removeAMapNaviListener(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void getNaviPaths(int[] routeIds, JSONObject options, UniJSCallback callback) {
        // GaodeNaviPathManager handles the batch lookup, its options and the callback. This method
        // does no null checks of its own.
        GaodeNaviPathManager.getInstance().getNaviPaths(mUniSDKInstance.getContext(), routeIds, options, callback);
    }

    @UniJSMethod
    public void getNaviPath(int routeId, UniJSCallback callback) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        // With no navigator or no callback, this returns without invoking anything, unlike the
        // Boolean methods below that still report false.
        if (aMapNavi == null || callback == null) { return; }
        // routeId is used as a lookup key into the SDK's path collection and is forwarded without
        // local validation. fastjson's toJSON turns the path object into a JSON structure the
        // bridge can carry.
        callback.invoke(JSON.toJSON(aMapNavi.getNaviPaths().get(routeId)));
    }

    @UniJSMethod
    public void calculateWalkRoute(JSONObject options, UniJSCallback callback) {
        // Stays false when the navigator or options are missing, or when options match neither
        // accepted form. The callback still receives that false.
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null && options != null) {
            // The POI form takes priority: when both fromPoi and toPoi are present, any start/end
            // keys are ignored.
            if (options.containsKey("fromPoi") && options.containsKey("toPoi")) {
                JSONObject fromPoiJSON  = options.getJSONObject("fromPoi");
                JSONObject toPoiJSON    = options.getJSONObject("toPoi");
                NaviPoi fromPoi         = GaodeNaviConverter.convertToNaviPoi(fromPoiJSON);
                NaviPoi toPoi           = GaodeNaviConverter.convertToNaviPoi(toPoiJSON);
                // fastjson's getIntValue yields 0 for a missing key, so an absent strategy is
                // converted as 0.
                int strategy            = options.getIntValue("strategy");
                // 转出行策略
                TravelStrategy travelStrategy = GaodeNaviConverter.convertToTravelStrategy(strategy);
                // Way points are read only in the POI form. The coordinate branch below has no
                // way-point overload.
                if (options.containsKey("wayPointPois")) {
                    JSONArray wayPointPoisJSON = options.getJSONArray("wayPointPois");
                    List<NaviPoi> wayPointPois = GaodeNaviConverter.convertToNaviPois(wayPointPoisJSON);
                    result = aMapNavi.calculateWalkRoute(fromPoi, wayPointPois, toPoi, travelStrategy);
                } else {
                    result = aMapNavi.calculateWalkRoute(fromPoi, toPoi, travelStrategy);
                }
            } else if (options.containsKey("end")) {
                JSONObject endLatLngJSON = options.getJSONObject("end");
                NaviLatLng endLatLng = GaodeNaviConverter.convertToNaviLatLng(endLatLngJSON);
                if (options.containsKey("start")) {
                    JSONObject startLatlngJSON = options.getJSONObject("start");
                    NaviLatLng startLatLng = GaodeNaviConverter.convertToNaviLatLng(startLatlngJSON);
                    result = aMapNavi.calculateWalkRoute(startLatLng, endLatLng);
                } else {
                    // Without start, the single-argument overload receives only the destination.
                    result = aMapNavi.calculateWalkRoute(endLatLng);
                }
            }
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void reCalculateRoute(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // The argument 0 is passed to the SDK unchanged, and the SDK's return value is
            // reported as is.
            result = aMapNavi.reCalculateRoute(0);
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 独立算路
     */
    @UniJSMethod
    public void independentCalculateRoute(JSONObject options, UniJSCallback callback) {
        // Null options reach the manager unchanged. Only non-null options get a default, and
        // putIfAbsent keeps any transportType the caller set.
        if (options != null) {
            options.putIfAbsent("transportType", 3); // 未指定时按步行算路
        }
        // The manager builds and runs the request from options, and its Boolean is forwarded to
        // the callback unchanged.
        Boolean result = GaodeNaviManager.getInstance().independentCalculateRoute(mUniSDKInstance.getContext(), options);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void selectRouteId(int routeId, UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // routeId is forwarded without local validation, and the SDK's answer is reported
            // directly.
            result = aMapNavi.selectRouteId(routeId);
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void startGPSNavi(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // NaviType.GPS drives guidance from real positioning. startEmulatorNavi below uses
            // EMULATOR for simulated movement instead.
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
    public void startGPSNaviWithPath(UniJSCallback callback) {
        // Unlike startGPSNavi, this never fetches the navigator itself. The manager receives the
        // context and navi type and supplies the Boolean, so handling of a missing navigator is
        // left to it.
        Boolean result = GaodeNaviManager.getInstance().startNaviWithPath(mUniSDKInstance.getContext(), NaviType.GPS);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void startEmulatorNaviWithPath(UniJSCallback callback) {
        Boolean result = GaodeNaviManager.getInstance().startNaviWithPath(mUniSDKInstance.getContext(), NaviType.EMULATOR);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod
    public void resumeNavi() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        // The void control methods do nothing when no navigator exists, and the script gets no
        // signal either way.
        if (aMapNavi != null) {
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
    public void setEmulatorNaviSpeed(int speed) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // speed is passed to the SDK unchanged; no range is enforced here.
            aMapNavi.setEmulatorNaviSpeed(speed);
        }
    }

    @UniJSMethod
    public void getIsNaviTravelView(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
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
            aMapNavi.setUseInnerVoice(isUseInnerVoice, isCallBackText);
        }
    }

    @UniJSMethod
    public void setTtsPlaying(boolean ttsPlaying) {
        // A static SDK call, so it takes effect without a navigator instance, unlike the setters
        // around it.
        AMapNavi.setTtsPlaying(ttsPlaying);
    }

    @UniJSMethod
    public void addTTSPlayListener(UniJSCallback callback) {
        // Delegated to the manager like addAMapNaviListener. removeTTSPlayListener undoes it
        // without the callback.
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
    public void setIsUseExtraGPSData(boolean isUse) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setIsUseExtraGPSData(isUse);
        }
    }

    @UniJSMethod
    public void setExtraGPSData(int type, JSONObject locationObject) {
        // Conversion happens before the navigator lookup. If the converter returns null, the
        // sample is dropped silently.
        Location location        = GaodeNaviConverter.convertToLocation(locationObject);
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null && location != null) {
            aMapNavi.setExtraGPSData(type, location);
        }
    }

    @UniJSMethod(uiThread = false)
    public int getCurrentGpsStrength() {
        // uiThread = false makes this a synchronous uni-app method, so the int goes straight back
        // to JavaScript as the return value rather than through a callback.
        return AMapNaviCoreManager.getCurrentGpsStrength();
    }



}
