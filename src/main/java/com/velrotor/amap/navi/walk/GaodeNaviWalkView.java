/*
 * Hosts an AMapNaviView inside a uni-app native view and relays its UI events to script. The
 * constructor marks the shared navigator as a travel view, creates and attaches the map view, and
 * starts its lifecycle with onCreate. It also publishes the view's map to GaodeNaviWalkManager.
 * Activity lifecycle callbacks are forwarded to the map view while it exists, and
 * onActivityDestroyed destroys the view and clears the manager's map. Each AMapNaviViewListener
 * event is packed as type plus optional data and sent both as a component event and to an optional
 * kept-alive callback.
 */
package com.velrotor.amap.navi.walk;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.velrotor.amap.base.GaodeBaseView;
import com.velrotor.amap.navi.GaodeNaviManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 高德步行导航组件
 * @see {@link AMapNavi}
 *
 */
public class GaodeNaviWalkView extends GaodeBaseView implements AMapNaviViewListener {

    /**
     * Set to null in onActivityDestroyed. The lifecycle methods check it, so calls arriving after
     * destruction do nothing.
     */
    private AMapNaviView mapNaviView                    = null;

    /** 导航视图事件对外回调监听 */
    private UniJSCallback mEventCallback                = null;
    /** 可更新属性的 Component */
    private GaodeNaviWalkComponent mComponent           = null;

    public GaodeNaviWalkView(Context context) {
        this(context, null);
    }

    public GaodeNaviWalkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GaodeNaviWalkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 设置为出行导航视图
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(context);
        if (aMapNavi != null) {
            // The flag lives on the manager's shared navigator, not on this view. It is set only
            // when a navigator exists at construction time.
            aMapNavi.setIsNaviTravelView(true);
        }
        AMapNaviViewOptions viewOptions = new AMapNaviViewOptions();
        this.mapNaviView = new AMapNaviView(context, viewOptions);
        this.addView(this.mapNaviView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // The map view needs onCreate before use. The Bundle comes from the base view's
        // getSavedInstanceState.
        this.mapNaviView.onCreate(this.getSavedInstanceState());
        this.mapNaviView.setAMapNaviViewListener(this);
        // GaodeNaviWalkManager holds this map until onActivityDestroyed sets it back to null.
        GaodeNaviWalkManager.getInstance().setAMap(this.mapNaviView.getMap());
    }

    public void setComponent(GaodeNaviWalkComponent component) {
        this.mComponent = component;
    }

    public AMapNaviView getMapNaviView() {
        return mapNaviView;
    }

    /**
     * 设置 UI 事件监听器
     * @param callback 事件回调
     */
    public void setAMapNaviViewListener(UniJSCallback callback) {
        this.mEventCallback = callback;
    }

    /**
     * Builds one payload per event and sends it on two channels. fireEvent wraps it under detail,
     * and invokeAndKeepAlive lets the same JS callback fire again for later events. data is left
     * out for events that carry none, and each channel is skipped if it is not set.
     */
    private void onKeepAliveCallback(String type, Object data) {
        JSONObject eventDetail = new JSONObject();
        eventDetail.put("type", type);
        if (data != null) {
            eventDetail.put("data", data);
        }
        if (this.mComponent != null) {
            Map<String, Object> event = new HashMap<>();
            event.put("detail", eventDetail);
            this.mComponent.fireEvent("onNaviViewListener", event);
        }
        if (this.mEventCallback != null) {
            this.mEventCallback.invokeAndKeepAlive(eventDetail);
        }
    }

    /********** 导航 Activity 生命周期 **********/

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        if (this.mapNaviView != null) {
            this.mapNaviView.onResume();
        }
    }
    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        if (this.mapNaviView != null) {
            this.mapNaviView.onPause();
        }
    }
    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        if (this.mapNaviView != null) {
            // onDestroy runs before the field is nulled, so the native view is destroyed once and
            // later lifecycle calls skip it.
            this.mapNaviView.onDestroy();
            this.mapNaviView = null;
        }
        // Runs even when the view is already gone, so after this the manager no longer holds a map
        // from this view.
        GaodeNaviWalkManager.getInstance().setAMap(null);
    }
    @Override
    public void onActivitySaveInstanceState(Bundle savedInstanceState) {
        super.onActivitySaveInstanceState(savedInstanceState);
        if (this.mapNaviView != null) {
            this.mapNaviView.onSaveInstanceState(savedInstanceState);
        }
    }

    /********** 导航视图事件 **********/

    @Override
    public void onMapTypeChanged(int type) {
        this.onKeepAliveCallback("onMapTypeChanged", type);
    }
    @Override
    public boolean onNaviBackClick() {
        this.onKeepAliveCallback("onNaviBackClick", null);
        // Returning true tells the SDK the back click is handled here, leaving the response to the
        // script that receives the event.
        return true;
    }
    @Override
    public void onNaviCancel() {
        this.onKeepAliveCallback("onNaviCancel", null);
    }
    @Override
    public void onNaviMapMode(int mode) {
        this.onKeepAliveCallback("onNaviMapMode", mode);
    }
    @Override
    public void onNaviSetting() {
        this.onKeepAliveCallback("onNaviSetting", null);
    }
    @Override
    public void onNaviTurnClick() {
        this.onKeepAliveCallback("onNaviTurnClick", null);
    }
    @Override
    public void onNaviViewLoaded() {
        this.onKeepAliveCallback("onNaviViewLoaded", null);
    }
    @Override
    public void onNaviViewShowMode(int mode) {
        this.onKeepAliveCallback("onNaviViewShowMode", mode);
    }
    @Override
    public void onNextRoadClick() {
        this.onKeepAliveCallback("onNextRoadClick", null);
    }
    @Override
    public void onScanViewButtonClick() {
        this.onKeepAliveCallback("onScanViewButtonClick", null);
    }
    @Override
    public void onLockMap(boolean locked) {
        // locked is sent as the event's data, just as the int modes are for the mode events above.
        this.onKeepAliveCallback("onLockMap", locked);
    }

}
