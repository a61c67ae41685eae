/*
 * Exposes a Gaode navigation view to uni-app JavaScript. The framework builds a full-size
 * GaodeNaviView as the host, and each JS-callable method forwards either to that host or to the
 * AMapNaviView it returns. The navi view is added and removed through createNaviView,
 * removeNaviView or setNaviBackEnabled. Only setCustomMapStyle checks for a null navi view; the
 * other forwarding methods call it directly.
 */
package com.velrotor.amap.navi;

import android.content.Context;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class GaodeNaviComponent extends UniComponent<GaodeNaviView> {

	public GaodeNaviComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
		super(instance, parent, basicComponentData);
	}

	@Override
	public GaodeNaviView initComponentHostView(Context context) {
		GaodeNaviView naviView = new GaodeNaviView(context);
		// The host keeps a reference back to this component.
		naviView.setComponent(this);
		// MATCH_PARENT in both directions makes the view fill whatever container the page gives
		// the component.
		naviView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
		));
		return naviView;
	}

	@Override
	public void createViewImpl() {
		super.createViewImpl();
		// Fired after super.createViewImpl, so JS listeners hear the event only once the host view
		// exists.
		fireEvent("onViewCreated");
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		// Activity destruction and component destruction both call onActivityDestroyed, so it can
		// run twice for one view.
		getHostView().onActivityDestroyed();
	}

	@Override
	public void destroy() {
		super.destroy();
		getHostView().onActivityDestroyed();
	}

	@UniJSMethod
	public void createNaviView() {
		getHostView().createNaviView();
	}

	@UniJSMethod
	public void removeNaviView() {
		getHostView().removeNaviView();
	}

	@UniJSMethod
	public void setAMapNaviViewListener(UniJSCallback listener) {
		getHostView().setAMapNaviViewListener(listener);
	}

	@UniJSMethod
	public void displayOverview() {
		getHostView().getMapNaviView().displayOverview();
	}

	@UniJSMethod
	public void recoverLockMode() {
		getHostView().getMapNaviView().recoverLockMode();
	}

	@UniJSMethod
	public void setCarOverlayVisible(boolean overlayVisible) {
		getHostView().getMapNaviView().setCarOverlayVisible(overlayVisible);
	}

	@UniJSMethod
	public void setNaviMode(int mode) {
		getHostView().getMapNaviView().setNaviMode(mode);
	}

	@UniJSMethod
	public void setRouteMarkerVisible(boolean startMarkerVisable, boolean endMarkerVisable, boolean viaMarkerVisable) {
		getHostView().getMapNaviView().setRouteMarkerVisible(startMarkerVisable, endMarkerVisable, viaMarkerVisable);
	}

	@UniJSMethod
	public void setShowMode(int showMode) {
		getHostView().getMapNaviView().setShowMode(showMode);
	}

	@UniJSMethod
	public void setShowTrafficLightView(boolean visiable) {
		getHostView().getMapNaviView().setShowTrafficLightView(visiable);
	}

	@UniJSMethod
	public void setTrafficLightsVisible(boolean visiable) {
		getHostView().getMapNaviView().setTrafficLightsVisible(visiable);
	}

	@UniJSMethod
	public void setViewOptions(JSONObject options) {
		// Null options return early and leave the current view options unchanged.
		if (options == null) return;
		// Passing the current options to the converter lets JSON keys be applied on top of
		// existing settings instead of starting from defaults.
		AMapNaviViewOptions origin = getHostView().getMapNaviView().getViewOptions();
		AMapNaviViewOptions viewOptions = GaodeNaviConverter.convertToAMapNaviViewOptions(
				getContext(), origin, options);
		// Every options update also turns on multiple-route navigation mode, provided the manager
		// returns an AMapNavi instance.
		AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(mUniSDKInstance.getContext());
		if (aMapNavi != null) {
			aMapNavi.setMultipleRouteNaviMode(true);
		}
		getHostView().getMapNaviView().setViewOptions(viewOptions);
	}

	@UniJSMethod
	public void zoomIn() {
		getHostView().getMapNaviView().zoomIn();
	}

	@UniJSMethod
	public void zoomOut() {
		getHostView().getMapNaviView().zoomOut();
	}

	@UniJSMethod
	public void setCustomMapStyle(JSONObject options) {
		AMapNaviView mapNaviView = getHostView().getMapNaviView();
		// Does nothing when either the navi view or the options are null.
		if (mapNaviView != null && options != null) {
			AMap aMap = mapNaviView.getMap();
			if (aMap != null) {
				// fastjson fills CustomMapStyleOptions properties from JSON keys of matching
				// names.
				CustomMapStyleOptions styleOptions = JSON.toJavaObject(options, CustomMapStyleOptions.class);
				aMap.setCustomMapStyle(styleOptions);
			}
		}
	}

	@UniJSMethod
	public void setNaviBackEnabled(boolean enabled) {
		// true creates the navi view and false removes it, the same as calling createNaviView or
		// removeNaviView directly.
		if (enabled) {
			getHostView().createNaviView();
		} else {
			getHostView().removeNaviView();
		}
	}
}
