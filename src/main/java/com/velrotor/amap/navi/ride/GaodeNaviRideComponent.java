/*
 * Exposes a ride-navigation map view to uni-app JavaScript as a component. The framework builds
 * the host view through initComponentHostView, which links the view back to this component. Most
 * @UniJSMethod methods then forward to the AMapNaviView returned by
 * getHostView().getMapNaviView(). Setters act on that view directly, and getters read a value and
 * pass it once to the JS callback. Every method goes through getHostView(), so JS calls depend on
 * the host view having been created.
 */
package com.velrotor.amap.navi.ride;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.velrotor.amap.navi.GaodeNaviConverter;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * 高德导航-骑行导航
 */
public class GaodeNaviRideComponent extends UniComponent<GaodeNaviRideView> {

    public GaodeNaviRideComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public GaodeNaviRideView initComponentHostView(Context context) {
        // The back-reference set by setComponent lets the view reach this component, and the
        // MATCH_PARENT layout params make the view fill its parent in both directions.
        GaodeNaviRideView view = new GaodeNaviRideView(context);
        view.setComponent(this);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void createViewImpl() {
        super.createViewImpl();
        // The page gets onViewCreated only after the superclass has finished creating the view, so
        // a JS handler for this event runs once the host view exists.
        fireEvent("onViewCreated");
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Both this activity-teardown hook and destroy() forward to the host view's
        // onActivityDestroyed, so the view's teardown runs on whichever path fires, and possibly
        // on both.
        getHostView().onActivityDestroyed();
    }

    @Override
    public void destroy() {
        super.destroy();
        getHostView().onActivityDestroyed();
    }


    @UniJSMethod()
    public void setAMapNaviViewListener(UniJSCallback callback) {
        // Registration is left entirely to the host view, and this component keeps no copy of the
        // callback.
        getHostView().setAMapNaviViewListener(callback);
    }

    /**
     * 设置AmapNaviView的导航模式。
     * @param mode 要设置的导航模式
     */
    @UniJSMethod()
    public void setNaviMode(int mode){
        getHostView().getMapNaviView().setNaviMode(mode);
    }

    /**
     * 设置导航界面显示模式
     * @param mode 要设置的显示模式
     */
    @UniJSMethod()
    public void setShowMode(int mode){
        getHostView().getMapNaviView().setShowMode(mode);
    }

    /**
     * 修改导航界面的配置
     *
     * @param options 界面的参数配置
     */
    @UniJSMethod()
    public void setViewOptions(JSONObject options){
        if (null != options){
            // Starts from the view's current options and passes them with the JSON to the
            // converter, and the result is written back to the view; with null options nothing
            // changes.
            AMapNaviViewOptions finalViewOptions = getHostView().getMapNaviView().getViewOptions();
            AMapNaviViewOptions amapNaviViewOptions = GaodeNaviConverter.convertToAMapNaviViewOptions(getContext(), finalViewOptions, options);
            getHostView().getMapNaviView().setViewOptions(amapNaviViewOptions);
        }
    }

    /**
     * 获取AmapNaviView导航界面中地图显示的锚点X值
     */
    @UniJSMethod()
    public void getAnchorX(UniJSCallback callback){
        // The value is read even when no callback is given and is then dropped; with a callback it
        // is sent once as a boxed Double through invoke, not kept alive.
        Double anchorX = getHostView().getMapNaviView().getAnchorX();
        if (callback != null) {
            callback.invoke(anchorX);
        }
    }

    /**
     * 获取AmapNaviView导航界面中地图显示的锚点Y值
     */
    @UniJSMethod()
    public void getAnchorY(UniJSCallback callback){
        Double anchorY = getHostView().getMapNaviView().getAnchorY();
        if (callback != null) {
            callback.invoke(anchorY);
        }
    }

    /**
     * 获取设置的导航模式
     */
    @UniJSMethod()
    public void getNaviMode(UniJSCallback callback){
        Integer naviMode = getHostView().getMapNaviView().getNaviMode();
        if (callback != null) {
            callback.invoke(naviMode);
        }
    }

    /**
     * 获取当前导航界面是否为横屏
     */
    @UniJSMethod()
    public void isOrientationLandscape(UniJSCallback callback){
        Boolean isOrientationLandscape = getHostView().getMapNaviView().isOrientationLandscape();
        if (callback != null) {
            callback.invoke(isOrientationLandscape);
        }
    }

    /**
     * 获取当前是否为全览状态
     */
    @UniJSMethod()
    public void isRouteOverviewNow(UniJSCallback callback){
        Boolean isRouteOverviewNow = getHostView().getMapNaviView().isRouteOverviewNow();
        if (callback != null) {
            callback.invoke(isRouteOverviewNow);
        }
    }

    /**
     * 获取当前是否为路口放大图状态
     */
    @UniJSMethod()
    public void isShowRoadEnlarge(UniJSCallback callback){
        Boolean isShowRoadEnlarge = getHostView().getMapNaviView().isShowRoadEnlarge();
        if (callback != null) {
            callback.invoke(isShowRoadEnlarge);
        }
    }

    /**
     * 设置导航时的车标是否显示
     * @param visible 车标是否显示
     */
    @UniJSMethod()
    public void setCarOverlayVisible(boolean visible){
        getHostView().getMapNaviView().setCarOverlayVisible(visible);
    }

    /**
     * 设置导航路线上的标记是否可见
     */
    @UniJSMethod()
    public void setRouteMarkerVisible(boolean isEndMarkerVisible,boolean isStartMarkerVisible,boolean isZoomButtoVisible){
        // Arguments are forwarded in the order they arrive: end marker, start marker, then
        // isZoomButtoVisible.
        getHostView().getMapNaviView().setRouteMarkerVisible(isEndMarkerVisible, isStartMarkerVisible, isZoomButtoVisible);
    }

    /**
     * 设置是否显示红绿灯
     * @param visible true・显示，false・不显示
     */
    @UniJSMethod()
    public void setTrafficLightsVisible(boolean visible){
        getHostView().getMapNaviView().setTrafficLightsVisible(visible);
    }

    /**
     * 地图放大
     */
    @UniJSMethod()
    public void zoomIn(){
        getHostView().getMapNaviView().zoomIn();
    }

    /**
     * 地图缩小
     */
    @UniJSMethod()
    public void zoomOut(){
        getHostView().getMapNaviView().zoomOut();
    }

    /**
     * 设置自定义地图样式。
     * @param options 地图设置
     */
    @UniJSMethod()
    public void setCustomMapStyle(JSONObject options){
        // The view, the JSON and the map are checked in turn, and a null at any step makes the
        // call do nothing, with nothing reported back.
        AMapNaviView mapNaviView = getHostView().getMapNaviView();
        if (mapNaviView != null) {
            if (null != options) {
                AMap map = mapNaviView.getMap();
                if (map != null) {
                    // fastjson binds JSON keys to CustomMapStyleOptions properties by name, so
                    // keys that match no property are ignored.
                    map.setCustomMapStyle(JSON.toJavaObject(options, CustomMapStyleOptions.class));
                }
            }
        }
    }
}
