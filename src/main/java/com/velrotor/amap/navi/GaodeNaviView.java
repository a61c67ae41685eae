/*
 * Wraps an AMap navigation map view in a uni-app component view and relays its events to
 * JavaScript. The constructor builds the AMapNaviView at once, while createNaviView and
 * removeNaviView let callers rebuild or tear it down later. The activity lifecycle hooks forward
 * resume, pause, save and destroy to whichever view currently exists. Every AMapNaviViewListener
 * callback goes through onKeepAliveCallback, which sends the same type/data payload both as a
 * component event and through the optional JS callback.
 */
package com.velrotor.amap.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.velrotor.amap.base.GaodeBaseView;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 导航视图组件
 */
public class GaodeNaviView extends GaodeBaseView implements AMapNaviViewListener {
    // 导航返回区域宽度
    private int mNaviBackWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    // 当前组件的mapNaviView对象
    private AMapNaviView mapNaviView = null;
    // 导航视图回调函数
    private UniJSCallback mEventCallback = null;
    // 导航组件
    private GaodeNaviComponent mComponent = null;

    public GaodeNaviView(Context context) {
        this(context, null);
    }

    public GaodeNaviView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GaodeNaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The shared navigation instance may be unavailable, so the travel-view flag is only set
        // when the manager returns one.
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(getContext());
        if (aMapNavi != null) {
            aMapNavi.setIsNaviTravelView(false);
        }
        // 地图渲染View
        AMapNaviViewOptions opt = new AMapNaviViewOptions();
        mapNaviView = new AMapNaviView(context, opt);
        addView(mapNaviView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Restores from the base view's saved state and resumes right away, because the view is
        // created already on screen rather than waiting for the next activity resume.
        mapNaviView.onCreate(getSavedInstanceState());
        mapNaviView.onResume();
        mapNaviView.setAMapNaviViewListener(this);
        // Starts the camera on a fixed coordinate at zoom level 17 so the map shows something
        // before navigation begins; createNaviView does not repeat this step.
        mapNaviView.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.26615912543403, 119.9137700737847), 17f));
    }

    /**
     * Only rebuilds when the field is null, that is after removeNaviView or onActivityDestroyed;
     * calling it while a view exists does nothing, so no second child view is added.
     */
    public void createNaviView() {
        if (mapNaviView == null) {
            AMapNaviViewOptions opt = new AMapNaviViewOptions();
            mapNaviView = new AMapNaviView(getContext(), opt);
            addView(mapNaviView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mapNaviView.onCreate(getSavedInstanceState());
            mapNaviView.onResume();
            mapNaviView.setAMapNaviViewListener(this);
        }
    }

    public void removeNaviView() {
        if (mapNaviView != null) {
            // Destroys before detaching and nulling so the map can release its resources; the null
            // field then makes the lifecycle hooks skip it and lets createNaviView build a fresh
            // one.
            mapNaviView.onDestroy();
            removeView(mapNaviView);
            mapNaviView = null;
        }
    }

    public void setComponent(GaodeNaviComponent component) {
        mComponent = component;
    }

    public AMapNaviView getMapNaviView() {
        return mapNaviView;
    }
    public void setAMapNaviViewListener(UniJSCallback callback) {
        mEventCallback = callback;
    }

    // 保持回调
    private void onKeepAliveCallback(String type, Object data) {
        // The payload is {"type": ..., "data": ...} and data is left out when null, so
        // onLockMap(true) yields {"type":"onLockMap","data":true} while onNextRoadClick yields
        // only the type.
        JSONObject result = new JSONObject();
        result.put("type", type);
        if(data != null){
            result.put("data", data);
        }
        // The two delivery paths are independent: either, both or neither may run, and with
        // neither set the event is simply dropped.
        if(mComponent != null){
            Map<String, Object> map = new HashMap<>();
            // 必须封装到detail对象中
            map.put("detail", result);
            mComponent.fireEvent("onNaviViewListener", map);
        }
        if(mEventCallback != null){
            // invokeAndKeepAlive keeps the JS callback registered, so the same callback receives
            // every later event and not only the first one.
            mEventCallback.invokeAndKeepAlive(result);
        }
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        if (mapNaviView != null) {
            mapNaviView.onResume();
        }
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        if (mapNaviView != null) {
            mapNaviView.onPause();
        }
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        if (mapNaviView != null) {
            mapNaviView.onDestroy();
            // After this, resume, pause and save calls do nothing until createNaviView builds a
            // new view; unlike removeNaviView, the view is not removed from the layout here.
            mapNaviView = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Bundle bundle) {
        super.onActivitySaveInstanceState(bundle);
        if (mapNaviView != null) {
            // The map state is written into the same bundle the activity saves, next to whatever
            // the base class stored.
            mapNaviView.onSaveInstanceState(bundle);
        }
    }

    /**
     * 全览状态和锁图状态变换后的回调
     *
     * @param naviMode 导航模式
     */
    @Override
    public void onNaviMapMode(int naviMode) {
        onKeepAliveCallback("onNaviMapMode", naviMode);
    }

    /**
     * 底部View 切换的回调
     *
     * @param naviViewShowMode 当前的底部区域的展示状态
     */
    @Override
    public void onNaviViewShowMode(int naviViewShowMode) {
        onKeepAliveCallback("onNaviViewShowMode", naviViewShowMode);
    }

    /**
     * 导航底部布局中间区域第1排textview 点击事件(下一导航信息)
     */
    @Override
    public void onNextRoadClick() {
        onKeepAliveCallback("onNextRoadClick", null);
    }

    /**
     * 全览按钮点击回调
     */
    @Override
    public void onScanViewButtonClick() {
        onKeepAliveCallback("onScanViewButtonClick", null);
    }

    /**
     * 导航底部布局中间区域第2排textview 点击事件(道路实际剩余距离等信息)
     */
    @Override
    public void onNaviTurnClick() {
        onKeepAliveCallback("onNaviTurnClick", null);
    }

    /**
     * 加载成功的回调,如需在地图初始化后修改地图配置，请在此方法调用后操作
     */
    @Override
    public void onNaviViewLoaded() {
        onKeepAliveCallback("onNaviViewLoaded", null);
    }

    /** 锁车状态变化回调 */
    @Override
    public void onLockMap(boolean locked) {
        onKeepAliveCallback("onLockMap", locked);
    }

    /**
     * 返回按钮的回调
     */
    @Override
    public boolean onNaviBackClick() {
        onKeepAliveCallback("onNaviBackClick", null);
        return true;
    }

    @Override
    public void onNaviCancel() {
        onKeepAliveCallback("onNaviCancel", null);
    }

    @Override
    public void onNaviSetting() {
        onKeepAliveCallback("onNaviSetting", null);
    }

    /**
     * 地图类型变化回调
     *
     * @param type   地图类型
     */
    @Override
    public void onMapTypeChanged(int type) {
        onKeepAliveCallback("onMapTypeChanged", type);
    }
}
