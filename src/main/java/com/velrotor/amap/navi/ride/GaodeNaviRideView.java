/*
 * Hosts an AMapNaviView inside a uni-app component view and relays the view's listener events to
 * JavaScript. On construction it switches the shared AMapNavi to travel view, creates the
 * navigation view with the settings menu enabled, and hands its map to GaodeNaviRideManager; on
 * activity destroy it releases the view and clears that map. Each listener event becomes a {type,
 * data} JSON object sent both as an "onNaviViewListener" component event and to a keep-alive
 * JavaScript callback. Other methods change the SDK's built-in panels by their child positions
 * inside the navigation view.
 */
package com.velrotor.amap.navi.ride;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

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

public class GaodeNaviRideView extends GaodeBaseView implements AMapNaviViewListener {


    /**
     * Set to null in onActivityDestroyed, which is why each lifecycle forwarder checks it first.
     */
    private AMapNaviView mapNaviView = null;
    /**
     * Invoked with invokeAndKeepAlive, so one JavaScript callback receives every event, not just
     * the first.
     */
    private UniJSCallback mEventCallback = null;
    /// 隐藏导航返回前保存的原宽度（7：退出按钮,10:右按钮，各存各的）
    private int[] mNaviBackWidth = new int[]{ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT};
    /**
     * Component events are fired only after setComponent has been called; before that, only the
     * callback channel receives them.
     */
    private GaodeNaviRideComponent mComponent = null;
    public GaodeNaviRideView(Context context) {
        this(context, null);
    }

    public GaodeNaviRideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GaodeNaviRideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Travel view is enabled on the shared navigation object before the view exists, if the
        // manager already has one.
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(context);
        if(aMapNavi != null) {
            aMapNavi.setIsNaviTravelView(true);
        }
        AMapNaviViewOptions aMapNaviViewOptions = new AMapNaviViewOptions();
        aMapNaviViewOptions.setSettingMenuEnabled(true);
        mapNaviView = new AMapNaviView(context, aMapNaviViewOptions);
        addView(mapNaviView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The view is created with the state saved by the base view, before the listener is
        // attached.
        mapNaviView.onCreate(getSavedInstanceState());
        mapNaviView.setAMapNaviViewListener(this);
        // Publishes the view's map to the ride manager; onActivityDestroyed sets it back to null.
        GaodeNaviRideManager.getInstance().setAMap(mapNaviView.getMap());
    }

    public void setComponent(GaodeNaviRideComponent component) {
        mComponent = component;
    }



    public AMapNaviView getMapNaviView() {
        return mapNaviView;
    }

    public void setAMapNaviViewListener(UniJSCallback callback) {
        mEventCallback = callback;
    }

    /**
     * Expects the first child to be a ViewGroup with more than 11 children; otherwise nothing
     * changes. Positions 7 and 10 are hidden by setting their first child's width to 0, and their
     * earlier widths are kept in mNaviBackWidth slots 0 and 1; position 11 (loop index 2) only
     * toggles visibility, so the two-slot array is never read at index 2.
     */
    public void setNaviBackEnabled(boolean enabled) {
        if (this.mapNaviView.getChildCount() > 0) {
            ViewGroup parentRelative = (ViewGroup) this.mapNaviView.getChildAt(0);
            if (parentRelative.getChildCount() > 11) {
                /// 7：退出按钮,10:右按钮,11:压条
                int[] indexs = new int[]{7, 10, 11};
                for (int i = 0; i < indexs.length; i++) {
                    int index = indexs[i];
                    ViewGroup viewGroup = (ViewGroup) parentRelative.getChildAt(index);
                    // Empty containers are skipped, and only their first child is adjusted.
                    if (viewGroup.getChildCount() > 0) {
                        View view = viewGroup.getChildAt(0);
                        if (index == 11) {
                            // INVISIBLE hides the bar but still reserves its layout space.
                            view.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                        } else {
                            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                            if (enabled) {
                                layoutParams.width = mNaviBackWidth[i];
                            } else {
                                // Example: the first disable saves WRAP_CONTENT and sets the width
                                // to 0; a second disable sees 0 and keeps WRAP_CONTENT, so a later
                                // enable restores it.
                                if (layoutParams.width != 0) { // 已隐藏时不覆盖原宽度
                                    mNaviBackWidth[i] = layoutParams.width;
                                }
                                layoutParams.width = 0;
                            }
                            view.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        }
    }

    // 设置控制导航面板显示隐藏
    public void setBottomBarVisible(boolean visible) {
        // Unlike setNaviBackEnabled, this sizes the containers at positions 7, 10 and 11
        // themselves. Showing always sets MATCH_PARENT rather than any width saved in
        // mNaviBackWidth.
        if (this.mapNaviView.getChildCount() > 0) {
            ViewGroup parentRelative = (ViewGroup) this.mapNaviView.getChildAt(0);
            if (parentRelative.getChildCount() > 11) {
                /// 7：退出按钮,10:右按钮,11:压条
                int[] indexs = new int[]{7, 10, 11};
                for (int i = 0; i < indexs.length; i++) {
                    int index = indexs[i];
                    View view = parentRelative.getChildAt(index);
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.width = visible ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
                    view.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Sets the top margin of the panels at positions 1 and 2 to height converted by dp2px; panels
     * without RelativeLayout params are left unchanged, and fewer than three children means no
     * change.
     */
    public void setNaviInfoAboveHeight(float height) {
        if (this.mapNaviView.getChildCount() > 0) {
            ViewGroup parentRelative = (ViewGroup) this.mapNaviView.getChildAt(0);
            if (parentRelative.getChildCount() > 2) {
                /// 1：正后方面版,2:正前方面板 距离mapNaviView的顶部距离
                int[] indexs = new int[]{1, 2};
                for (int i = 0; i < indexs.length; i++) {
                    int index = indexs[i];
                    View view = parentRelative.getChildAt(index);
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams fParam = ((RelativeLayout.LayoutParams) layoutParams);
                        fParam.topMargin = dp2px(height);
                        view.setLayoutParams(fParam);
                    }
                }
            }
        }
    }

    /**
     * Example: onLockMap(true) builds {"type":"onLockMap","data":true}; null data leaves out the
     * "data" key. The same object goes to both channels.
     */
    private void onKeepAliveCallback(String name, Object data) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("type", name);
        if (data != null) {
            jsonObj.put("data", data);
        }
        if(mComponent != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("detail", jsonObj);
            mComponent.fireEvent("onNaviViewListener", map);
        }
        if (mEventCallback != null) {
            mEventCallback.invokeAndKeepAlive(jsonObj);
        }
    }


    /**
     * Forwards the activity lifecycle to the navigation view, as the SDK view requires; after
     * destroy these calls do nothing.
     */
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
            this.mapNaviView.onDestroy();
            // Cleared so later lifecycle forwarders skip the destroyed view.
            this.mapNaviView = null;
        }
        // Runs even if the view was already null, so the ride manager never keeps a map from a
        // destroyed view.
        GaodeNaviRideManager.getInstance().setAMap(null);
    }
    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
        super.onActivitySaveInstanceState(outState);
        if (this.mapNaviView != null) {
            this.mapNaviView.onSaveInstanceState(outState);
        }
    }

    /**
     * Each listener method below only relays its event name and argument, if any, through
     * onKeepAliveCallback.
     */
    @Override
    public void onMapTypeChanged(int type) {
        onKeepAliveCallback("onMapTypeChanged", type);

    }

    /**
     * Relays the click with no data before returning true to the SDK.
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
    public void onNaviMapMode(int naviMode) {
        onKeepAliveCallback("onNaviMapMode", naviMode);
    }

    @Override
    public void onNaviSetting() {
        onKeepAliveCallback("onNaviSetting", null);
    }

    @Override
    public void onNaviTurnClick() {
        onKeepAliveCallback("onNaviTurnClick", null);
    }

    @Override
    public void onNaviViewLoaded() {
        onKeepAliveCallback("onNaviViewLoaded", null);
    }

    @Override
    public void onNaviViewShowMode(int showMode) {
        onKeepAliveCallback("onNaviViewShowMode", showMode);

    }

    @Override
    public void onNextRoadClick() {
        onKeepAliveCallback("onNextRoadClick", null);

    }

    @Override
    public void onScanViewButtonClick() {
        onKeepAliveCallback("onScanViewButtonClick", null);
    }

    @Override
    public void onLockMap(boolean locked) {
        onKeepAliveCallback("onLockMap", locked);
    }
}
