/*
 * Exposes a walking-navigation map view to uni-app JavaScript as a component. The host view is
 * built full size in initComponentHostView, and every JS method afterwards reaches the
 * AMapNaviView through getHostView().getMapNaviView(). These methods therefore rely on the host
 * view already existing. Setters pass their arguments straight to that view, while getters read
 * one value and hand it to the JS callback a single time. Teardown from either the activity or the
 * component notifies the host view.
 */
package com.velrotor.amap.navi.walk;

import android.content.Context;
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

public class GaodeNaviWalkComponent extends UniComponent<GaodeNaviWalkView> {
    public GaodeNaviWalkComponent(UniSDKInstance instance,AbsVContainer parent,AbsComponentData basicComponentData){
        super(instance,parent,basicComponentData);
    }

    @Override
    public GaodeNaviWalkView initComponentHostView(Context context) {
        GaodeNaviWalkView mapView = new GaodeNaviWalkView(context);
        // The view gets a reference back to this component before it is handed to the framework as
        // the host.
        mapView.setComponent(this);
        // MATCH_PARENT in both directions makes the navigation map fill whatever container the
        // framework places the component in.
        mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return mapView;
    }

    @Override
    public void createViewImpl() {
        super.createViewImpl();
        // Fired only after super has created the view, so JS code reacting to onViewCreated can
        // already call the methods below.
        fireEvent("onViewCreated");
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The activity-teardown path notifies the view here.
        getHostView().onActivityDestroyed();
    }

    @Override
    public void destroy() {
        super.destroy();
        // The component-destruction path notifies the view as well, so onActivityDestroyed runs
        // twice when both teardown paths occur.
        getHostView().onActivityDestroyed();
    }

    @UniJSMethod
    public void setAMapNaviViewListener(UniJSCallback listener){
        getHostView().setAMapNaviViewListener(listener);
    }

    @UniJSMethod
    public void setNaviMode(int naviMode){
        getHostView().getMapNaviView().setNaviMode(naviMode);
    }

    @UniJSMethod
    public void setShowMode(int showMode){
        getHostView().getMapNaviView().setShowMode(showMode);
    }

    @UniJSMethod
    public void setViewOptions(JSONObject options){
        if(options != null){
            AMapNaviViewOptions viewOptions = getHostView().getMapNaviView().getViewOptions();
            // The converter receives the view's current options together with the JSON, and
            // whatever it returns replaces the view's options. A null options object leaves the
            // view untouched.
            AMapNaviViewOptions aViewOptions = GaodeNaviConverter.convertToAMapNaviViewOptions(getContext(),viewOptions,options);
            getHostView().getMapNaviView().setViewOptions(aViewOptions);
        }
    }

    @UniJSMethod
    public void getAnchorX(UniJSCallback callback){
        // The value is read before the null check, so a missing callback still queries the view
        // but discards the result. Each getter below follows this pattern and invokes its callback
        // once.
        Double anchorX = getHostView().getMapNaviView().getAnchorX();
        if(callback != null){
            callback.invoke(anchorX);
        }
    }

    @UniJSMethod
    public void getAnchorY(UniJSCallback callback){
        Double anchorY = getHostView().getMapNaviView().getAnchorY();
        if(callback != null){
            callback.invoke(anchorY);
        }
    }

    @UniJSMethod
    public void getNaviMode(UniJSCallback callback){
        Integer naviMode = getHostView().getMapNaviView().getNaviMode();
        if(callback != null){
            callback.invoke(naviMode);
        }
    }

    @UniJSMethod
    public void isOrientationLandscape(UniJSCallback callback){
        Boolean isOrientationLandscape = getHostView().getMapNaviView().isOrientationLandscape();
        if(callback != null){
            callback.invoke(isOrientationLandscape);
        }
    }

    @UniJSMethod
    public void isRouteOverviewNow(UniJSCallback callback){
        Boolean isRouteOverviewNow = getHostView().getMapNaviView().isRouteOverviewNow();
        if(callback != null){
            callback.invoke(isRouteOverviewNow);
        }
    }

    @UniJSMethod
    public void isShowRoadEnlarge(UniJSCallback callback){
        Boolean isShowRoadEnlarge = getHostView().getMapNaviView().isShowRoadEnlarge();
        if(callback != null){
            callback.invoke(isShowRoadEnlarge);
        }
    }

    @UniJSMethod
    public void setCarOverlayVisible(boolean visible){
        getHostView().getMapNaviView().setCarOverlayVisible(visible);
    }

    @UniJSMethod
    public void setRouteMarkerVisible(boolean visible, boolean startMarkerVisible, boolean endMarkerVisible){
        getHostView().getMapNaviView().setRouteMarkerVisible(visible,startMarkerVisible,endMarkerVisible);
    }

    @UniJSMethod
    public void setTrafficLightsVisible(boolean visible){
        getHostView().getMapNaviView().setTrafficLightsVisible(visible);
    }

    @UniJSMethod
    public void zoomIn(){
        getHostView().getMapNaviView().zoomIn();
    }

    @UniJSMethod
    public void zoomOut(){
        getHostView().getMapNaviView().zoomOut();
    }

    @UniJSMethod
    public void setCustomMapStyle(JSONObject options){
        AMapNaviView mapNaviView = getHostView().getMapNaviView();
        // A null view or a null options object makes the call a no-op.
        if(mapNaviView != null && options != null){
            AMap map = mapNaviView.getMap();
            if(map != null){
                // fastjson maps the JSON keys onto CustomMapStyleOptions properties by name before
                // the style is applied. A null map skips this step.
                map.setCustomMapStyle(JSON.toJavaObject(options,CustomMapStyleOptions.class));
            }
        }
    }
}
