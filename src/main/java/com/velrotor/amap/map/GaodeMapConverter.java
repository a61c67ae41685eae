/*
 * Translates between fastjson objects and AMap SDK values and option builders in both directions.
 * Every method is static, and the only shared state is the display metrics used to turn
 * density-independent sizes into pixels. Incoming JSON is read key by key, and most setters run
 * only when their key is present, so absent keys leave the SDK object at its own defaults. Nested
 * values such as points, bounds, icons and camera positions are built by calling the smaller
 * converters, chiefly convertToLatLng and convertToBitmapDescriptor. The writers at the end emit
 * LatLng, bounds and camera positions using the same key names the readers look for.
 * sDisplayMetrics must be assigned before any call that scales a size through dp2px or sp2px.
 */
package com.velrotor.amap.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.AMapPara;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TextOptions;
import com.velrotor.amap.base.GaodeCustomView;
import com.velrotor.amap.util.ConvertUtil;

import java.util.ArrayList;
import java.util.List;

public class GaodeMapConverter {
    /**
     * Screen metrics read by dp2px and sp2px; every converter that scales a width, padding, radius
     * or icon size depends on this holding the current display's metrics before it runs.
     */
    public static DisplayMetrics sDisplayMetrics;

    //conversion of Objects
    public static List<Integer> convertToIntegerList(JSONArray jsonArray) {
        // A null or empty array yields an empty list rather than null, so callers can pass the
        // result straight to SDK setters.
        List<Integer> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                // getInteger keeps a JSON null element as a null Integer, so the list can hold
                // nulls at the same positions as the input.
                list.add(jsonArray.getInteger(i));
            }
        }
        return list;
    }

    public static List<String> convertToStringList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                list.add(jsonArray.getString(i));
            }
        }
        return list;
    }

    public static LatLng convertToLatLng(JSONObject jsonObject) {
        if (jsonObject != null) {
            // fastjson's getDoubleValue returns 0 for a missing key, so an object lacking latitude
            // or longitude still yields a point, e.g. an empty object becomes LatLng(0, 0).
            return new LatLng(jsonObject.getDoubleValue("latitude"), jsonObject.getDoubleValue("longitude"));
        }
        return null;
    }

    public static List<LatLng> convertToLatLngs(JSONArray jsonArray) {
        List<LatLng> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                list.add(convertToLatLng(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public static LatLngBounds convertToLatLngBounds(JSONObject jsonObject) {
        // Both corners must be present; a bounds object with only one corner yields null, and
        // callers treat null as nothing to apply.
        if (jsonObject != null && jsonObject.containsKey("southwest") && jsonObject.containsKey("northeast")) {
            LatLng southwest = convertToLatLng(jsonObject.getJSONObject("southwest"));
            LatLng northeast = convertToLatLng(jsonObject.getJSONObject("northeast"));
            if (southwest != null && northeast != null) {
                return new LatLngBounds(southwest, northeast);
            }
        }
        return null;
    }

    public static CameraPosition convertToCameraPosition(JSONObject jsonObject) {
        // Each camera field is set only when its key exists; a null or empty object still produces
        // a built position, so this method never returns null.
        CameraPosition.Builder builder = CameraPosition.builder();
        if (jsonObject != null) {
            if (jsonObject.containsKey("target")) {
                builder.target(convertToLatLng(jsonObject.getJSONObject("target")));
            }
            if (jsonObject.containsKey("zoom")) {
                builder.zoom(jsonObject.getFloatValue("zoom"));
            }
            if (jsonObject.containsKey("tilt")) {
                builder.tilt(jsonObject.getFloatValue("tilt"));
            }
            if (jsonObject.containsKey("bearing")) {
                builder.bearing(jsonObject.getFloatValue("bearing"));
            }
        }
        return builder.build();
    }

    /**
     * Chooses an icon source in priority order: a decoded image (optionally resized and rounded),
     * else a default marker tinted by hue, else the plain default marker. A null object, or an
     * image string that decodes to null, also falls back to the plain default marker.
     */
    public static BitmapDescriptor convertToBitmapDescriptor(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.containsKey("image")) {
                Bitmap bitmapOrigin = ConvertUtil.convertToBitmap(jsonObject.getString("image"));
                if (bitmapOrigin != null) {
                    Bitmap bitmap;
                    // Resizing needs both dimensions with an integer value above zero; the test
                    // uses getIntValue but the size uses getFloatValue, so a width of 0.5
                    // truncates to 0 and skips resizing, while 24.5 passes and is scaled as 24.5
                    // dp.
                    if (jsonObject.containsKey("imageWidth") && jsonObject.containsKey("imageHeight") && jsonObject.getIntValue("imageWidth") > 0 && jsonObject.getIntValue("imageHeight") > 0) {
                        // Sizes are given in dp; at density 3.0 an imageWidth of 24 becomes 72
                        // pixels.
                        int imageWidth = dp2px(jsonObject.getFloatValue("imageWidth"));
                        int imageHeight = dp2px(jsonObject.getFloatValue("imageHeight"));
                        if (jsonObject.containsKey("cornerRadius")) {
                            float cornerRadius = dp2px(jsonObject.getFloatValue("cornerRadius"));
                            // Scaling comes before rounding so the corner radius applies at the
                            // final pixel size rather than being distorted by a later resize.
                            bitmap = ConvertUtil.imageScale(bitmapOrigin, imageWidth, imageHeight);
                            bitmap = ConvertUtil.imageRoundCorner(bitmap, cornerRadius);
                        } else {
                            bitmap = ConvertUtil.imageScale(bitmapOrigin, imageWidth, imageHeight);
                        }
                    } else if (jsonObject.containsKey("cornerRadius")) {
                        float cornerRadius = dp2px(jsonObject.getFloatValue("cornerRadius"));
                        // Without a usable size, corners are rounded on the decoded bitmap at its
                        // own pixel size, with only the radius converted from dp.
                        bitmap = ConvertUtil.imageRoundCorner(bitmapOrigin, cornerRadius);
                    } else {
                        bitmap = bitmapOrigin;
                    }
                    return BitmapDescriptorFactory.fromBitmap(bitmap);
                }
            } else if (jsonObject.containsKey("hue")) {
                // A hue key applies only when there is no image key; an image that fails to decode
                // does not fall through to the hue and ends with the plain default marker instead.
                return BitmapDescriptorFactory.defaultMarker(jsonObject.getFloatValue("hue"));
            }
        }
        return BitmapDescriptorFactory.defaultMarker();
    }

    /**
     * Variant used for line textures: the image is rotated by markerRotate degrees, combined with
     * resizing when a positive width and height are given. Unlike the single-argument form, it
     * returns null when the object or its image key is absent instead of a default marker.
     */
    public static BitmapDescriptor convertToBitmapDescriptor(JSONObject jsonObject, float markerRotate) {
        if (jsonObject != null && jsonObject.containsKey("image")) {
            Bitmap bitmapOrigin = ConvertUtil.convertToBitmap(jsonObject.getString("image"));
            Bitmap bitmap;
            if (jsonObject.containsKey("imageWidth") && jsonObject.containsKey("imageHeight") && jsonObject.getIntValue("imageWidth") > 0 && jsonObject.getIntValue("imageHeight") > 0) {
                int iconWidth = dp2px(jsonObject.getFloatValue("imageWidth"));
                int iconHeight = dp2px(jsonObject.getFloatValue("imageHeight"));
                bitmap = ConvertUtil.imageScaleRotate(bitmapOrigin, iconWidth, iconHeight, markerRotate);
            } else {
                bitmap = ConvertUtil.imageRotate(bitmapOrigin, markerRotate);
            }
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        return null;
    }

    /**
     * Each element maps to one descriptor in order, and elements without an image become null
     * entries, so positions in the result match positions in the input array.
     */
    public static ArrayList<BitmapDescriptor> convertToBitmapDescriptors(JSONArray jsonArray, float markerRotate) {
        ArrayList<BitmapDescriptor> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                list.add(convertToBitmapDescriptor(jsonArray.getJSONObject(i), markerRotate));
            }
        }
        return list;
    }

    /**
     * Delegates element by element to the single-argument converter, so each element that has no
     * image or hue becomes a default marker and the list length always equals the input size.
     */
    public static ArrayList<BitmapDescriptor> convertToBitmapDescriptors(JSONArray jsonArray) {
        ArrayList<BitmapDescriptor> list = new ArrayList<>();
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                list.add(convertToBitmapDescriptor(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    public static Location convertToLocation(JSONObject jsonObject) {
        if (jsonObject != null) {
            // The provider string is taken as given; a missing provider key passes null to the
            // Location constructor.
            Location location = new Location(jsonObject.getString("provider"));
            if (jsonObject.containsKey("accuracy")) {
                location.setAccuracy(jsonObject.getFloatValue("accuracy"));
            }
            if (jsonObject.containsKey("altitude")) {
                location.setAltitude(jsonObject.getDoubleValue("altitude"));
            }
            if (jsonObject.containsKey("bearing")) {
                location.setBearing(jsonObject.getFloatValue("bearing"));
            }
            // The accuracy setters for bearing, speed and vertical position exist only from
            // Android O (API 26), so on older devices these keys are silently ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && jsonObject.containsKey("bearingAccuracyDegrees")) {
                location.setBearingAccuracyDegrees(jsonObject.getFloatValue("bearingAccuracyDegrees"));
            }
            if (jsonObject.containsKey("elapsedRealtimeNanos")) {
                // Missing numeric keys are skipped entirely rather than written as 0, so an absent
                // time or elapsedRealtimeNanos keeps the Location's own initial value.
                location.setElapsedRealtimeNanos(jsonObject.getLongValue("elapsedRealtimeNanos"));
            }
            if (jsonObject.containsKey("latitude")) {
                location.setLatitude(jsonObject.getDoubleValue("latitude"));
            }
            if (jsonObject.containsKey("longitude")) {
                location.setLongitude(jsonObject.getDoubleValue("longitude"));
            }
            if (jsonObject.containsKey("speed")) {
                location.setSpeed(jsonObject.getFloatValue("speed"));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && jsonObject.containsKey("speedAccuracyMetersPerSecond")) {
                location.setSpeedAccuracyMetersPerSecond(jsonObject.getFloatValue("speedAccuracyMetersPerSecond"));
            }
            if (jsonObject.containsKey("time")) {
                location.setTime(jsonObject.getLongValue("time"));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && jsonObject.containsKey("verticalAccuracyMeters")) {
                location.setVerticalAccuracyMeters(jsonObject.getFloatValue("verticalAccuracyMeters"));
            }
            return location;
        }
        return null;
    }

    /**
     * Builds a style object even for null input, so the caller always gets a usable style that
     * falls back to SDK defaults.
     */
    public static MyLocationStyle convertToMyLocationStyle(JSONObject jsonObject) {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        if (jsonObject != null) {
            // The anchor is applied only when both coordinates are supplied; one alone is ignored.
            if (jsonObject.containsKey("anchorU") && jsonObject.containsKey("anchorV")) {
                myLocationStyle.anchor(jsonObject.getFloatValue("anchorU"), jsonObject.getFloatValue("anchorV"));
            }
            if (jsonObject.containsKey("interval")) {
                myLocationStyle.interval(jsonObject.getIntValue("interval"));
            }
            if (jsonObject.containsKey("myLocationIcon")) {
                myLocationStyle.myLocationIcon(convertToBitmapDescriptor(jsonObject.getJSONObject("myLocationIcon")));
            }
            if (jsonObject.containsKey("myLocationType")) {
                myLocationStyle.myLocationType(jsonObject.getIntValue("myLocationType"));
            }
            if (jsonObject.containsKey("radiusFillColor")) {
                // Colors are parsed with Color.parseColor, which accepts forms such as #RRGGBB or
                // #AARRGGBB and throws IllegalArgumentException for strings it cannot parse.
                myLocationStyle.radiusFillColor(Color.parseColor(jsonObject.getString("radiusFillColor")));
            }
            if (jsonObject.containsKey("showMyLocation")) {
                myLocationStyle.showMyLocation(jsonObject.getBooleanValue("showMyLocation"));
            }
            if (jsonObject.containsKey("strokeColor")) {
                myLocationStyle.strokeColor(Color.parseColor(jsonObject.getString("strokeColor")));
            }
            if (jsonObject.containsKey("strokeWidth")) {
                // The width is read as an int before dp scaling, so 1.5 becomes 1 and then, at
                // density 2.75, 2 pixels.
                myLocationStyle.strokeWidth(dp2px(jsonObject.getIntValue("strokeWidth")));
            }
        }
        return myLocationStyle;
    }

    /**
     * Dispatches on the case-insensitive type string to one CameraUpdateFactory call. It returns
     * null for a null object, a missing or unknown type, or when a required nested latLng or
     * bounds object is absent.
     */
    public static CameraUpdate convertToCameraUpdate(JSONObject jsonObject) {
        if (jsonObject != null) {
            // A missing type yields null here, and equalsIgnoreCase(null) is false on every
            // branch, so control falls through to the null return.
            String type = jsonObject.getString("type");
            if ("changeBearing".equalsIgnoreCase(type)) {
                return CameraUpdateFactory.changeBearing(jsonObject.getFloatValue("bearing"));
            } else if ("changeLatLng".equalsIgnoreCase(type)) {
                LatLng latLng = convertToLatLng(jsonObject.getJSONObject("latLng"));
                if (latLng != null) {
                    return CameraUpdateFactory.changeLatLng(latLng);
                }
            } else if ("changeTilt".equalsIgnoreCase(type)) {
                return CameraUpdateFactory.changeTilt(jsonObject.getFloatValue("tilt"));
            } else if ("newCameraPosition".equalsIgnoreCase(type)) {
                CameraPosition cameraPosition = convertToCameraPosition(jsonObject.getJSONObject("cameraPosition"));
                if (cameraPosition != null) {
                    return CameraUpdateFactory.newCameraPosition(cameraPosition);
                }
            } else if ("newLatLng".equalsIgnoreCase(type)) {
                LatLng latLng = convertToLatLng(jsonObject.getJSONObject("latLng"));
                if (latLng != null) {
                    return CameraUpdateFactory.newLatLng(latLng);
                }
            } else if ("newLatLngBounds".equalsIgnoreCase(type)) {
                LatLngBounds bounds = convertToLatLngBounds(jsonObject.getJSONObject("bounds"));
                if (bounds != null) {
                    // Padding is in dp and defaults to 0 when absent; at density 2.0 a padding of
                    // 16 becomes 32 pixels.
                    int padding = dp2px(jsonObject.getIntValue("padding"));
                    // Width and height are used only as a pair, selecting the overload with an
                    // explicit view size; otherwise the overload sized from the map view itself is
                    // used.
                    if (jsonObject.containsKey("width") && jsonObject.containsKey("height")) {
                        int width = dp2px(jsonObject.getIntValue("width"));
                        int height = dp2px(jsonObject.getIntValue("height"));
                        return CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                    } else {
                        return CameraUpdateFactory.newLatLngBounds(bounds, padding);
                    }
                }
            } else if ("newLatLngBoundsRect".equalsIgnoreCase(type)) {
                LatLngBounds bounds = convertToLatLngBounds(jsonObject.getJSONObject("bounds"));
                if (bounds != null) {
                    // All four paddings are dp values converted separately, and each missing side
                    // counts as 0.
                    int left = dp2px(jsonObject.getIntValue("paddingLeft"));
                    int right = dp2px(jsonObject.getIntValue("paddingRight"));
                    int top = dp2px(jsonObject.getIntValue("paddingTop"));
                    int bottom = dp2px(jsonObject.getIntValue("paddingBottom"));
                    return CameraUpdateFactory.newLatLngBoundsRect(bounds, left, right, top, bottom);
                }
            } else if ("newLatLngZoom".equalsIgnoreCase(type)) {
                LatLng latLng = convertToLatLng(jsonObject.getJSONObject("latLng"));
                if (latLng != null) {
                    return CameraUpdateFactory.newLatLngZoom(latLng, jsonObject.getFloatValue("zoom"));
                }
            } else if ("scrollBy".equalsIgnoreCase(type)) {
                // Both offsets go through dp2px, so they are treated as density-independent
                // amounts and truncated to whole pixels.
                return CameraUpdateFactory.scrollBy(dp2px(jsonObject.getFloatValue("xPixel")), dp2px(jsonObject.getFloatValue("yPixel")));
            } else if ("zoomBy".equalsIgnoreCase(type)) {
                float amount = jsonObject.getFloatValue("amount");
                // The focus object is mapped onto android.graphics.Point through its x and y
                // fields.
                Point focus = JSON.toJavaObject(jsonObject.getJSONObject("focus"), Point.class);
                if (focus != null) {
                    // The focus is scaled in place on the freshly created Point, turning dp
                    // coordinates into screen pixels before it is passed to the SDK.
                    focus.x = dp2px(focus.x);
                    focus.y = dp2px(focus.y);
                    return CameraUpdateFactory.zoomBy(amount, focus);
                } else {
                    return CameraUpdateFactory.zoomBy(amount);
                }
            } else if ("zoomIn".equalsIgnoreCase(type)) {
                return CameraUpdateFactory.zoomIn();
            } else if ("zoomOut".equalsIgnoreCase(type)) {
                return CameraUpdateFactory.zoomOut();
            } else if ("zoomTo".equalsIgnoreCase(type)) {
                return CameraUpdateFactory.zoomTo(jsonObject.getFloatValue("zoom"));
            }
        }
        return null;
    }

    //convert to option
    public static MarkerOptions convertToMarkerOptions(Context context, JSONObject jsonObject) {
        // As with the other option builders, null input returns default options and each key is
        // applied only when present.
        MarkerOptions markerOptions = new MarkerOptions();
        if (jsonObject != null) {
            if (jsonObject.containsKey("alpha")) {
                markerOptions.alpha(jsonObject.getFloatValue("alpha"));
            }
            if (jsonObject.containsKey("anchorU") && jsonObject.containsKey("anchorV")) {
                markerOptions.anchor(jsonObject.getFloatValue("anchorU"), jsonObject.getFloatValue("anchorV"));
            } else {
                // Without both anchor keys the icon is centred on its position at (0.5, 0.5), not
                // left at the SDK's own default anchor.
                markerOptions.anchor(0.5f, 0.5f);
            }
            if (jsonObject.containsKey("draggable")) {
                markerOptions.draggable(jsonObject.getBooleanValue("draggable"));
            }
            if (jsonObject.containsKey("icon")) {
                // Missing icon fields fall back to the default marker in
                // convertToBitmapDescriptor, so an icon key that is present always sets some icon.
                markerOptions.icon(convertToBitmapDescriptor(jsonObject.getJSONObject("icon")));
            }
            if (jsonObject.containsKey("icons")) {
                markerOptions.icons(convertToBitmapDescriptors(jsonObject.getJSONArray("icons")));
            }
            //add for custom view marker icon
            if (jsonObject.containsKey("custom")) {
                // The view is built from the caller's context and rendered into a bitmap by
                // BitmapDescriptorFactory.fromView.
                GaodeCustomView myView = new GaodeCustomView(context);
                myView.setView(jsonObject.getJSONObject("custom"));
                markerOptions.icon(BitmapDescriptorFactory.fromView(myView));
            }
            if (jsonObject.containsKey("infoWindowEnable")) {
                markerOptions.infoWindowEnable(jsonObject.getBooleanValue("infoWindowEnable"));
            }
            if (jsonObject.containsKey("period")) {
                markerOptions.period(jsonObject.getIntValue("period"));
            }
            if (jsonObject.containsKey("position")) {
                markerOptions.position(convertToLatLng(jsonObject.getJSONObject("position")));
            }
            if (jsonObject.containsKey("rotateAngle")) {
                markerOptions.rotateAngle(jsonObject.getFloatValue("rotateAngle"));
            }
            if (jsonObject.containsKey("flat")) {
                markerOptions.setFlat(jsonObject.getBooleanValue("flat"));
            }
            if (jsonObject.containsKey("gps")) {
                markerOptions.setGps(jsonObject.getBooleanValue("gps"));
            }
            if (jsonObject.containsKey("infoWindowOffsetX") && jsonObject.containsKey("infoWindowOffsetY")) {
                // Info window offsets are passed as raw integers and are not converted from dp,
                // unlike the sizes elsewhere in this class.
                markerOptions.setInfoWindowOffset(jsonObject.getIntValue("infoWindowOffsetX"), jsonObject.getIntValue("infoWindowOffsetY"));
            }
            if (jsonObject.containsKey("snippet")) {
                markerOptions.snippet(jsonObject.getString("snippet"));
            }
            if (jsonObject.containsKey("title")) {
                markerOptions.title(jsonObject.getString("title"));
            }
            if (jsonObject.containsKey("visible")) {
                markerOptions.visible(jsonObject.getBooleanValue("visible"));
            }
            if (jsonObject.containsKey("zIndex")) {
                // zIndex is read as an int, so a fractional value such as 2.7 becomes 2.
                markerOptions.zIndex(jsonObject.getIntValue("zIndex"));
            }
        }
        return markerOptions;
    }

    public static PolylineOptions convertToPolylineOptions(JSONObject jsonObject) {
        PolylineOptions polylineOptions = new PolylineOptions();
        if (jsonObject != null) {
            if (jsonObject.containsKey("points")) {
                // Point order is kept exactly as given in the array, since the line is drawn
                // through the points in sequence.
                polylineOptions.setPoints(convertToLatLngs(jsonObject.getJSONArray("points")));
            }
            if (jsonObject.containsKey("color")) {
                polylineOptions.color(Color.parseColor(jsonObject.getString("color")));
            }
            if (jsonObject.containsKey("customTexture")) {
                // Line textures are rotated 180 degrees before use, both for the single texture
                // and for every entry of the texture list below.
                polylineOptions.setCustomTexture(convertToBitmapDescriptor(jsonObject.getJSONObject("customTexture"), 180f));
            }
            if (jsonObject.containsKey("customTextureIndex")) {
                // The index list is passed through unchanged; because convertToBitmapDescriptors
                // keeps one entry per input element, indices keep pointing at the same positions
                // as in the JSON texture list.
                polylineOptions.setCustomTextureIndex(convertToIntegerList(jsonObject.getJSONArray("customTextureIndex")));
            }
            if (jsonObject.containsKey("customTextureList")) {
                polylineOptions.setCustomTextureList(convertToBitmapDescriptors(jsonObject.getJSONArray("customTextureList"), 180f));
            }
            if (jsonObject.containsKey("geodesic")) {
                polylineOptions.geodesic(jsonObject.getBooleanValue("geodesic"));
            }
            if (jsonObject.containsKey("lineCapType")) {
                // The integer codes are mapped by the SDK's LineCapType.valueOf(int); the JSON
                // must carry the SDK's numeric code, not a name.
                polylineOptions.lineCapType(PolylineOptions.LineCapType.valueOf(jsonObject.getIntValue("lineCapType")));
            }
            if (jsonObject.containsKey("lineJoinType")) {
                polylineOptions.lineJoinType(PolylineOptions.LineJoinType.valueOf(jsonObject.getIntValue("lineJoinType")));
            }
            if (jsonObject.containsKey("dottedLine")) {
                polylineOptions.setDottedLine(jsonObject.getBooleanValue("dottedLine"));
            }
            if (jsonObject.containsKey("dottedLineType")) {
                polylineOptions.setDottedLineType(jsonObject.getIntValue("dottedLineType"));
            }
            if (jsonObject.containsKey("eraseColor")) {
                // eraseVisible counts only when present and true; with eraseColor alone the erase
                // flag is false.
                polylineOptions.setEraseColor(jsonObject.containsKey("eraseVisible") && jsonObject.getBooleanValue("eraseVisible"), Color.parseColor(jsonObject.getString("eraseColor")));
            }
            if (jsonObject.containsKey("useTexture")) {
                polylineOptions.setUseTexture(jsonObject.getBooleanValue("useTexture"));
            }
            if (jsonObject.containsKey("transparency")) {
                polylineOptions.transparency(jsonObject.getFloatValue("transparency"));
            }
            if (jsonObject.containsKey("useGradient")) {
                polylineOptions.useGradient(jsonObject.getBooleanValue("useGradient"));
            }
            if (jsonObject.containsKey("visible")) {
                polylineOptions.visible(jsonObject.getBooleanValue("visible"));
            }
            if (jsonObject.containsKey("width")) {
                // Width is a float in dp truncated to whole pixels, e.g. 3.5 dp at density 2.0
                // gives 7 pixels.
                polylineOptions.width(dp2px(jsonObject.getFloatValue("width")));
            }
            if (jsonObject.containsKey("zIndex")) {
                polylineOptions.zIndex(jsonObject.getIntValue("zIndex"));
            }
        }
        return polylineOptions;
    }

    public static CircleOptions convertToCircleOptions(JSONObject jsonObject) {
        CircleOptions circleOptions = new CircleOptions();
        if (jsonObject != null) {
            if (jsonObject.containsKey("center")) {
                // The centre comes from the same latitude/longitude parser, so an empty center
                // object places the circle at (0, 0).
                circleOptions.center(convertToLatLng(jsonObject.getJSONObject("center")));
            }
            if (jsonObject.containsKey("fillColor")) {
                circleOptions.fillColor(Color.parseColor(jsonObject.getString("fillColor")));
            }
            if (jsonObject.containsKey("radius")) {
                // The radius is passed as given with no dp conversion, unlike the stroke width
                // below.
                circleOptions.radius(jsonObject.getDoubleValue("radius"));
            }
            if (jsonObject.containsKey("strokeDottedLineType")) {
                circleOptions.setStrokeDottedLineType(jsonObject.getIntValue("strokeDottedLineType"));
            }
            if (jsonObject.containsKey("strokeColor")) {
                circleOptions.strokeColor(Color.parseColor(jsonObject.getString("strokeColor")));
            }
            if (jsonObject.containsKey("strokeWidth")) {
                // The stroke width is read as an int and then scaled, so fractions are dropped
                // before density is applied.
                circleOptions.strokeWidth(dp2px(jsonObject.getIntValue("strokeWidth")));
            }
            if (jsonObject.containsKey("visible")) {
                circleOptions.visible(jsonObject.getBooleanValue("visible"));
            }
            if (jsonObject.containsKey("zIndex")) {
                circleOptions.zIndex(jsonObject.getIntValue("zIndex"));
            }
        }
        return circleOptions;
    }

    public static PolygonOptions convertToPolygonOptions(JSONObject jsonObject) {
        PolygonOptions polygonOptions = new PolygonOptions();
        if (jsonObject != null) {
            if (jsonObject.containsKey("points")) {
                polygonOptions.setPoints(convertToLatLngs(jsonObject.getJSONArray("points")));
            }
            if (jsonObject.containsKey("fillColor")) {
                polygonOptions.fillColor(Color.parseColor(jsonObject.getString("fillColor")));
            }
            if (jsonObject.containsKey("lineJoinType")) {
                // Polygons use AMapPara.LineJoinType while polylines use
                // PolylineOptions.LineJoinType; both take the SDK's integer code.
                polygonOptions.lineJoinType(AMapPara.LineJoinType.valueOf(jsonObject.getIntValue("lineJoinType")));
            }
            if (jsonObject.containsKey("strokeColor")) {
                polygonOptions.strokeColor(Color.parseColor(jsonObject.getString("strokeColor")));
            }
            if (jsonObject.containsKey("strokeWidth")) {
                polygonOptions.strokeWidth(dp2px(jsonObject.getIntValue("strokeWidth")));
            }
            if (jsonObject.containsKey("visible")) {
                polygonOptions.visible(jsonObject.getBooleanValue("visible"));
            }
            if (jsonObject.containsKey("zIndex")) {
                polygonOptions.zIndex(jsonObject.getIntValue("zIndex"));
            }
        }
        return polygonOptions;
    }

    public static TextOptions convertToTextOptions(JSONObject jsonObject) {
        TextOptions textOptions = new TextOptions();
        if (jsonObject != null) {
            if (jsonObject.containsKey("alignX") && jsonObject.containsKey("alignY")) {
                // Both alignment values are required and are passed as the SDK's integer alignment
                // constants.
                textOptions.align(jsonObject.getIntValue("alignX"), jsonObject.getIntValue("alignY"));
            }
            if (jsonObject.containsKey("backgroundColor")) {
                textOptions.backgroundColor(Color.parseColor(jsonObject.getString("backgroundColor")));
            }
            if (jsonObject.containsKey("fontColor")) {
                textOptions.fontColor(Color.parseColor(jsonObject.getString("fontColor")));
            }
            if (jsonObject.containsKey("fontSize")) {
                // The font size is passed through unscaled; sp2px is not applied here.
                textOptions.fontSize(jsonObject.getIntValue("fontSize"));
            }
            if (jsonObject.containsKey("position")) {
                textOptions.position(convertToLatLng(jsonObject.getJSONObject("position")));
            }
            if (jsonObject.containsKey("rotate")) {
                textOptions.rotate(jsonObject.getFloatValue("rotate"));
            }
            if (jsonObject.containsKey("text")) {
                textOptions.text(jsonObject.getString("text"));
            }
            if (jsonObject.containsKey("visible")) {
                textOptions.visible(jsonObject.getBooleanValue("visible"));
            }
            if (jsonObject.containsKey("zIndex")) {
                textOptions.zIndex(jsonObject.getIntValue("zIndex"));
            }
        }
        return textOptions;
    }

    /**
     * Inverse of convertToLatLng using the same keys; a null point gives an empty object, which
     * reads back as (0, 0).
     */
    public static JSONObject convertLatLng(LatLng latLng) {
        JSONObject jsonObject = new JSONObject();
        if (latLng != null) {
            jsonObject.put("latitude", latLng.latitude);
            jsonObject.put("longitude", latLng.longitude);
        }
        return jsonObject;
    }

    public static JSONArray convertLatLngs(List<LatLng> latLngs) {
        JSONArray jsonArray = new JSONArray();
        if (latLngs != null && latLngs.size() > 0) {
            for (LatLng latLng : latLngs) {
                // Null elements are written as empty objects, so the array length always matches
                // the list size.
                jsonArray.add(convertLatLng(latLng));
            }
        }
        return jsonArray;
    }

    public static JSONObject convertLatLngBounds(LatLngBounds latLngBounds) {
        JSONObject jsonObject = new JSONObject();
        if (latLngBounds != null) {
            // Writes the same southwest and northeast keys that convertToLatLngBounds requires, so
            // the output can be read back into bounds.
            jsonObject.put("southwest", convertLatLng(latLngBounds.southwest));
            jsonObject.put("northeast", convertLatLng(latLngBounds.northeast));
        }
        return jsonObject;
    }

    public static JSONObject convertCameraPosition(CameraPosition cameraPosition) {
        JSONObject jsonObject = new JSONObject();
        if (cameraPosition != null) {
            jsonObject.put("target", convertLatLng(cameraPosition.target));
            jsonObject.put("zoom", cameraPosition.zoom);
            jsonObject.put("tilt", cameraPosition.tilt);
            jsonObject.put("bearing", cameraPosition.bearing);
            // isAbroad is written for the caller but is not read back by convertToCameraPosition,
            // which ignores unknown keys.
            jsonObject.put("isAbroad", cameraPosition.isAbroad);
        }
        return jsonObject;
    }

    public static int dp2px(float dp) {
        // Multiplies dp by the metrics density and truncates toward zero, e.g. 10.5 dp at density
        // 3.0 is 31.5 and becomes 31.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, sDisplayMetrics);
    }

    public static int sp2px(float sp) {
        // Uses scaledDensity, so the result also follows the user's font-size setting, and it
        // truncates like dp2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, sDisplayMetrics);
    }
}
