/*
 * Translates between the loosely typed fastjson maps a caller sends and the AMap navigation SDK
 * and Android types, in both directions. Inbound, JSON objects become coordinates, POIs, a
 * Location, a travel strategy, and the navigation view and route overlay options. Outbound, SDK
 * callback models such as NaviInfo, traffic facilities, congestion data, service areas and cross
 * images are flattened into JSONObject or JSONArray. Every method is static and shares no state.
 * List and array converters loop over the single-item converters. The view options converter hands
 * its nested route overlay block to the overlay converter, and both use dp2px and ConvertUtil for
 * every image.
 */
package com.velrotor.amap.navi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.util.TypedValue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.enums.MapStyle;
import com.amap.api.navi.enums.TravelStrategy;
import com.amap.api.navi.model.AMapCongestionLink;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPoi;
import com.amap.api.navi.model.RouteOverlayOptions;
import com.velrotor.amap.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 转换类
 */
public class GaodeNaviConverter {

    /**
     * Converts a dp value to whole pixels using the context's display metrics, so a 24 dp icon on
     * a density 3.0 screen becomes 72 px. The cast truncates toward zero, so 25 dp at density 1.5
     * gives 37.5 and then 37. With no context the dp value is returned as if density were 1, so
     * 10.7 becomes 10. Callers pass 0 when a size key is missing, and 0 stays 0 at any density,
     * which the bitmap branches below read as "do not scale".
     */
    public static int dp2px(Context context, float value) {
        if (context == null) {
            return (int) value;
        }
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Null input gives null rather than a default point. fastjson's getDoubleValue yields 0.0 for
     * a missing or null key, so an object that lacks "latitude" or "longitude" gives a point at 0
     * on that axis instead of failing.
     */
    public static LatLng convertToLatLng(JSONObject latLng) {
        if (latLng != null) {
            return new LatLng(latLng.getDoubleValue("latitude"), latLng.getDoubleValue("longitude"));
        }
        return null;
    }

    /**
     * Always returns a new, non-null list, which is empty for a null or empty array, so callers
     * never need a null check. Order is kept, and each element goes through getString, so
     * non-string elements arrive as their string form and JSON nulls as null entries.
     */
    public static List<String> convertToStrings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null && array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    /**
     * Order and length match the input. A JSON null element becomes a null entry, because
     * convertToNaviLatLng returns null for a null object, so callers may still meet nulls inside a
     * non-empty list.
     */
    public static List<NaviLatLng> convertToNaviLatLngs(JSONArray array) {
        List<NaviLatLng> list = new ArrayList<>();
        if (array != null && array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                list.add(convertToNaviLatLng(array.getJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Builds a NaviPoi from name, nested coordinate and poiId. A missing "coordinate" passes a
     * null LatLng to the constructor, and a missing name or poiId passes null. Returns null only
     * when the whole object is null.
     */
    public static NaviPoi convertToNaviPoi(JSONObject poi) {
        if (poi != null) {
            String name = poi.getString("name");
            LatLng coord = convertToLatLng(poi.getJSONObject("coordinate"));
            String poiId = poi.getString("poiId");
            NaviPoi naviPoi = new NaviPoi(name, coord, poiId);
            // Direction is set only when the key is present, so the SDK's own default survives
            // otherwise. fastjson's getFloatValue would turn a present but null value into 0.
            if (poi.containsKey("direction")) {
                naviPoi.setDirection(poi.getFloatValue("direction"));
            }
            return naviPoi;
        }
        return null;
    }

    /**
     * Same shape as convertToNaviLatLngs: a null or empty array gives an empty list, and null
     * elements become null entries in place.
     */
    public static List<NaviPoi> convertToNaviPois(JSONArray array) {
        List<NaviPoi> list = new ArrayList<>();
        if (array != null && array.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                list.add(convertToNaviPoi(array.getJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Mirrors convertToLatLng but builds the navigation-side NaviLatLng type. Missing keys read as
     * 0.0 and a null object gives null.
     */
    public static NaviLatLng convertToNaviLatLng(JSONObject naviLatLng) {
        if (naviLatLng != null) {
            return new NaviLatLng(naviLatLng.getDoubleValue("latitude"),naviLatLng.getDoubleValue("longitude"));
        }
        return null;
    }

    /**
     * Only the exact code 1001 selects MULTIPLE. Every other value, including 0 and negative
     * numbers, falls back to SINGLE, so an unknown code never throws.
     */
    public static TravelStrategy convertToTravelStrategy(int travelStrategy) {
        if (travelStrategy == 1001) {
            return TravelStrategy.MULTIPLE;
        }
        return TravelStrategy.SINGLE;
    }

    /**
     * Merges the JSON onto an existing options object when one is given and returns that same
     * instance, otherwise onto a fresh one. Each setter runs only when its key is present, so
     * settings the caller leaves out keep their earlier values. A null options map returns
     * viewOptions unchanged. Keys are handled one after another in a fixed order, so later setters
     * act on the object as earlier ones left it.
     */
    public static AMapNaviViewOptions convertToAMapNaviViewOptions(Context context, AMapNaviViewOptions viewOptions, JSONObject options) {
        if (viewOptions == null) {
            viewOptions = new AMapNaviViewOptions();
        }
        if (options != null) {
            if (options.containsKey("afterRouteAutoGray")) {
                boolean afterRouteAutoGray = options.getBooleanValue("afterRouteAutoGray");
                viewOptions.setAfterRouteAutoGray(afterRouteAutoGray);
            }

            if (options.containsKey("autoChangeZoom")) {
                boolean autoChangeZoom = options.getBooleanValue("autoChangeZoom");
                viewOptions.setAutoChangeZoom(autoChangeZoom);
            }

            if (options.containsKey("autoDisplayOverview")) {
                boolean autoDisplayOverview = options.getBooleanValue("autoDisplayOverview");
                viewOptions.setAutoDisplayOverview(autoDisplayOverview);
            }

            if (options.containsKey("autoDrawRoute")) {
                boolean autoDrawRoute = options.getBooleanValue("autoDrawRoute");
                viewOptions.setAutoDrawRoute(autoDrawRoute);
            }

            if (options.containsKey("autoLockCar")) {
                boolean autoLockCar = options.getBooleanValue("autoLockCar");
                viewOptions.setAutoLockCar(autoLockCar);
            }

            if (options.containsKey("autoNaviViewNightMode")) {
                boolean autoNaviViewNightMode = options.getBooleanValue("autoNaviViewNightMode");
                viewOptions.setAutoNaviViewNightMode(autoNaviViewNightMode);
            }

            if (options.containsKey("cameraBubbleShow")) {
                boolean cameraBubbleShow = options.getBooleanValue("cameraBubbleShow");
                viewOptions.setCameraBubbleShow(cameraBubbleShow);
            }

            if (options.containsKey("cameraInfoUpdateEnabled")) {
                boolean cameraInfoUpdateEnabled = options.getBooleanValue("cameraInfoUpdateEnabled");
                viewOptions.setCameraInfoUpdateEnabled(cameraInfoUpdateEnabled);
            }

            // Image pattern used throughout: the string is decoded by ConvertUtil.convertToBitmap,
            // and the companion Width/Height keys are taken as dp. With carBitmapWidth 40 and
            // carBitmapHeight 30 at density 2.0, the bitmap is scaled to 80×60 px. Scaling needs
            // both sizes above zero, so a missing key, or only one of the two, sets the bitmap at
            // its decoded size.
            if (options.containsKey("carBitmap")) {
                Bitmap carBitmap = ConvertUtil.convertToBitmap(options.getString("carBitmap"));
                int width = dp2px(context, options.getIntValue("carBitmapWidth"));
                int height = dp2px(context, options.getIntValue("carBitmapHeight"));
                if (width > 0 && height > 0) {
                    viewOptions.setCarBitmap(ConvertUtil.imageScale(carBitmap, width, height));
                } else {
                    viewOptions.setCarBitmap(carBitmap);
                }
            }

            if (options.containsKey("compassEnabled")) {
                boolean compassEnabled = options.getBooleanValue("compassEnabled");
                viewOptions.setCompassEnabled(compassEnabled);
            }

            // The SDK sets both orientations in one call, so both keys must be present. If only
            // one is supplied, neither is applied. JSON.toJavaObject fills the Rect's fields from
            // matching keys, and any absent field stays 0.
            if (options.containsKey("landscapeCrossLocation") && options.containsKey("verticalCrossLocation")) {
                Rect landscapeCrossLocation = JSON.toJavaObject(options.getJSONObject("landscapeCrossLocation"), Rect.class);
                Rect verticalCrossLocation = JSON.toJavaObject(options.getJSONObject("verticalCrossLocation"), Rect.class);
                viewOptions.setCrossLocation(landscapeCrossLocation, verticalCrossLocation);
            }

            // A separate key from "customStylePath", which is read in the mapStyle branch below.
            // Both can be applied in one call, this one first.
            if (options.containsKey("customMapStylePath")) {
                String customMapStylePath = options.getString("customMapStylePath");
                viewOptions.setCustomMapStylePath(customMapStylePath);
            }

            // Same decode-then-optionally-scale pattern as carBitmap, with sizes taken from the
            // endPointBitmap Width/Height keys.
            if (options.containsKey("endPointBitmap")) {
                Bitmap endPointBitmap = ConvertUtil.convertToBitmap(options.getString("endPointBitmap"));
                int width = dp2px(context, options.getIntValue("endPointBitmapWidth"));
                int height = dp2px(context, options.getIntValue("endPointBitmapHeight"));
                if (width > 0 && height > 0) {
                    viewOptions.setEndPointBitmap(ConvertUtil.imageScale(endPointBitmap, width, height));
                } else {
                    viewOptions.setEndPointBitmap(endPointBitmap);
                }
            }

            // Same pattern again, using the fourCornersBitmap size keys. Without both sizes the
            // image is used unscaled.
            if (options.containsKey("fourCornersBitmap")) {
                Bitmap fourCornersBitmap = ConvertUtil.convertToBitmap(options.getString("fourCornersBitmap"));
                int width = dp2px(context, options.getIntValue("fourCornersBitmapWidth"));
                int height = dp2px(context, options.getIntValue("fourCornersBitmapHeight"));
                if (width > 0 && height > 0) {
                    viewOptions.setFourCornersBitmap(ConvertUtil.imageScale(fourCornersBitmap, width, height));
                } else {
                    viewOptions.setFourCornersBitmap(fourCornersBitmap);
                }
            }

            if (options.containsKey("laneInfoShow")) {
                boolean laneInfoShow = options.getBooleanValue("laneInfoShow");
                viewOptions.setLaneInfoShow(laneInfoShow);
            }

            if (options.containsKey("layoutVisible")) {
                boolean layoutVisible = options.getBooleanValue("layoutVisible");
                viewOptions.setLayoutVisible(layoutVisible);
            }

            if (options.containsKey("leaderLineEnabled")) {
                // This value is read as an int, not a boolean, and passed through without change.
                // A JSON true or false here would go through fastjson's int conversion.
                int leaderLineEnabled = options.getIntValue("leaderLineEnabled");
                viewOptions.setLeaderLineEnabled(leaderLineEnabled);
            }

            if (options.containsKey("lockMapDelayed")) {
                // Read as a long and passed unchanged, so no unit conversion happens here.
                long lockMapDelayed = options.getLongValue("lockMapDelayed");
                viewOptions.setLockMapDelayed(lockMapDelayed);
            }

            if (options.containsKey("mapStyle")) {
                // The integer code is mapped through MapStyle.getEnum. "customStylePath" is passed
                // alongside it and is null when absent.
                MapStyle mapStyle = MapStyle.getEnum(options.getIntValue("mapStyle"));
                viewOptions.setMapStyle(mapStyle, options.getString("customStylePath"));
            }

            if (options.containsKey("modeCrossDisplayShow")) {
                boolean modeCrossDisplayShow = options.getBooleanValue("modeCrossDisplayShow");
                viewOptions.setModeCrossDisplayShow(modeCrossDisplayShow);
            }

            // Decode-and-scale pattern for the monitor camera image, using the monitorCameraBitmap
            // Width/Height keys.
            if (options.containsKey("monitorCameraBitmap")) {
                Bitmap monitorCameraBitmap = ConvertUtil.convertToBitmap(options.getString("monitorCameraBitmap"));
                int width = dp2px(context, options.getIntValue("monitorCameraBitmapWidth"));
                int height = dp2px(context, options.getIntValue("monitorCameraBitmapHeight"));
                if (width > 0 && height > 0) {
                    viewOptions.setMonitorCameraBitmap(ConvertUtil.imageScale(monitorCameraBitmap, width, height));
                } else {
                    viewOptions.setMonitorCameraBitmap(monitorCameraBitmap);
                }
            }

            if (options.containsKey("naviArrowVisible")) {
                boolean naviArrowVisible = options.getBooleanValue("naviArrowVisible");
                viewOptions.setNaviArrowVisible(naviArrowVisible);
            }

            if (options.containsKey("naviNight")) {
                boolean naviNight = options.getBooleanValue("naviNight");
                viewOptions.setNaviNight(naviNight);
            }

            // Needs both the normal and the pressed image, because the SDK takes them as a pair.
            // Each image scales on its own: the default one may be resized while the pressed one
            // keeps its decoded size if its sizes are missing.
            if (options.containsKey("defaultOverBitmap") && options.containsKey("pressedOverBitmap")) {
                Bitmap defaultOverBitmap = ConvertUtil.convertToBitmap(options.getString("defaultOverBitmap"));
                int defaultWidth = dp2px(context, options.getIntValue("defaultOverBitmapWidth"));
                int defaultHeight = dp2px(context, options.getIntValue("defaultOverBitmapHeight"));
                if (defaultWidth > 0 && defaultHeight > 0) {
                    defaultOverBitmap = ConvertUtil.imageScale(defaultOverBitmap, defaultWidth, defaultHeight);
                }
                Bitmap pressedOverBitmap = ConvertUtil.convertToBitmap(options.getString("pressedOverBitmap"));
                int pressedWidth = dp2px(context, options.getIntValue("pressedOverBitmapWidth"));
                int pressedHeight = dp2px(context, options.getIntValue("pressedOverBitmapHeight"));
                if (pressedWidth > 0 && pressedHeight > 0) {
                    pressedOverBitmap = ConvertUtil.imageScale(pressedOverBitmap, pressedWidth, pressedHeight);
                }
                viewOptions.setOverBitmap(defaultOverBitmap, pressedOverBitmap);
            }

            // Both coordinates are required. With only one present, the point is left as it was.
            // Values pass through as doubles with no dp conversion.
            if (options.containsKey("pointToCenterX") && options.containsKey("pointToCenterY")) {
                double pointToCenterX = options.getDoubleValue("pointToCenterX");
                double pointToCenterY = options.getDoubleValue("pointToCenterY");
                viewOptions.setPointToCenter(pointToCenterX, pointToCenterY);
            }

            if (options.containsKey("realCrossDisplayShow")) {
                boolean realCrossDisplayShow = options.getBooleanValue("realCrossDisplayShow");
                viewOptions.setRealCrossDisplayShow(realCrossDisplayShow);
            }

            if (options.containsKey("routeListButtonShow")) {
                boolean routeListButtonShow = options.getBooleanValue("routeListButtonShow");
                viewOptions.setRouteListButtonShow(routeListButtonShow);
            }

            if (options.containsKey("routeOverlayOptions")) {
                // Builds a brand-new RouteOverlayOptions from the nested object, so it replaces
                // any overlay options already on viewOptions instead of merging with them. A key
                // present with a JSON null value gives a default overlay instance.
                RouteOverlayOptions routeOverlayOptions = convertToRouteOverlayOptions(context, options.getJSONObject("routeOverlayOptions"));
                viewOptions.setRouteOverlayOptions(routeOverlayOptions);
            }

            if (options.containsKey("screenAlwaysBright")) {
                boolean screenAlwaysBright = options.getBooleanValue("screenAlwaysBright");
                viewOptions.setScreenAlwaysBright(screenAlwaysBright);
            }

            if (options.containsKey("secondActionVisible")) {
                boolean secondActionVisible = options.getBooleanValue("secondActionVisible");
                viewOptions.setSecondActionVisible(secondActionVisible);
            }

            if (options.containsKey("sensorEnable")) {
                boolean sensorEnable = options.getBooleanValue("sensorEnable");
                viewOptions.setSensorEnable(sensorEnable);
            }

            if (options.containsKey("settingMenuEnabled")) {
                boolean settingMenuEnabled = options.getBooleanValue("settingMenuEnabled");
                viewOptions.setSettingMenuEnabled(settingMenuEnabled);
            }

            // Same pattern for the start marker, using the startPointBitmap Width/Height keys.
            if (options.containsKey("startPointBitmap")) {
                Bitmap startPointBitmap = ConvertUtil.convertToBitmap(options.getString("startPointBitmap"));
                int width = dp2px(context, options.getIntValue("startPointBitmapWidth"));
                int height = dp2px(context, options.getIntValue("startPointBitmapHeight"));
                if (width > 0 && height > 0) {
                    viewOptions.setStartPointBitmap(ConvertUtil.imageScale(startPointBitmap, width, height));
                } else {
                    viewOptions.setStartPointBitmap(startPointBitmap);
                }
            }

            if (options.containsKey("tilt")) {
                // getIntValue casts a fractional JSON number, so 35.9 arrives as 35.
                int tilt = options.getIntValue("tilt");
                viewOptions.setTilt(tilt);
            }

            if (options.containsKey("trafficBarEnabled")) {
                boolean trafficBarEnabled = options.getBooleanValue("trafficBarEnabled");
                viewOptions.setTrafficBarEnabled(trafficBarEnabled);
            }

            // Paired like the over-button images: both keys must be present, and the default and
            // pressed images scale independently of each other.
            if (options.containsKey("defaultTrafficBitmap") && options.containsKey("pressedTrafficBitmap")) {
                Bitmap defaultTrafficBitmap = ConvertUtil.convertToBitmap(options.getString("defaultTrafficBitmap"));
                int defaultWidth = dp2px(context, options.getIntValue("defaultTrafficBitmapWidth"));
                int defaultHeight = dp2px(context, options.getIntValue("defaultTrafficBitmapHeight"));
                if (defaultWidth > 0 && defaultHeight > 0) {
                    defaultTrafficBitmap = ConvertUtil.imageScale(defaultTrafficBitmap, defaultWidth, defaultHeight);
                }
                Bitmap pressedTrafficBitmap = ConvertUtil.convertToBitmap(options.getString("pressedTrafficBitmap"));
                int pressedWidth = dp2px(context, options.getIntValue("pressedTrafficBitmapWidth"));
                int pressedHeight = dp2px(context, options.getIntValue("pressedTrafficBitmapHeight"));
                if (pressedWidth > 0 && pressedHeight > 0) {
                    pressedTrafficBitmap = ConvertUtil.imageScale(pressedTrafficBitmap, pressedWidth, pressedHeight);
                }
                viewOptions.setTrafficBitmap(defaultTrafficBitmap, pressedTrafficBitmap);
            }

            if (options.containsKey("trafficInfoUpdateEnabled")) {
                boolean trafficInfoUpdateEnabled = options.getBooleanValue("trafficInfoUpdateEnabled");
                viewOptions.setTrafficInfoUpdateEnabled(trafficInfoUpdateEnabled);
            }

            if (options.containsKey("trafficLayerEnabled")) {
                boolean trafficLayerEnabled = options.getBooleanValue("trafficLayerEnabled");
                viewOptions.setTrafficLayerEnabled(trafficLayerEnabled);
            }

            if (options.containsKey("trafficLine")) {
                boolean trafficLine = options.getBooleanValue("trafficLine");
                viewOptions.setTrafficLine(trafficLine);
            }

            // Same pattern for waypoint markers, using the wayPointBitmap Width/Height keys.
            if (options.containsKey("wayPointBitmap")) {
                Bitmap wayPointBitmap = ConvertUtil.convertToBitmap(options.getString("wayPointBitmap"));
                int width = dp2px(context, options.getIntValue("wayPointBitmapWidth"));
                int height = dp2px(context, options.getIntValue("wayPointBitmapHeight"));
                if (width > 0 && height > 0) {
                    viewOptions.setWayPointBitmap(ConvertUtil.imageScale(wayPointBitmap, width, height));
                } else {
                    viewOptions.setWayPointBitmap(wayPointBitmap);
                }
            }

            if (options.containsKey("zoom")) {
                // Integer zoom only. A fractional JSON value is cast down, so 16.5 becomes 16.
                int zoom = options.getIntValue("zoom");
                viewOptions.setZoom(zoom);
            }
        }
        return viewOptions;
    }

    /**
     * Unlike the view options converter, this one always starts from a fresh default instance and
     * never returns null. A null options map yields SDK defaults. Keys are applied independently,
     * and each image key follows the same dp-scaled decode pattern with its own Width/Height keys.
     */
    public static RouteOverlayOptions convertToRouteOverlayOptions(Context context, JSONObject options) {
        RouteOverlayOptions routeOverlayOptions = new RouteOverlayOptions();
        if (options != null) {
            if (options.containsKey("arrowColor")) {
                // The int is passed to the SDK as-is, with no parsing of color strings, so the
                // caller must already send the numeric form.
                int arrowColor = options.getIntValue("arrowColor");
                routeOverlayOptions.setArrowColor(arrowColor);
            }

            if (options.containsKey("arrowOnTrafficRoute")) {
                // Decoded from the string, then scaled to the arrowOnTrafficRoute Width/Height in
                // pixels only when both are positive.
                Bitmap arrowOnTrafficRoute = ConvertUtil.convertToBitmap(options.getString("arrowOnTrafficRoute"));
                int width = dp2px(context, options.getIntValue("arrowOnTrafficRouteWidth"));
                int height = dp2px(context, options.getIntValue("arrowOnTrafficRouteHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setArrowOnTrafficRoute(ConvertUtil.imageScale(arrowOnTrafficRoute, width, height));
                } else {
                    routeOverlayOptions.setArrowOnTrafficRoute(arrowOnTrafficRoute);
                }
            }

            if (options.containsKey("arrowSideColor")) {
                int arrowSideColor = options.getIntValue("arrowSideColor");
                routeOverlayOptions.setArrowSideColor(arrowSideColor);
            }

            if (options.containsKey("fairWayRes")) {
                // Same pattern. For example, fairWayResWidth 12 and fairWayResHeight 12 at density
                // 3.0 give a 36×36 px texture.
                Bitmap fairWayRes = ConvertUtil.convertToBitmap(options.getString("fairWayRes"));
                int width = dp2px(context, options.getIntValue("fairWayResWidth"));
                int height = dp2px(context, options.getIntValue("fairWayResHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setFairWayRes(ConvertUtil.imageScale(fairWayRes, width, height));
                } else {
                    routeOverlayOptions.setFairWayRes(fairWayRes);
                }
            }

            if (options.containsKey("jamTraffic")) {
                // Same dp-scaled decode, using the jamTraffic Width/Height keys.
                Bitmap jamTraffic = ConvertUtil.convertToBitmap(options.getString("jamTraffic"));
                int width = dp2px(context, options.getIntValue("jamTrafficWidth"));
                int height = dp2px(context, options.getIntValue("jamTrafficHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setJamTraffic(ConvertUtil.imageScale(jamTraffic, width, height));
                } else {
                    routeOverlayOptions.setJamTraffic(jamTraffic);
                }
            }

            if (options.containsKey("lineWidth")) {
                // Passed through as a float with no dp conversion, unlike the image sizes in this
                // method.
                float lineWidth = options.getFloatValue("lineWidth");
                routeOverlayOptions.setLineWidth(lineWidth);
            }

            if (options.containsKey("normalRoute")) {
                // Same pattern, using the normalRoute Width/Height keys.
                Bitmap normalRoute = ConvertUtil.convertToBitmap(options.getString("normalRoute"));
                int width = dp2px(context, options.getIntValue("normalRouteWidth"));
                int height = dp2px(context, options.getIntValue("normalRouteHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setNormalRoute(ConvertUtil.imageScale(normalRoute, width, height));
                } else {
                    routeOverlayOptions.setNormalRoute(normalRoute);
                }
            }

            if (options.containsKey("onRouteCameShow")) {
                boolean onRouteCameShow = options.getBooleanValue("onRouteCameShow");
                routeOverlayOptions.setOnRouteCameShow(onRouteCameShow);
            }

            if (options.containsKey("passFairRoute")) {
                // Same pattern, using the passFairRoute Width/Height keys.
                Bitmap passFairRoute = ConvertUtil.convertToBitmap(options.getString("passFairRoute"));
                int width = dp2px(context, options.getIntValue("passFairRouteWidth"));
                int height = dp2px(context, options.getIntValue("passFairRouteHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setPassFairRoute(ConvertUtil.imageScale(passFairRoute, width, height));
                } else {
                    routeOverlayOptions.setPassFairRoute(passFairRoute);
                }
            }

            if (options.containsKey("passRoute")) {
                // Same pattern, using the passRoute Width/Height keys.
                Bitmap passRoute = ConvertUtil.convertToBitmap(options.getString("passRoute"));
                int width = dp2px(context, options.getIntValue("passRouteWidth"));
                int height = dp2px(context, options.getIntValue("passRouteHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setPassRoute(ConvertUtil.imageScale(passRoute, width, height));
                } else {
                    routeOverlayOptions.setPassRoute(passRoute);
                }
            }

            if (options.containsKey("rect")) {
                // Rect fields are filled from matching JSON keys, and any absent field stays 0.
                Rect rect = JSON.toJavaObject(options.getJSONObject("rect"), Rect.class);
                routeOverlayOptions.setRect(rect);
            }

            if (options.containsKey("slowTraffic")) {
                // Same pattern, using the slowTraffic Width/Height keys.
                Bitmap slowTraffic = ConvertUtil.convertToBitmap(options.getString("slowTraffic"));
                int width = dp2px(context, options.getIntValue("slowTrafficWidth"));
                int height = dp2px(context, options.getIntValue("slowTrafficHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setSlowTraffic(ConvertUtil.imageScale(slowTraffic, width, height));
                } else {
                    routeOverlayOptions.setSlowTraffic(slowTraffic);
                }
            }

            if (options.containsKey("smoothTraffic")) {
                // Same pattern, using the smoothTraffic Width/Height keys.
                Bitmap smoothTraffic = ConvertUtil.convertToBitmap(options.getString("smoothTraffic"));
                int width = dp2px(context, options.getIntValue("smoothTrafficWidth"));
                int height = dp2px(context, options.getIntValue("smoothTrafficHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setSmoothTraffic(ConvertUtil.imageScale(smoothTraffic, width, height));
                } else {
                    routeOverlayOptions.setSmoothTraffic(smoothTraffic);
                }
            }

            if (options.containsKey("turnArrowIs3D")) {
                boolean turnArrowIs3D = options.getBooleanValue("turnArrowIs3D");
                routeOverlayOptions.setTurnArrowIs3D(turnArrowIs3D);
            }

            if (options.containsKey("unknownTraffic")) {
                // Same pattern, using the unknownTraffic Width/Height keys.
                Bitmap unknownTraffic = ConvertUtil.convertToBitmap(options.getString("unknownTraffic"));
                int width = dp2px(context, options.getIntValue("unknownTrafficWidth"));
                int height = dp2px(context, options.getIntValue("unknownTrafficHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setUnknownTraffic(ConvertUtil.imageScale(unknownTraffic, width, height));
                } else {
                    routeOverlayOptions.setUnknownTraffic(unknownTraffic);
                }
            }

            if (options.containsKey("veryJamTraffic")) {
                // Last image key, handled like the others and sized by the veryJamTraffic
                // Width/Height keys.
                Bitmap veryJamTraffic = ConvertUtil.convertToBitmap(options.getString("veryJamTraffic"));
                int width = dp2px(context, options.getIntValue("veryJamTrafficWidth"));
                int height = dp2px(context, options.getIntValue("veryJamTrafficHeight"));
                if (width > 0 && height > 0) {
                    routeOverlayOptions.setVeryJamTraffic(ConvertUtil.imageScale(veryJamTraffic, width, height));
                } else {
                    routeOverlayOptions.setVeryJamTraffic(veryJamTraffic);
                }
            }
        }
        return routeOverlayOptions;
    }

    /**
     * Rebuilds an Android Location, naming it by the "provider" key, which is null when absent.
     * Each field is set only when its key exists, so missing ones keep Location's defaults, such
     * as latitude and longitude of 0.0. Null input returns null.
     */
    public static Location convertToLocation(JSONObject location) {
        if (location != null) {
            Location loc = new Location(location.getString("provider"));

            if (location.containsKey("accuracy")) {
                loc.setAccuracy(location.getFloatValue("accuracy"));
            }

            if (location.containsKey("altitude")) {
                loc.setAltitude(location.getDoubleValue("altitude"));
            }

            if (location.containsKey("bearing")) {
                loc.setBearing(location.getFloatValue("bearing"));
            }

            // setBearingAccuracyDegrees exists only from API 26 (Android O). On older devices the
            // key is silently ignored rather than causing a missing-method error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.containsKey("bearingAccuracyDegrees")) {
                loc.setBearingAccuracyDegrees(location.getFloatValue("bearingAccuracyDegrees"));
            }

            // Copied as a raw long with no clock conversion, so the caller must supply a value on
            // the elapsed-realtime timebase.
            if (location.containsKey("elapsedRealtimeNanos")) {
                loc.setElapsedRealtimeNanos(location.getLongValue("elapsedRealtimeNanos"));
            }

            if (location.containsKey("latitude")) {
                loc.setLatitude(location.getDoubleValue("latitude"));
            }

            if (location.containsKey("longitude")) {
                loc.setLongitude(location.getDoubleValue("longitude"));
            }

            if (location.containsKey("speed")) {
                loc.setSpeed(location.getFloatValue("speed"));
            }

            // Guarded by the same API 26 check as the bearing accuracy. Below Android O the speed
            // accuracy is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.containsKey("speedAccuracyMetersPerSecond")) {
                loc.setSpeedAccuracyMetersPerSecond(location.getFloatValue("speedAccuracyMetersPerSecond"));
            }

            if (location.containsKey("time")) {
                // Copied as a raw long, separate from elapsedRealtimeNanos. Either key can be
                // present without the other.
                loc.setTime(location.getLongValue("time"));
            }

            // Third API 26 guard. On older devices the vertical accuracy is dropped even when
            // supplied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.containsKey("verticalAccuracyMeters")) {
                loc.setVerticalAccuracyMeters(location.getFloatValue("verticalAccuracyMeters"));
            }

            return loc;
        }
        return null;
    }

    /**
     * Returns an empty array for a null or empty input rather than null. Each element keeps its
     * position, and a null element becomes an empty JSON object.
     */
    public static JSONArray convertAMapNaviTrafficFacilityInfos(AMapNaviTrafficFacilityInfo[] infos) {
        JSONArray array = new JSONArray();
        if (infos != null && infos.length > 0) {
            for (AMapNaviTrafficFacilityInfo info : infos) {
                array.add(convertAMapNaviTrafficFacilityInfo(info));
            }
        }
        return array;
    }

    public static JSONObject convertAMapNaviTrafficFacilityInfo(AMapNaviTrafficFacilityInfo info) {
        JSONObject obj = new JSONObject();
        if (info != null) {
            // The SDK's X coordinate is written as "longitude" and Y as "latitude". Swapping these
            // lines would silently transpose every facility position.
            obj.put("longitude", info.getCoorX());
            obj.put("latitude", info.getCoorY());
            obj.put("type", info.getBroadcastType());
            obj.put("distance", info.getDistance());
            obj.put("limitSpeed", info.getLimitSpeed());
        }
        return obj;
    }

    /**
     * A null stat yields an empty object, not null, so the receiver always gets a map.
     */
    public static JSONObject convertAimLessModeStat(AimLessModeStat data) {
        JSONObject obj = new JSONObject();
        if (data != null) {
            obj.put("aimlessModeDistance", data.getAimlessModeDistance());
            obj.put("aimlessModeTime", data.getAimlessModeTime());
        }
        return obj;
    }

    public static JSONObject convertAimLessModeCongestionInfo(AimLessModeCongestionInfo data) {
        JSONObject obj = new JSONObject();
        if (data != null) {
            // The nested link array is converted first through convertAMapCongestionLinks, so
            // "amapCongestionLinks" is always an array, which is empty when the SDK gives null.
            obj.put("amapCongestionLinks", convertAMapCongestionLinks(data.getAmapCongestionLinks()));
            obj.put("time", data.getTime());
            obj.put("length", data.getLength());
            obj.put("roadName", data.getRoadName());
            obj.put("congestionStatus", data.getCongestionStatus());
            obj.put("eventType", data.getEventType());
            obj.put("eventLon", data.getEventLon());
            obj.put("eventLat", data.getEventLat());
        }
        return obj;
    }

    /**
     * Same null and empty handling as the other array converters, so the result is never null.
     */
    public static JSONArray convertAMapCongestionLinks(AMapCongestionLink[] infos) {
        JSONArray array = new JSONArray();
        if (infos != null && infos.length > 0) {
            for (AMapCongestionLink info : infos) {
                array.add(convertAMapCongestionLink(info));
            }
        }
        return array;
    }

    public static JSONObject convertAMapCongestionLink(AMapCongestionLink info) {
        JSONObject obj = new JSONObject();
        if (info != null) {
            // The coordinate list is turned by JSON.toJSON into fastjson structures built from the
            // element objects' bean properties, so its field names follow the SDK class.
            obj.put("coords", JSON.toJSON(info.getCoords()));
            obj.put("congestionStatus", info.getCongestionStatus());
        }
        return obj;
    }


    /**
     * Converts each service-area entry in order. A null or empty input gives an empty array.
     */
    public static JSONArray convertAMapServiceAreaInfos(AMapServiceAreaInfo[] infos) {
        JSONArray array = new JSONArray();
        if (infos != null && infos.length > 0) {
            for (AMapServiceAreaInfo info : infos) {
                array.add(convertAMapServiceAreaInfo(info));
            }
        }
        return array;
    }

    public static JSONObject convertAMapServiceAreaInfo(AMapServiceAreaInfo info) {
        JSONObject obj = new JSONObject();
        if (info != null) {
            obj.put("remainDist", info.getRemainDist());
            obj.put("type", info.getType());
            obj.put("name", info.getName());
            // Serialized through JSON.toJSON, so the coordinate appears as a nested object keyed
            // by the SDK type's properties.
            obj.put("coordinate", JSON.toJSON(info.getCoordinate()));
        }
        return obj;
    }

    public static JSONObject convertAMapNaviCross(AMapNaviCross cross) {
        JSONObject obj = new JSONObject();
        if (cross != null) {
            obj.put("width", cross.getWidth());
            obj.put("height", cross.getHeight());
            obj.put("picFormat", cross.getPicFormat());
            // The cross image is encoded by ConvertUtil.convertBitmap so it can travel inside
            // JSON. Width, height and picFormat are sent next to it as separate keys.
            obj.put("bitmap", ConvertUtil.convertBitmap(cross.getBitmap()));
        }
        return obj;
    }

    public static JSONObject convertAMapModelCross(AMapModelCross cross) {
        JSONObject obj = new JSONObject();
        if (cross != null) {
            // Only picBuf1 is copied, and it goes into the object as-is, leaving fastjson to
            // serialize it on output.
            obj.put("picBuf1", cross.getPicBuf1());
        }
        return obj;
    }

    /**
     * Flattens one guidance update into a map whose keys match the getter names. Scalar values are
     * stored directly, while the not-avoid, exit direction and via-point objects are converted
     * with JSON.toJSON into nested structures. A null NaviInfo yields an empty object.
     */
    public static JSONObject convertNaviInfo(NaviInfo info) {
        JSONObject obj = new JSONObject();
        if (info != null) {
            obj.put("pathId", info.getPathId());
            obj.put("naviType", info.getNaviType());
            obj.put("currentRoadName", info.getCurrentRoadName());
            obj.put("nextRoadName", info.getNextRoadName());
            obj.put("iconType", info.getIconType());
            obj.put("pathRetainDistance", info.getPathRetainDistance());
            obj.put("pathRetainTime", info.getPathRetainTime());
            obj.put("curStepRetainDistance", info.getCurStepRetainDistance());
            obj.put("curStepRetainTime", info.getCurStepRetainTime());
            obj.put("curStep", info.getCurStep());
            obj.put("curLink", info.getCurLink());
            // curPoint is stored as returned by the getter, unlike the nested objects below it,
            // which are converted with JSON.toJSON.
            obj.put("curPoint", info.getCurPoint());
            obj.put("currentSpeed", info.getCurrentSpeed());
            obj.put("notAvoidInfo", JSON.toJSON(info.getNotAvoidInfo()));
            obj.put("exitDirectionInfo", JSON.toJSON(info.getExitDirectionInfo()));
            obj.put("routeRemainLightCount", info.getRouteRemainLightCount());
            obj.put("toViaInfo", JSON.toJSON(info.getToViaInfo()));
        }
        return obj;
    }
}
