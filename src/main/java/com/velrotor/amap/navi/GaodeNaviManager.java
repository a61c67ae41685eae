/*
 * Connects the AMap navigation engine to uni-app JavaScript callbacks through one shared object.
 * Each add method stores a JS callback in its own slot and registers this object with the engine,
 * and each remove method unregisters it and clears that slot. The engine then calls the interface
 * methods here, which pass the event on as a type name plus converted data. General navigation and
 * independent route events go to the navigation slot, while the parallel road status object,
 * aimless mode and TTS events go to their own slots. A route computed by independentCalculateRoute
 * is kept until startNaviWithPath uses it or destroy clears it.
 */
package com.velrotor.amap.navi;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapException;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviIndependentRouteListener;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AimlessModeListener;
import com.amap.api.navi.ParallelRoadListener;
import com.amap.api.navi.TTSPlayListener;
import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.enums.PathPlanningStrategy;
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
import com.velrotor.amap.util.CallbackUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

/**
 * 导航管理器(单例模式)
 */
public class GaodeNaviManager implements AMapNaviListener, ParallelRoadListener, AimlessModeListener, AMapNaviIndependentRouteListener, TTSPlayListener {
    // 组件单例
    private static GaodeNaviManager instance = null;
    // 导航初始化标识
    private boolean mNaviInited = false;

    // 导航回调
    private UniJSCallback mNaviCallback = null;
    // 平行道路回调
    private UniJSCallback mRoadCallback = null;
    // 巡航模式回调
    private UniJSCallback mAimlessModeCallback = null;
    // 语音播报回调
    private UniJSCallback mTTSPlayCallback = null;

    //用于独立路径算路的对象
    private AMapNaviPathGroup mAMapNaviPathGroup = null;

    /** 单例模式，必须从 @link getInstance() 获取组件对象，不能新建 */
    private GaodeNaviManager() {

    }

    /** 单例模式，必须通过本方法获取组件对象，避免直接新建对象 */
    public static GaodeNaviManager getInstance() {
        // The first check skips the lock once the object exists. The second check, made inside the
        // lock, stops a thread that was waiting on the lock from building a second object after
        // another thread already built one.
        if (instance == null) {
            synchronized (GaodeNaviManager.class) {
                if (instance == null) {
                    instance = new GaodeNaviManager();
                }
            }
        }
        return instance;
    }

    /** 获取AMapNavi对象 */
    public AMapNavi getAMapNavi(Context context) {
        // Returns null when AMapNavi.getInstance throws AMapException. Every caller in this class
        // checks for null and then does nothing or returns false. mNaviInited becomes true the
        // first time an engine is obtained and goes back to false only in destroy.
        AMapNavi aMapNavi = null;
        try {
            aMapNavi = AMapNavi.getInstance(context);
            if (aMapNavi != null) {
                if (!mNaviInited) {
                    mNaviInited = true;
                }
            }
        } catch (AMapException e) {
            // The exception is only printed and then swallowed, so callers see just the null
            // return.
            e.printStackTrace();
        }
        return aMapNavi;
    }

    // 销毁接口
    public void destroy(Context context) {
        // Clearing the stored path group first means startNaviWithPath returns false until a new
        // independent calculation succeeds.
        mAMapNaviPathGroup = null;
        // Each remove call gets the engine itself, so listeners come off the live engine before it
        // is torn down below. Each remove also nulls its callback slot, so late events are
        // dropped.
        removeAMapNaviListener(context);
        removeAimlessModeListener(context);
        removeParallelRoadListener(context);
        removeTTSPlayListener(context);
        // After the static destroy, a later add call goes back through AMapNavi.getInstance and
        // must register its listener again.
        AMapNavi.destroy();
        mNaviInited = false;
    }

    // 注册导航监听器
    public void addAMapNaviListener(Context context, UniJSCallback callback) {
        // The callback is stored before the engine lookup, so it stays in the slot even when no
        // engine is available. Calling this again replaces the earlier callback.
        mNaviCallback = callback;
        AMapNavi aMapNavi = getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.addAMapNaviListener(this);
        }
    }

    // 移除导航监听器
    public void removeAMapNaviListener(Context context) {
        AMapNavi aMapNavi = getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.removeAMapNaviListener(this);
        }
        // The slot is cleared even if the engine could not be obtained, so onCallback stops
        // forwarding either way.
        mNaviCallback = null;
    }

    // 注册平行道路监听器
    public void addParallelRoadListener(Context context, UniJSCallback callback) {
        // Parallel road status objects are sent to this slot. The int overload of
        // notifyParallelRoad still uses the navigation slot.
        mRoadCallback = callback;
        AMapNavi aMapNavi = getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.addParallelRoadListener(this);
        }
    }

    // 移除平行道路监听器
    public void removeParallelRoadListener(Context context) {
        AMapNavi aMapNavi = getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.removeParallelRoadListener(this);
        }
        mRoadCallback = null;
    }

    // 注册巡航模式监听器
    public void addAimlessModeListener(Context context, UniJSCallback callback) {
        // All four aimless mode events (facility, camera, statistics and congestion updates) are
        // sent through this slot.
        mAimlessModeCallback = callback;
        AMapNavi aMapNavi = getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.addAimlessModeListener(this);
        }
    }

    // 移除巡航模式监听器
    public void removeAimlessModeListener(Context context) {
        AMapNavi aMapNavi = getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.removeAimlessModeListener(this);
        }
        mAimlessModeCallback = null;
    }

    // 注册语音播报监听器
    public void addTTSPlayListener(Context context, UniJSCallback callback) {
        // Only the TTS play start and end texts go to this slot. Navigation text events use the
        // navigation slot.
        mTTSPlayCallback = callback;
        AMapNavi aMapNavi = getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.addTTSPlayListener(this);
        }
    }

    // 移除语音播报监听器
    public void removeTTSPlayListener(Context context) {
        AMapNavi aMapNavi = getAMapNavi(context);
        if (aMapNavi != null) {
            aMapNavi.removeTTSPlayListener(this);
        }
        mTTSPlayCallback = null;
    }

    // 独立路径计算
    public boolean independentCalculateRoute(Context context, JSONObject rawData) {
        // do/while(false) lets each break jump straight to the return and report false. A true
        // result only means the engine accepted the request. The routes themselves arrive later in
        // onIndependentCalculateSuccess or onIndependentCalculateFail.
        boolean success = false;
        do {
            AMapNavi aMapNavi = getAMapNavi(context);
            if (aMapNavi == null || rawData == null) break;
            NaviPoi fromPoi = GaodeNaviConverter.convertToNaviPoi(rawData.getJSONObject("fromPoi"));
            NaviPoi toPoi = GaodeNaviConverter.convertToNaviPoi(rawData.getJSONObject("toPoi"));
            List<NaviPoi> wayPointPois = GaodeNaviConverter.convertToNaviPois(rawData.getJSONArray("wayPointPois"));
            // containsKey is checked because fastjson's getIntValue gives 0 for a missing key. For
            // example, {"fromPoi":{...},"toPoi":{...}} with no strategy or transportType is sent
            // with DRIVING_MULTIPLE_ROUTES_DEFAULT and transport type 1.
            int strategy = rawData.containsKey("strategy") ? rawData.getIntValue("strategy") : PathPlanningStrategy.DRIVING_MULTIPLE_ROUTES_DEFAULT;
            int transportType = rawData.containsKey("transportType") ? rawData.getIntValue("transportType") : 1;
            success = aMapNavi.independentCalculateRoute(fromPoi, toPoi, wayPointPois, strategy, transportType, this);
        } while (false);
        return success;
    }

    /** 独立路径导航开始 */
    public boolean startNaviWithPath(Context context, int naviType) {
        boolean success = false;
        do {
            AMapNavi aMapNavi = getAMapNavi(context);
            // This needs an earlier successful independent calculation to have filled
            // mAMapNaviPathGroup. Without one it returns false and does not call the engine.
            if (aMapNavi == null || mAMapNaviPathGroup == null) break;
            success = aMapNavi.startNaviWithPath(naviType, mAMapNaviPathGroup);
        } while (false);
        return success;
    }

    /**
     * Builds {"type": type, "data": data} and leaves out "data" when it is null. For example,
     * onArrivedWayPoint(2) sends {"type":"onArrivedWayPoint","data":2}. invokeAndKeepAlive keeps
     * the JS callback usable for later events. If no navigation callback is registered, the event
     * is dropped.
     */
    private void onCallback(String type, Object data) {
        if (mNaviCallback != null) {
            JSONObject result = new JSONObject();
            result.put("type", type);
            if (data != null) {
                result.put("data", data);
            }
            mNaviCallback.invokeAndKeepAlive(result);
        }
    }

    /**
     * 路口放大图隐藏
     */
    @Override
    public void hideCross() {
        onCallback("hideCross", null);
    }

    /**
     * 车道信息隐藏
     */
    @Override
    public void hideLaneInfo() {
        onCallback("hideLaneInfo", null);
    }

    /**
     * 路口模型隐藏
     */
    @Override
    public void hideModeCross() {
        onCallback("hideModeCross", null);
    }

    /**
     * 平行道路状态回调
     *
     * @param status 通知状态，表示当前是否处于主辅路状态
     */
    @Override
    public void notifyParallelRoad(int status) {
        // This int overload uses the same type name as the status-object overload further down,
        // but it goes to the navigation slot instead of the parallel road slot.
        onCallback("notifyParallelRoad", status);
    }

    /**
     * 到达目的地回调
     */
    @Override
    public void onArriveDestination() {
        onCallback("onArriveDestination", null);
    }

    /**
     * 经过途径点回调
     *
     * @param wayID 到达的途径点序号
     */
    @Override
    public void onArrivedWayPoint(int wayID) {
        onCallback("onArrivedWayPoint", wayID);
    }

    /**
     * 路径规划失败回调
     *
     * @param error 计算路径失败的信息
     */
    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult error) {
        // JSON.toJSON turns the SDK result object into a fastjson structure, so the JS side
        // receives plain nested data.
        onCallback("onCalculateRouteFailure", JSON.toJSON(error));
    }

    /**
     * 路径规划成功回调
     *
     * @param result 计算路径的结果
     */
    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
        onCallback("onCalculateRouteSuccess", JSON.toJSON(result));
    }

    /**
     * 模拟导航停止回调
     */
    @Override
    public void onEndEmulatorNavi() {
        onCallback("onEndEmulatorNavi", null);
    }

    /**
     * 导航信息播报回调
     *
     * @param type 播报类型
     * @param text 播报文字
     */
    @Override
    public void onGetNavigationText(int type, String text) {
        // The payload is nested, so JS receives
        // {"type":"onGetNavigationText","data":{"type":type,"text":text}}. The inner "type" is the
        // broadcast type, not the event name.
        JSONObject data = new JSONObject();
        data.put("type", type);
        data.put("text", text);
        onCallback("onGetNavigationText", data);
    }

    /**
     * GPS开启状态回调
     */
    @Override
    public void onGpsOpenStatus(boolean enabled) {
        onCallback("onGpsOpenStatus", enabled);
    }

    /**
     * GPS信号弱回调
     */
    @Override
    public void onGpsSignalWeak(boolean weak) {
        onCallback("onGpsSignalWeak", weak);
    }

    /**
     * 导航初始化失败回调
     */
    @Override
    public void onInitNaviFailure() {
        onCallback("onInitNaviFailure", null);
    }

    /**
     * 导航初始化成功回调
     */
    @Override
    public void onInitNaviSuccess() {
        onCallback("onInitNaviSuccess", null);
    }

    /**
     * 定位结果回调信息
     *
     * @param location 定位信息
     */
    @Override
    public void onLocationChange(AMapNaviLocation location) {
        // Location updates are serialized with fastjson like the other SDK objects, not through
        // the converter.
        onCallback("onLocationChange", JSON.toJSON(location));
    }

    /**
     * 导航信息回调
     *
     * @param naviInfo 导航信息
     */
    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
        // The converter result is sent as is. A null result leaves "data" out of the message.
        onCallback("onNaviInfoUpdate", GaodeNaviConverter.convertNaviInfo(naviInfo));
    }

    /**
     * 导航路线通知回调
     */
    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData notifyData) {
        onCallback("onNaviRouteNotify", JSON.toJSON(notifyData));
    }

    /**
     * 播放导航提示音
     *
     * @param ringType 提示音类型
     */
    @Override
    public void onPlayRing(int ringType) {
        onCallback("onPlayRing", ringType);
    }

    /**
     * 拥堵后重新算路回调
     */
    @Override
    public void onReCalculateRouteForTrafficJam() {
        onCallback("onReCalculateRouteForTrafficJam", null);
    }

    /**
     * 偏航后重新算路回调
     */
    @Override
    public void onReCalculateRouteForYaw() {
        onCallback("onReCalculateRouteForYaw", null);
    }

    /**
     * 服务区更新回调
     *
     * @param areaInfoList 服务区信息列表
     */
    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] areaInfoList) {
        // The whole service area array is passed to the converter as one argument, and its output
        // becomes the "data" value.
        onCallback("onServiceAreaUpdate", GaodeNaviConverter.convertAMapServiceAreaInfos(areaInfoList));
    }

    /**
     * 开始导航回调
     *
     * @param ntype 导航类型
     */
    @Override
    public void onStartNavi(int ntype) {
        onCallback("onStartNavi", ntype);
    }

    /**
     * 交通信息更新回调
     */
    @Override
    public void onTrafficStatusUpdate() {
        onCallback("onTrafficStatusUpdate", null);
    }

    /**
     * 显示路口放大图
     *
     * @param crossModel 路口放大图信息
     */
    @Override
    public void showCross(AMapNaviCross crossModel) {
        // Cross images go through the converter rather than JSON.toJSON, as do the model cross
        // objects sent by showModeCross.
        onCallback("showCross", GaodeNaviConverter.convertAMapNaviCross(crossModel));
    }

    /**
     * 显示车道信息
     *
     * @param info 车道信息
     */
    @Override
    public void showLaneInfo(AMapLaneInfo info) {
        onCallback("showLaneInfo", JSON.toJSON(info));
    }

    /**
     * 显示路口交通模型
     *
     * @param modelCross 路口交通模型信息
     */
    @Override
    public void showModeCross(AMapModelCross modelCross) {
        onCallback("showModeCross", GaodeNaviConverter.convertAMapModelCross(modelCross));
    }

    /**
     * 更新电子眼信息回调
     *
     * @param aMapNaviCameraInfos 电子眼信息
     */
    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
        // The camera array is serialized as a whole, so JS receives a list in the same order the
        // engine gave.
        onCallback("updateCameraInfo", JSON.toJSON(aMapNaviCameraInfos));
    }

    /**
     * 区间测速电子眼信息回调
     *
     * @param startInfo 区间起点电子眼信息
     * @param endInfo 区间终点电子眼信息
     * @param status 区间状态
     */
    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo startInfo, AMapNaviCameraInfo endInfo, int status) {
        // Both camera ends and the interval status are grouped under one data object, so a single
        // event carries the whole interval.
        JSONObject data = new JSONObject();
        data.put("startCameraInfo", JSON.toJSON(startInfo));
        data.put("endCameraInfo", JSON.toJSON(endInfo));
        data.put("status", status);
        onCallback("updateIntervalCameraInfo", data);
    }

    /**
     * 主辅路状态回调
     *
     * @param status 当前并行道路导航状态
     */
    @Override
    public void notifyParallelRoad(AMapNaviParallelRoadStatus status) {
        // This sends to the parallel road slot through CallbackUtil instead of onCallback, so it
        // does not depend on a navigation callback being registered.
        CallbackUtil.onKeepAliveCallback("notifyParallelRoad", JSON.toJSON(status), mRoadCallback);
    }

    /**
     * 更新交通设施信息回调
     *
     * @param trafficFacilityInfo 交通设施信息
     */
    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo trafficFacilityInfo) {

    }

    /**
     * 更新交通设施信息回调
     *
     * @param trafficFacilityInfos 交通设施信息列表
     */
    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] trafficFacilityInfos) {

    }

    /**
     * 巡航更新设施信息回调
     *
     * @param infos 交通设施信息
     */
    @Override
    public void onUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
        // Aimless mode facility updates use the aimless slot. The two OnUpdateTrafficFacility
        // overloads above send nothing.
        CallbackUtil.onKeepAliveCallback("onUpdateTrafficFacility", GaodeNaviConverter.convertAMapNaviTrafficFacilityInfos(infos), mAimlessModeCallback);
    }

    /**
     * 巡航更新电子眼信息回调
     *
     * @param infos 电子眼信息
     */
    @Override
    public void onUpdateAimlessModeElecCameraInfo(AMapNaviTrafficFacilityInfo[] infos) {
        CallbackUtil.onKeepAliveCallback("onUpdateAimlessModeElecCameraInfo", GaodeNaviConverter.convertAMapNaviTrafficFacilityInfos(infos), mAimlessModeCallback);
    }

    /**
     * Cruise statistics are converted and sent to the aimless slot, the same slot as the other
     * aimless mode events.
     */
    @Override
    public void updateAimlessModeStatistics(AimLessModeStat stat) {
        CallbackUtil.onKeepAliveCallback("updateAimlessModeStatistics", GaodeNaviConverter.convertAimLessModeStat(stat), mAimlessModeCallback);
    }

    /**
     * 巡航拥堵路段变化回调
     *
     * @param info 拥堵线变化信息
     */
    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
        // Congestion changes in aimless mode also go to the aimless slot after conversion.
        CallbackUtil.onKeepAliveCallback("updateAimlessModeCongestionInfo", GaodeNaviConverter.convertAimLessModeCongestionInfo(info), mAimlessModeCallback);
    }

    /**
     * 路径计算失败的回调
     *
     * @param errorCode 错误码
     */
    @Override
    public void onCalculateRouteFailure(int errorCode) {

    }

    /**
     * 路径计算的回调
     *
     * @param routeIds 成功计算出的路径的ID列表
     */
    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {

    }

    /**
     * 车道信息回调，包含导航过程需要的车道信息和背景
     */
    @Override
    public void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendedInfo) {

    }

    /**
     * 多路径算路成功回调
     *
     * @param aMapNaviPathGroup
     * 算路成功计算结果，在其中可以获取所有信息
     */
    @Override
    public void onIndependentCalculateSuccess(AMapNaviPathGroup aMapNaviPathGroup) {
        // The group is stored before the JS side is told, so a handler reacting to this event can
        // call startNaviWithPath right away. A later success replaces the stored group.
        mAMapNaviPathGroup = aMapNaviPathGroup;
        onCallback("onIndependentCalculateSuccess", JSON.toJSON(aMapNaviPathGroup));
    }

    /**
     * 多路径算路失败回调
     *
     * @param aMapCalcRouteResult
     * 算路失败结果，可以在其中获取算路失败信息
     */
    @Override
    public void onIndependentCalculateFail(AMapCalcRouteResult aMapCalcRouteResult) {
        // A failure leaves any previously stored path group in place, so startNaviWithPath can
        // still start from an earlier successful result.
        onCallback("onIndependentCalculateFail", JSON.toJSON(aMapCalcRouteResult));
    }

    /**
     * 导航信息播报回调
     *
     * @param info
     * 需要播报的文字
     */
    @Override
    public void onGetNavigationText(String info) {

    }

    /**
     * 导航语音播报开始回调
     *
     * @param text 播报的内容
     */
    @Override
    public void onPlayStart(String text) {
        // The spoken text is passed as the data value to the TTS slot when playback starts.
        CallbackUtil.onKeepAliveCallback("onPlayStart", text, mTTSPlayCallback);
    }

    /**
     * 导航语音播报结束回调
     *
     * @param text 播报的内容
     */
    @Override
    public void onPlayEnd(String text) {
        // The matching end event carries the same text, so JS can pair each start with its end.
        CallbackUtil.onKeepAliveCallback("onPlayEnd", text, mTTSPlayCallback);
    }
}
