/*
 * Turns the page's JSON into the SDK's AmapNaviParams for the one-click navigation page. Start,
 * end and way points come either from POI objects or from bare coordinates, and each is converted
 * through GaodeNaviConverter.convertToLatLng. Navigation type and page type are picked as enum
 * indexes. Each optional setting is applied only when its key is present, so an absent key leaves
 * the value the params object already holds.
 */
package com.velrotor.amap.navi.onenavi;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviTheme;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.AmapPageType;
import com.amap.api.navi.model.AMapCarInfo;
import com.velrotor.amap.navi.GaodeNaviConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * 一键导航（AmapNaviPage）参数转换类
 */
public class GaodeOneNaviConverter {

    /**
     * Uses GaodeNaviConverter.dp2px, so both converters compute pixels the same way.
     */
    public static int dp2px(Context context, float value) {
        return GaodeNaviConverter.dp2px(context, value);
    }

    /**
     * 转换为AmapNaviParams
     * 起终点、途经点：fromPoi/toPoi/wayPointPois（{name, coordinate:{latitude, longitude}, poiId}）
     * 或 start/end/wayPoints（{latitude, longitude}）
     */
    public static AmapNaviParams convertToAmapNaviParams(Context context, JSONObject json) {
        if (json == null) {
            // With no JSON, the params come from a single null argument, and none of the settings
            // below are applied.
            return new AmapNaviParams(null);
        }
        // When both forms are given, the POI form wins. When neither is given, convertPointToPoi
        // receives null and the start is null; the end follows the same rule.
        Poi start = json.containsKey("fromPoi") ? convertToPoi(json.getJSONObject("fromPoi")) : convertPointToPoi(json.getJSONObject("start"));
        Poi end = json.containsKey("toPoi") ? convertToPoi(json.getJSONObject("toPoi")) : convertPointToPoi(json.getJSONObject("end"));
        List<Poi> ways = new ArrayList<>();
        // wayPointPois takes precedence over wayPoints. With neither key, the list stays empty
        // rather than null.
        if (json.containsKey("wayPointPois")) {
            JSONArray array = json.getJSONArray("wayPointPois");
            for (int i = 0; i < array.size(); i++) {
                // A null element gives a null entry in the list, since convertToPoi returns null
                // for it.
                ways.add(convertToPoi(array.getJSONObject(i)));
            }
        } else if (json.containsKey("wayPoints")) {
            JSONArray array = json.getJSONArray("wayPoints");
            for (int i = 0; i < array.size(); i++) {
                ways.add(convertPointToPoi(array.getJSONObject(i)));
            }
        }
        // The number indexes the enum in declaration order: naviType 1 gives values()[1]. A
        // missing key reads as 0, the first constant. An index past the end throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        AmapNaviType naviType = AmapNaviType.values()[json.getIntValue("naviType")]; // 0驾车 1步行 2骑行 3摩托车
        AmapPageType pageType = AmapPageType.values()[json.getIntValue("pageType")]; // 0路线规划页 1导航页
        AmapNaviParams params = new AmapNaviParams(start, ways, end, naviType, pageType);

        if (json.containsKey("theme")) {
            // The theme index follows the same rule, but only when the key is present.
            params.setTheme(AmapNaviTheme.values()[json.getIntValue("theme")]); // 0蓝 1白 2黑
        }
        if (json.containsKey("naviMode")) {
            params.setNaviMode(json.getIntValue("naviMode"));
        }
        if (json.containsKey("routeStrategy")) {
            params.setRouteStrategy(json.getIntValue("routeStrategy"));
        }
        if (json.containsKey("carInfo")) {
            // fastjson fills AMapCarInfo by matching the JSON keys to its property names.
            params.setCarInfo(JSON.toJavaObject(json.getJSONObject("carInfo"), AMapCarInfo.class));
        }
        if (json.containsKey("needCalculateRouteWhenPresent")) {
            // The key check matters, because getBooleanValue would read a missing key as false and
            // overwrite the existing value.
            params.setNeedCalculateRouteWhenPresent(json.getBooleanValue("needCalculateRouteWhenPresent"));
        }
        if (json.containsKey("needDestroyDriveManagerInstanceWhenNaviExit")) {
            params.setNeedDestroyDriveManagerInstanceWhenNaviExit(json.getBooleanValue("needDestroyDriveManagerInstanceWhenNaviExit"));
        }
        if (json.containsKey("showExitNaviDialog")) {
            params.setShowExitNaviDialog(json.getBooleanValue("showExitNaviDialog"));
        }
        if (json.containsKey("useInnerVoice")) {
            params.setUseInnerVoice(json.getBooleanValue("useInnerVoice"));
        }
        if (json.containsKey("showCrossImage")) {
            params.setShowCrossImage(json.getBooleanValue("showCrossImage"));
        }
        if (json.containsKey("showRouteStrategyPreferenceView")) {
            params.setShowRouteStrategyPreferenceView(json.getBooleanValue("showRouteStrategyPreferenceView"));
        }
        if (json.containsKey("trafficEnabled")) {
            params.setTrafficEnabled(json.getBooleanValue("trafficEnabled"));
        }
        if (json.containsKey("multipleRouteNaviMode")) {
            params.setMultipleRouteNaviMode(json.getBooleanValue("multipleRouteNaviMode"));
        }
        if (json.containsKey("truckMultipleRouteNaviMode")) {
            params.setTruckMultipleRouteNaviMode(json.getBooleanValue("truckMultipleRouteNaviMode"));
        }
        if (json.containsKey("secondActionVisible")) {
            params.setSecondActionVisible(json.getBooleanValue("secondActionVisible"));
        }
        if (json.containsKey("showVoiceSettings")) {
            // The JSON key is spelled showVoiceSettings while the setter is setShowVoiceSetings;
            // page scripts must use the JSON spelling.
            params.setShowVoiceSetings(json.getBooleanValue("showVoiceSettings"));
        }
        if (json.containsKey("drawBackUpOverlay")) {
            params.setDrawBackUpOverlay(json.getBooleanValue("drawBackUpOverlay"));
        }
        if (json.containsKey("restrictAreaInfoStatus")) {
            params.setRestrictAreaInfoStatus(json.getBooleanValue("restrictAreaInfoStatus"));
        }
        if (json.containsKey("dayAndNightMode")) {
            // These last setters also take the context that was passed in.
            params.setDayAndNightMode(context, json.getIntValue("dayAndNightMode"));
        }
        if (json.containsKey("broadcastMode")) {
            params.setBroadcastMode(context, json.getIntValue("broadcastMode"));
        }
        if (json.containsKey("carDirectionMode")) {
            params.setCarDirectionMode(context, json.getIntValue("carDirectionMode"));
        }
        if (json.containsKey("scaleAutoChangeEnable")) {
            params.setScaleAutoChangeEnable(context, json.getBooleanValue("scaleAutoChangeEnable"));
        }
        if (json.containsKey("showEagleMap")) {
            // This call is named without "set" but is applied the same way when its key is
            // present.
            params.showEagleMap(context, json.getBooleanValue("showEagleMap"));
        }
        return params;
    }

    private static Poi convertToPoi(JSONObject poi) {
        if (poi != null) {
            // name and poiId may be absent and then pass as null; the coordinate object goes to
            // convertToLatLng as it is.
            return new Poi(poi.getString("name"), GaodeNaviConverter.convertToLatLng(poi.getJSONObject("coordinate")), poi.getString("poiId"));
        }
        return null;
    }

    private static Poi convertPointToPoi(JSONObject point) {
        if (point != null) {
            // Here the whole object is the coordinate, and the POI has no name and no id.
            return new Poi(null, GaodeNaviConverter.convertToLatLng(point), null);
        }
        return null;
    }
}
