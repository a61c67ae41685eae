/*
 * Exposes AMap ride navigation to uni-app JavaScript as a module whose methods each act on one
 * shared AMapNavi obtained from the GaodeNaviManager singleton using this instance's context. Most
 * methods fetch that object, skip the SDK call when it is null, and hand back a Boolean that stays
 * false unless the SDK call ran. Destruction, listener registration, independent route calculation
 * and navigation along an existing path are all delegated to GaodeNaviManager, and multi-path
 * queries go to GaodeNaviPathManager. The usual order is: set privacy state, calculate a route,
 * optionally select a route id, then start GPS or emulator navigation.
 */
package com.velrotor.amap.navi.ride;

import android.location.Location;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.enums.TravelStrategy;
import com.amap.api.navi.model.AMapNaviPath;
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

/**
 * 高德骑行导航入口类
 */
public class GaodeNaviRideModule extends UniModule {

    /**
     * Defaults to false, so when the activity is destroyed the shared navigation object survives
     * unless JavaScript has called setAutoDestroy(true).
     */
    private boolean mAutoDestroy = false;

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The base lifecycle runs first, and the shared object is released only when auto-destroy
        // is enabled.
        if (mAutoDestroy) {
            GaodeNaviManager.getInstance().destroy(mUniSDKInstance.getContext());
        }
    }

    /// 高德导航对象初始化之前设置同步的隐私政策状态
    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        // Forwards the flags together with this instance's context, so they apply to whatever
        // AMapNavi the manager later creates for that context.
        NaviSetting.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    /// 高德导航对象初始化之前设置同步的隐私政策状态
    @UniJSMethod
    public void updatePrivacyAgree(boolean agree) {
        NaviSetting.updatePrivacyAgree(mUniSDKInstance.getContext(), agree);
    }

    /**
     * 设置所在的Activity生命周期内自动销毁导航对象，默认为false
     */
    @UniJSMethod
    public void setAutoDestroy(boolean autoDestroy) {
        mAutoDestroy = autoDestroy;
    }

    /**
     * Releases the shared object through the manager whether or not auto-destroy is set.
     */
    @UniJSMethod
    public void destroy() {
        GaodeNaviManager.getInstance().destroy(mUniSDKInstance.getContext());
    }

    /**
     * Alias for destroy(), so both JavaScript names behave the same.
     */
    @UniJSMethod
    public void destroyNavi() {
        destroy();
    }

    /**
     * 添加导航监听回调
     */
    @UniJSMethod
    public void addAMapNaviListener(UniJSCallback callback) {
        // The manager stores the registration; removeAMapNaviListener takes no callback, so the
        // manager decides which registration is dropped.
        GaodeNaviManager.getInstance().addAMapNaviListener(mUniSDKInstance.getContext(), callback);
    }

    /**
     * 移除导航监听回调
     */
    @UniJSMethod
    public void removeAMapNaviListener() {
        GaodeNaviManager.getInstance().removeAMapNaviListener(mUniSDKInstance.getContext());
    }

    /**
     * 获取所有规划成功的路径
     */
    @UniJSMethod
    public void getNaviPaths(int[] routeIds, JSONObject naviInfo, UniJSCallback callback) {
        // Route ids, options and the reply are all handled by the path manager; this module adds
        // only the context.
        GaodeNaviPathManager.getInstance().getNaviPaths(mUniSDKInstance.getContext(), routeIds, naviInfo, callback);
    }

    /**
     * 获取某条规划成功的路径
     */
    @UniJSMethod
    public void getNaviPath(int routeId, UniJSCallback callback) {
        // If there is no AMapNavi or no callback, JavaScript gets no reply at all rather than a
        // false or empty value.
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null && callback != null) {
            // getNaviPaths() is keyed by route id, so an id that was never calculated yields a
            // null path.
            AMapNaviPath path = aMapNavi.getNaviPaths().get(routeId);
            callback.invoke(JSON.toJSON(path));
        }
    }

    /**
     * 根据起点和终点计算骑行路径
     * 传入fromPoi和toPoi时按POI算路，可带途径点wayPointPois；否则按end（及可选的start）坐标算路
     */
    @UniJSMethod
    public void calculateRideRoute(JSONObject naviInfo, UniJSCallback callback) {
        // Stays false when the navigation object or naviInfo is missing, or when no branch below
        // matches, so the callback always receives a boolean.
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null && naviInfo != null) {
            // POI routing wins only when both fromPoi and toPoi are present; for example {fromPoi,
            // end} skips this branch and routes to the end coordinate alone.
            if (naviInfo.containsKey("fromPoi") && naviInfo.containsKey("toPoi")) {
                NaviPoi naviStart = GaodeNaviConverter.convertToNaviPoi(naviInfo.getJSONObject("fromPoi"));
                NaviPoi naviEnd = GaodeNaviConverter.convertToNaviPoi(naviInfo.getJSONObject("toPoi"));
                // getIntValue returns 0 when "strategy" is absent, so a missing strategy is
                // converted from 0.
                TravelStrategy travelStrategy = GaodeNaviConverter.convertToTravelStrategy(naviInfo.getIntValue("strategy"));
                if(naviInfo.containsKey("wayPointPois")) {   // 骑行规划途径点入参
                    List<NaviPoi> wayPointPois = GaodeNaviConverter.convertToNaviPois(naviInfo.getJSONArray("wayPointPois"));
                    result = aMapNavi.calculateRideRoute(naviStart, wayPointPois, naviEnd, travelStrategy);
                } else {
                    result = aMapNavi.calculateRideRoute(naviStart, naviEnd, travelStrategy);
                }
            } else if (naviInfo.containsKey("end")) {
                NaviLatLng naviEnd = GaodeNaviConverter.convertToNaviLatLng(naviInfo.getJSONObject("end"));
                if (naviInfo.containsKey("start")) {
                    NaviLatLng naviStart = GaodeNaviConverter.convertToNaviLatLng(naviInfo.getJSONObject("start"));
                    result = aMapNavi.calculateRideRoute(naviStart, naviEnd);
                } else {
                    result = aMapNavi.calculateRideRoute(naviEnd);
                }
            }
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 重新计算路径
     * 使用方法：在导航状态下，当偏航时调用该方法完成重算路径
     */
    @UniJSMethod
    public void reCalculateRoute(UniJSCallback callback) {
        // Defaults to false when there is no navigation object, so JavaScript still gets an
        // answer.
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Always 0, so with several start points the recalculation starts from the first one.
            int reRouteNum = 0; //reRouteNum 多起点的情况这个参数指定带第几个点重新算路。如果只有一个起点，不会考虑这个参数。
            result = aMapNavi.reCalculateRoute(reRouteNum);
        }
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 独立算路，由GaodeNaviManager完成
     */
    @UniJSMethod
    public void independentCalculateRoute(JSONObject naviInfo, UniJSCallback callback) {
        if (naviInfo != null) {
            // putIfAbsent changes the caller's object and writes 2 only when transportType is
            // missing, so an explicit value from JavaScript is kept; a null naviInfo goes to the
            // manager unchanged.
            naviInfo.putIfAbsent("transportType", 2); // 未指定时按骑行算路
        }
        Boolean result = GaodeNaviManager.getInstance().independentCalculateRoute(mUniSDKInstance.getContext(), naviInfo);
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 选择可选路径
     */
    @UniJSMethod
    public void selectRouteId(int routeId, UniJSCallback callback) {
        // The selection result comes straight from the SDK and is false when no navigation object
        // exists.
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            result = aMapNavi.selectRouteId(routeId);
        }
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 根据规划的行程开始导航，真实GPS导航
     * 需要先计算算路成功后才可执行开始导航
     */
    @UniJSMethod
    public void startGPSNavi(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Returns false when no navigation object exists; otherwise the SDK result is
            // returned, which depends on an earlier successful route calculation.
            result = aMapNavi.startNavi(NaviType.GPS);
        }
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 根据规划的行程开始导航，模拟导航
     * 需要先计算算路成功后才可执行开始导航
     */
    @UniJSMethod
    public void startEmulatorNavi(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Same as startGPSNavi, but with simulated movement whose speed setEmulatorNaviSpeed
            // controls.
            result = aMapNavi.startNavi(NaviType.EMULATOR);
        }
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 根据已有路径开始导航，真实GPS导航
     */
    @UniJSMethod
    public void startGPSNaviWithPath(UniJSCallback callback) {
        // Unlike startGPSNavi, the manager supplies the path, so no calculateRideRoute call is
        // needed beforehand.
        Boolean result = GaodeNaviManager.getInstance().startNaviWithPath(mUniSDKInstance.getContext(), NaviType.GPS);
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 根据已有路径开始导航，模拟导航
     */
    @UniJSMethod
    public void startEmulatorNaviWithPath(UniJSCallback callback) {
        Boolean result = GaodeNaviManager.getInstance().startNaviWithPath(mUniSDKInstance.getContext(), NaviType.EMULATOR);
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * Navigation control calls have no callback and do nothing when no navigation object exists.
     */
    @UniJSMethod
    public void resumeNavi() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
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

    /**
     * 设置模拟导航速度
     * 此方法只针对模拟导航有效
     */
    @UniJSMethod
    public void setEmulatorNaviSpeed(int speed) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // The speed is passed through without any range check.
            aMapNavi.setEmulatorNaviSpeed(speed);
        }
    }

    /**
     * 骑行导航模式，true：骑行轨迹，false：路线更新
     */
    @UniJSMethod
    public void getIsNaviTravelView(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // The SDK's boolean is boxed into result; it is false when no navigation object
            // exists.
            result = aMapNavi.getIsNaviTravelView();
        }
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 骑行导航模式，true：骑行轨迹，false：路线更新
     */
    @UniJSMethod
    public void setIsNaviTravelView(boolean isNaviTravelView) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setIsNaviTravelView(isNaviTravelView);
        }
    }

    /**
     * 获取内置TTS语音播报开关状态
     */
    @UniJSMethod
    public void getIsUseInnerVoice(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            result = aMapNavi.getIsUseInnerVoice();
        }
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 设置使用内置TTS播报，
     * 同时设置是否在其他应用播报时依旧播报语音
     */
    @UniJSMethod
    public void setUseInnerVoice(boolean isUseInnerVoice, boolean isUseInnerVoiceWhenTtsPlaying) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            // Both flags are applied in one SDK call.
            aMapNavi.setUseInnerVoice(isUseInnerVoice, isUseInnerVoiceWhenTtsPlaying);
        }
    }

    /**
     * 开启语音播报功能。
     */
    @UniJSMethod
    public void startSpeak() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.startSpeak();
        }
    }

    /**
     * 结束语音播报功能。
     */
    @UniJSMethod
    public void stopSpeak() {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.stopSpeak();
        }
    }

    /**
     * 通知SDK当前外部TTS是否正在播放，该方法为静态方法
     */
    @UniJSMethod
    public void setTtsPlaying(boolean isPlaying) {
        // Static SDK call, so it works even before any navigation object exists.
        AMapNavi.setTtsPlaying(isPlaying);
    }

    /**
     * 添加TTSListener监听
     */
    @UniJSMethod
    public void addTTSPlayListener(UniJSCallback callback) {
        // Registration and removal both go through the manager, mirroring addAMapNaviListener.
        GaodeNaviManager.getInstance().addTTSPlayListener(mUniSDKInstance.getContext(), callback);
    }

    /**
     * 移除TTSListener监听
     */
    @UniJSMethod
    public void removeTTSPlayListener() {
        GaodeNaviManager.getInstance().removeTTSPlayListener(mUniSDKInstance.getContext());
    }

    /**
     * 获取SDK当前是否使用外部GPS数据开关状态
     */
    @UniJSMethod
    public void getIsUseExtraGPSData(UniJSCallback callback) {
        Boolean result = false;
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            result = aMapNavi.getIsUseExtraGPSData();
        }
        if(callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * 设置是否使用外部GPS数据
     * 设置为true时，需使用setExtraGPSData()方法给AMapNavi提供定位数据
     */
    @UniJSMethod
    public void setIsUseExtraGPSData(boolean isUseExtraGPSData) {
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null) {
            aMapNavi.setIsUseExtraGPSData(isUseExtraGPSData);
        }
    }

    /**
     * 当setIsUseExtraGPSData(true)后，使用setExtraGPSData设置外部提供的GPS数据
     */
    @UniJSMethod
    public void setExtraGPSData(int locationType, JSONObject gpsLocation) {
        // Conversion happens before the object lookup; if it returns null, no data is fed to the
        // SDK.
        Location location = GaodeNaviConverter.convertToLocation(gpsLocation);
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
        if (aMapNavi != null && location != null) {
            aMapNavi.setExtraGPSData(locationType, location);
        }
    }

    /**
     * 返回当前GPS信号强度值
     */
    @UniJSMethod(uiThread = false)
    public int getCurrentGpsStrength() {
        // With uiThread = false the value is returned synchronously to JavaScript; it is read from
        // the core manager and needs no AMapNavi.
        return AMapNaviCoreManager.getCurrentGpsStrength();
    }

}
