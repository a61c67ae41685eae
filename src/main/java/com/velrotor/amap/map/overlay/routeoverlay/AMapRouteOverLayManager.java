/*
 * Draws each route path held by the navigation instance as a map overlay, keeps the overlays keyed
 * by route id, and restyles, updates or removes them on request. addAllRouteOverlays clears the
 * previous overlays before building new ones from the navigation instance's path map, so the array
 * holds only the latest set. selectRouteOverlay then swaps textures and z-index so the chosen id
 * is drawn with the selected textures above the rest. Options arrive as JSON, and only the keys
 * that are present are applied.
 */
package com.velrotor.amap.map.overlay.routeoverlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.R;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.RouteOverlayOptions;
import com.amap.api.navi.view.RouteOverLay;

import java.util.HashMap;

public class AMapRouteOverLayManager {

	/**
	 * Keyed by the route id from the navigation path map; update, select and remove all look
	 * overlays up by that key.
	 */
	private SparseArray<AMapRouteOverLay> mRouteOverlays;

	public AMapRouteOverLayManager() {
		mRouteOverlays = new SparseArray<>();
	}

	public void addAllRouteOverlays(AMap aMap, JSONObject optionsJson, Context context) {
		// Clearing first keeps repeated calls from leaving the previous set drawn on the map.
		removeAllRouteOverlays();
		try {
			AMapNavi aMapNavi = AMapNavi.getInstance(context);
			if (aMapNavi != null) {
				HashMap<Integer, AMapNaviPath> naviPaths = aMapNavi.getNaviPaths();
				for (Integer key : naviPaths.keySet()) {
					AMapNaviPath naviPath = naviPaths.get(key);
					if (naviPath != null) {
						AMapRouteOverLay routeOverLay = new AMapRouteOverLay(aMap, naviPath, context);
						// Only lightsVisible and trafficLine are read here; the other styling keys
						// are handled by updateRouteOverLay.
						if (optionsJson != null) {
							if (optionsJson.containsKey("lightsVisible")) {
								boolean lightsVisible = optionsJson.getBooleanValue("lightsVisible");
								routeOverLay.setLightsVisible(lightsVisible);
							}
							if (optionsJson.containsKey("trafficLine")) {
								boolean trafficLine = optionsJson.getBooleanValue("trafficLine");
								routeOverLay.setTrafficLine(trafficLine);
							}
						}
						routeOverLay.addToMap();
						mRouteOverlays.put(key, routeOverLay);
					}
				}
			}
		} catch (Exception e) {
			// The exception is only printed; overlays added before it stay on the map and in the
			// array.
			e.printStackTrace();
		}
	}

	public void updateRouteOverLay(JSONObject optionsJson) {
		if (optionsJson != null) {
			// getIntValue gives 0 when routeId is absent, so a missing id targets route 0 if one
			// is stored.
			int routeId = optionsJson.getIntValue("routeId");
			AMapRouteOverLay routeOverLay = mRouteOverlays.get(routeId);
			if (routeOverLay != null) {
				if (optionsJson.containsKey("trafficLine")) {
					boolean trafficLine = optionsJson.getBooleanValue("trafficLine");
					routeOverLay.setTrafficLine(trafficLine);
				}
				if (optionsJson.containsKey("arrowOnRoute")) {
					boolean arrowOnRoute = optionsJson.getBooleanValue("arrowOnRoute");
					routeOverLay.setArrowOnRoute(arrowOnRoute);
				}
				if (optionsJson.containsKey("passRouteVisible")) {
					boolean passRouteVisible = optionsJson.getBooleanValue("passRouteVisible");
					routeOverLay.setPassRouteVisible(passRouteVisible);
				}
				if (optionsJson.containsKey("transparency")) {
					float transparency = optionsJson.getFloatValue("transparency");
					routeOverLay.setTransparency(transparency);
				}
				if (optionsJson.containsKey("zindex")) {
					int zindex = optionsJson.getIntValue("zindex");
					routeOverLay.setZindex(zindex);
				}
				// Only the presence of the key triggers this; its value is never read, so even
				// false calls it.
				if (optionsJson.containsKey("onArriveDestination")) {
					routeOverLay.onArriveDestination();
				}
			}
		}
	}

	public void selectRouteOverlay(Context context, int routeId) {
		try {
			AMapNavi aMapNavi = AMapNavi.getInstance(context);
			if (aMapNavi != null) {
				aMapNavi.selectRouteId(routeId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every overlay is restyled, not just the chosen one, so a previously selected route goes
		// back to the unselected textures.
		for (int i = 0; i < mRouteOverlays.size(); i++) {
			int key = mRouteOverlays.keyAt(i);
			AMapRouteOverLay routeOverLay = mRouteOverlays.get(key);

			// Existing options are reused so earlier settings such as the constructor's line width
			// survive; a new instance is made only when none exists.
			RouteOverlayOptions options = routeOverLay.getRouteOverlayOptions();
			if (options == null) {
				options = new RouteOverlayOptions();
			}
			boolean isSelected = key == routeId;

			int routeGreenResId = isSelected ?
					R.drawable.amap_navi_lbs_custtexture_green :
					R.drawable.amap_navi_lbs_custtexture_green_unselected;
			Bitmap routeGreenBitmap = BitmapFactory.decodeResource(routeOverLay.getResources(),
					routeGreenResId);
			if (routeGreenBitmap != null) {
				options.setSmoothTraffic(routeGreenBitmap);
			}

			int routeBitmapResId = isSelected ? R.drawable.amap_navi_lbs_custtexture :
					R.drawable.amap_navi_lbs_custtexture_no_unselected;
			Bitmap routeBitmap = BitmapFactory.decodeResource(routeOverLay.getResources(),
					routeBitmapResId);
			// One bitmap serves unknown traffic, fairway and normal route alike.
			if (routeBitmap != null) {
				options.setUnknownTraffic(routeBitmap);
				options.setFairWayRes(routeBitmap);
				options.setNormalRoute(routeBitmap);
			}

			int slowResId = isSelected ?
					R.drawable.amap_navi_lbs_custtexture_slow :
					R.drawable.amap_navi_lbs_custtexture_slow_unselected;
			Bitmap slowBitmap = BitmapFactory.decodeResource(routeOverLay.getResources(), slowResId);
			if (slowBitmap != null) {
				options.setSlowTraffic(slowBitmap);
			}

			int jamResId = isSelected ?
					R.drawable.amap_navi_lbs_custtexture_bad :
					R.drawable.amap_navi_lbs_custtexture_bad_unselected;
			Bitmap jamBitmap = BitmapFactory.decodeResource(routeOverLay.getResources(), jamResId);
			if (jamBitmap != null) {
				options.setJamTraffic(jamBitmap);
			}

			int jamVeryResId = isSelected ? R.drawable.amap_navi_lbs_custtexture_grayred :
					R.drawable.amap_navi_lbs_custtexture_serious_unselected;
			Bitmap jamVeryBitmap = BitmapFactory.decodeResource(routeOverLay.getResources(),
					jamVeryResId);
			if (jamVeryBitmap != null) {
				options.setVeryJamTraffic(jamVeryBitmap);
			}
			routeOverLay.setRouteOverlayOptions(options);

			// Selecting route 2 out of {1, 2} gives route 2 z-index 0 and route 1 z-index -1, so
			// the selected line draws on top.
			int zIndex = isSelected ? 0 : -1;
			routeOverLay.setZindex(zIndex);
		}
	}

	public void removeRouteOverLay(int routeId) {
		// An unknown id finds nothing and the call does nothing.
		AMapRouteOverLay routeOverLay = mRouteOverlays.get(routeId);
		if (routeOverLay != null) {
			routeOverLay.removeFromMap();
			routeOverLay.destroy();
			mRouteOverlays.remove(routeId);
		}
	}

	public void removeAllRouteOverlays() {
		// Entries are not removed inside the loop; the single clear afterwards avoids shifting
		// indices while iterating.
		for (int i = 0; i < mRouteOverlays.size(); i++) {
			int key = mRouteOverlays.keyAt(i);
			AMapRouteOverLay routeOverLay = mRouteOverlays.get(key);
			routeOverLay.removeFromMap();
			routeOverLay.destroy();
		}
		mRouteOverlays.clear();
	}

	/**
	 * Hides start and end markers, route endpoints and traffic lights, and sets a 36 dp line with
	 * the default texture for fairway and normal segments.
	 */
	public static class AMapRouteOverLay extends RouteOverLay {

		public AMapRouteOverLay(AMap aMap, AMapNaviPath aMapNaviPath, Context context) {
			super(aMap, aMapNaviPath, context);
			setStartPointBitmap(null);
			setEndPointBitmap(null);
			showStartMarker(false);
			showEndMarker(false);
			showRouteStart(false);
			showRouteEnd(false);
			setLightsVisible(false);
			RouteOverlayOptions options = getRouteOverlayOptions();
			if (options == null) {
				options = new RouteOverlayOptions();
			}
			options.setLineWidth(AMapRouteOverLayManager.dp2px(context, 36));
			Bitmap fairwayBitmap = BitmapFactory.decodeResource(mResources,
					R.drawable.amap_navi_lbs_custtexture);
			if (fairwayBitmap != null) {
				options.setFairWayRes(fairwayBitmap);
				options.setNormalRoute(fairwayBitmap);
			}
			setRouteOverlayOptions(options);
		}

		/**
		 * Exposes the inherited mResources so the manager decodes selection textures with the
		 * overlay's own resources.
		 */
		public Resources getResources() {
			return mResources;
		}
	}

	/**
	 * applyDimension multiplies by screen density and the cast truncates: 36 dp at density 2.625
	 * gives 94.5, returned as 94.
	 */
	public static int dp2px(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
}
