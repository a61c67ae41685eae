/*
 * Exposes two map geometry calculations to the uni-app JavaScript side. Each method turns two JSON
 * points holding latitude and longitude into LatLng values and passes them to AMapUtils. Both run
 * off the UI thread.
 */
package com.velrotor.amap.map.utils;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 距离计算 {@link com.amap.api.maps.AMapUtils}
 */
public class AMapUtilsModule extends UniModule {

	@UniJSMethod(uiThread = false)
	public float calculateLineDistance(JSONObject startJson, JSONObject endJson) {
		LatLng startLatLng = convertToLatLng(startJson);
		LatLng endLatLng = convertToLatLng(endJson);
		return AMapUtils.calculateLineDistance(startLatLng, endLatLng);
	}

	@UniJSMethod(uiThread = false)
	public float calculateArea(JSONObject leftTopJson, JSONObject rightBottomJson) {
		LatLng leftTopLatLng = convertToLatLng(leftTopJson);
		LatLng rightBottomLatLng = convertToLatLng(rightBottomJson);
		return AMapUtils.calculateArea(leftTopLatLng, rightBottomLatLng);
	}

	/**
	 * A null object or missing keys yield 0.0, so a missing point becomes (0, 0) and the result is
	 * computed against it instead of failing.
	 */
	private LatLng convertToLatLng(JSONObject json) {
		double latitude = 0.0, longitude = 0.0;
		if (json != null) {
			latitude = json.getDoubleValue("latitude");
			longitude = json.getDoubleValue("longitude");
		}
		return new LatLng(latitude, longitude);
	}
}
