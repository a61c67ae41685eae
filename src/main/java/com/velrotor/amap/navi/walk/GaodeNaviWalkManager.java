/*
 * Keeps one process-wide bridge between the AMap navigation engine and uni-app JavaScript for
 * walking navigation. Callers obtain the engine through getAMapNavi, which configures it on first
 * use. They register one JS callback with addAMapNaviListener and another with addTTSPlayListener;
 * engine events arrive on this object and are forwarded to JS as type/data messages. Route
 * planning takes two steps: independentCalculateRoute requests a route,
 * onIndependentCalculateSuccess stores the resulting path group, and startNaviWithPath navigates
 * along that stored group. destroy clears the stored path, detaches the navigation listener,
 * destroys the engine and resets the first-use flag.
 */
package com.velrotor.amap.navi.walk;

import android.content.Context;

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

public class GaodeNaviWalkManager implements AMapNaviListener, AMapNaviIndependentRouteListener, TTSPlayListener {
    /**
     * Created lazily in getInstance so that all callers share one listener and one stored route.
     */
    private static GaodeNaviWalkManager instance = null;
    /**
     * Becomes true once setIsNaviTravelView has been applied to the current engine. destroy resets
     * it so that an engine created later receives the setting again.
     */
    private boolean mNaviInited = false;
    /**
     * Holds a single JS callback for navigation events. Registering again replaces the old one,
     * and onCallback drops events while this is null.
     */
    private UniJSCallback mNaviCallback = null;
    private UniJSCallback mTTSPlayCallback = null;
    private AMap mAMap = null;
    /**
     * Holds the last route from onIndependentCalculateSuccess. startNaviWithPath needs it, and
     * destroy clears it.
     */
    private AMapNaviPathGroup mAMapNaviPathGroup = null;

    private GaodeNaviWalkManager(){}

    /**
     * The outer check avoids locking once the manager exists. The inner check stops two threads
     * that both saw null from each building a manager.
     */
    public static GaodeNaviWalkManager getInstance(){
        if(instance == null){
            synchronized (GaodeNaviWalkManager.class){
                if (instance == null){
                    instance = new GaodeNaviWalkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when AMapNavi.getInstance throws AMapException, which is printed and swallowed;
     * every caller here checks for null. The travel-view flag is set only on the first successful
     * call after startup or after destroy.
     */
    public AMapNavi getAMapNavi(Context context){
        AMapNavi navi = null;
        try{
            navi = AMapNavi.getInstance(context);
            if(navi != null && !mNaviInited){
                navi.setIsNaviTravelView(true);
                mNaviInited = true;
            }
        }catch(AMapException ae){
            ae.printStackTrace();
        }
        return navi;
    }

    public void destroy(Context context) {
        mAMapNaviPathGroup = null;
        // Detaching goes through getAMapNavi, so first-use setup can run here if no engine was
        // obtained before. It must happen before AMapNavi.destroy, so the listener is removed from
        // the engine that is about to go away.
        removeAMapNaviListener(context);
        AMapNavi.destroy();
        // Reset last so the next getAMapNavi configures the engine created after destroy.
        mNaviInited = false;
    }

    public AMap getAMap(){
        return mAMap;
    }

    public void setAMap(AMap aMap){
        mAMap = aMap;
    }

    public void addAMapNaviListener(Context context,UniJSCallback callback){
        // Stored before the engine lookup, so the callback is kept even when the engine is
        // unavailable and no listener gets attached.
        mNaviCallback = callback;
        AMapNavi navi = getAMapNavi(context);
        if(navi != null){
            navi.addAMapNaviListener(this);
        }
    }

    public void removeAMapNaviListener(Context context) {
        AMapNavi navi = getAMapNavi(context);
        if(navi != null){
            navi.removeAMapNaviListener(this);
        }
        // Cleared even when the engine could not be obtained, so no further navigation events
        // reach JS.
        mNaviCallback = null;
    }

    public void addTTSPlayListener(Context context,UniJSCallback callback){
        mTTSPlayCallback = callback;
        AMapNavi navi = getAMapNavi(context);
        if(navi != null){
            navi.addTTSPlayListener(this);
        }
    }

    public void removeTTSPlayListener(Context context) {
        AMapNavi navi = getAMapNavi(context);
        if(navi != null){
            navi.removeTTSPlayListener(this);
        }
        mTTSPlayCallback = null;
    }

    public boolean independentCalculateRoute(Context context,JSONObject options){
        AMapNavi navi = getAMapNavi(context);
        if(navi != null && options != null){
            NaviPoi fromPoi = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("fromPoi"));
            NaviPoi toPoi = GaodeNaviConverter.convertToNaviPoi(options.getJSONObject("toPoi"));
            List<NaviPoi> pois = GaodeNaviConverter.convertToNaviPois(options.getJSONArray("wayPointPois"));
            // Missing keys fall back to strategy 10 and transportType 3. For example, options
            // holding only fromPoi and toPoi lead to a call with (from, to, waypoints, 10, 3). A
            // key that is present but null yields 0 from getIntValue, not the default.
            int strategy = options.containsKey("strategy") ? options.getIntValue("strategy") : 10;
            int transportType = options.containsKey("transportType") ? options.getIntValue("transportType") : 3;
            // Passing this object as the listener routes the outcome to
            // onIndependentCalculateSuccess or onIndependentCalculateFail. The engine's boolean is
            // returned to the caller as is.
            return navi.independentCalculateRoute(fromPoi,toPoi,pois,strategy,transportType,this);
        }else {
            return false;
        }
    }

    public boolean startNaviWithPath(Context context,int naviType){
        AMapNavi navi = getAMapNavi(context);
        // Returns false without starting navigation until a route has been stored, for example
        // before the first successful independent calculation or after destroy.
        if(navi != null && mAMapNaviPathGroup != null){
            return navi.startNaviWithPath(naviType,mAMapNaviPathGroup);
        }else {
            return false;
        }
    }

    /**
     * Wraps each forwarded event as an object with a type and a data field, omitting data when it
     * is null. For example, onArrivedWayPoint(2) sends {"type":"onArrivedWayPoint","data":2},
     * while hideCross sends only the type. invokeAndKeepAlive keeps the JS callback usable for
     * later events, and without a registered callback the event is dropped.
     */
    private void onCallback(String type,Object data){
        if(mNaviCallback != null){
            JSONObject resultJO = new JSONObject();
            resultJO.put("type",type);
            if(data != null){
                resultJO.put("data",data);
            }
            mNaviCallback.invokeAndKeepAlive(resultJO);
        }
    }

    @Override
    public void hideCross() {
        onCallback("hideCross",null);
    }

    @Override
    public void hideLaneInfo() {
        onCallback("hideLaneInfo",null);
    }

    @Override
    public void hideModeCross() {
        onCallback("hideModeCross",null);
    }

    @Override
    public void notifyParallelRoad(int status) {
        onCallback("notifyParallelRoad",status);
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {

    }

    @Override
    public void onArriveDestination() {
        onCallback("onArriveDestination",null);
    }

    @Override
    public void onArrivedWayPoint(int wayID) {
        onCallback("onArrivedWayPoint",wayID);
    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult aMapCalcRouteResult) {
        // JSON.toJSON turns the SDK object into fastjson JSON through its getters so it can cross
        // the bridge. A null argument gives null, so the message then carries no data field.
        onCallback("onCalculateRouteFailure", JSON.toJSON(aMapCalcRouteResult));
    }

    @Override
    public void onCalculateRouteFailure(int errorInfo) {

    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {
        onCallback("onCalculateRouteSuccess", JSON.toJSON(aMapCalcRouteResult));
    }

    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {
        
    }

    @Override
    public void onEndEmulatorNavi() {
        onCallback("onEndEmulatorNavi",null);
    }

    @Override
    public void onGetNavigationText(int type,String text){
        // The text and its numeric type are nested under data, so the outer type stays the event
        // name: {"type":"onGetNavigationText","data":{"type":t,"text":s}}.
        JSONObject resultJO = new JSONObject();
        resultJO.put("type",type);
        resultJO.put("text",text);
        onCallback("onGetNavigationText",resultJO);
    }

    @Override
    public void onGetNavigationText(String s) {

    }

    @Override
    public void onGpsOpenStatus(boolean isEnabled) {
        onCallback("onGpsOpenStatus",isEnabled);
    }

    @Override
    public void onGpsSignalWeak(boolean isWeak) {
        onCallback("onGpsSignalWeak",isWeak);
    }

    @Override
    public void onInitNaviFailure() {
        onCallback("onInitNaviFailure",null);
    }

    @Override
    public void onInitNaviSuccess() {
        onCallback("onInitNaviSuccess",null);
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
        onCallback("onLocationChange", JSON.toJSON(location));
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo){
        // This event and the service-area and cross events below go through GaodeNaviConverter
        // instead of JSON.toJSON.
        onCallback("onNaviInfoUpdate",GaodeNaviConverter.convertNaviInfo(naviInfo));
    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData aMapNaviRouteNotifyData) {
        onCallback("onNaviRouteNotify", JSON.toJSON(aMapNaviRouteNotifyData));
    }

    @Override
    public void onPlayRing(int type) {
        onCallback("onPlayRing",type);
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
        onCallback("onReCalculateRouteForTrafficJam",null);
    }

    @Override
    public void onReCalculateRouteForYaw(){
        onCallback("onReCalculateRouteForYaw",null);
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos){
        onCallback("onServiceAreaUpdate", GaodeNaviConverter.convertAMapServiceAreaInfos(infos));
    }

    @Override
    public void onStartNavi(int type) {
        onCallback("onStartNavi",type);
    }

    @Override
    public void onTrafficStatusUpdate() {
        onCallback("onTrafficStatusUpdate",null);
    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross){
        onCallback("showCross", GaodeNaviConverter.convertAMapNaviCross(aMapNaviCross));
    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo aMapLaneInfo) {
        onCallback("showLaneInfo", JSON.toJSON(aMapLaneInfo));
    }

    @Override
    public void showModeCross(AMapModelCross aMapModelCross){
        onCallback("showModeCross", GaodeNaviConverter.convertAMapModelCross(aMapModelCross));
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfos) {
        onCallback("updateCameraInfo", JSON.toJSON(aMapNaviCameraInfos));
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo startCameraInfo, AMapNaviCameraInfo endCameraInfo, int status){
        // The three arguments are packed into one object because onCallback carries only a single
        // data value.
        JSONObject resultJO = new JSONObject();
        resultJO.put("startCameraInfo",JSON.toJSON(startCameraInfo));
        resultJO.put("endCameraInfo",JSON.toJSON(endCameraInfo));
        resultJO.put("status",status);
        onCallback("updateIntervalCameraInfo",resultJO);
    }

    @Override
    public void onIndependentCalculateSuccess(AMapNaviPathGroup aMapNaviPathGroup) {
        // Stored before JS is notified, so startNaviWithPath can use this route once the success
        // event is handled. Each later success replaces the previous route.
        mAMapNaviPathGroup = aMapNaviPathGroup;
        onCallback("onIndependentCalculateSuccess", JSON.toJSON(aMapNaviPathGroup));
    }

    @Override
    public void onIndependentCalculateFail(AMapCalcRouteResult error) {
        onCallback("onIndependentCalculateFail", JSON.toJSON(error));
    }

    @Override
    public void onPlayStart(String text) {
        // TTS events go through CallbackUtil to the separate callback from addTTSPlayListener,
        // never through onCallback or the navigation callback.
        CallbackUtil.onKeepAliveCallback("onPlayStart",text,mTTSPlayCallback);
    }

    @Override
    public void onPlayEnd(String text) {
        CallbackUtil.onKeepAliveCallback("onPlayEnd",text,mTTSPlayCallback);
    }
}
