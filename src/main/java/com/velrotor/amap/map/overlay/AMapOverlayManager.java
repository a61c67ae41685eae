/*
 * Keeps the overlays added to an AMap (markers, polylines, circles, polygons) in one map per type,
 * keyed by a string id, so that JS callers can update, find or remove them by id later. Each add
 * method builds options with GaodeMapConverter, adds the overlay to the map, takes the id from the
 * JSON or makes a random one, removes any overlay already stored under that id, stores the new one
 * and passes the id to the JS callback. Markers may also have an AMapMoveMarker, created on demand
 * and held in a second map under the same id. Removing a marker stops and drops that move wrapper
 * first. Finding an id from an overlay object scans the map and compares by reference.
 */
package com.velrotor.amap.map.overlay;

import android.content.Context;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.velrotor.amap.base.GaodeCustomView;
import com.velrotor.amap.map.GaodeMapConverter;
import com.velrotor.amap.map.overlay.marker.AMapMoveMarker;
import com.velrotor.amap.util.MD5Util;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 覆盖物管理器
 */

public class AMapOverlayManager {

    // 标记点容器
    private Map<String, Marker> mMarkerMap = new HashMap<>();

    // 移动标记点容器
    private Map<String, AMapMoveMarker> mMoveMarkerMap = new HashMap<>();

    // 线
    private Map<String, Polyline> mPolylineMap = new HashMap<>();

    // 圆
    private Map<String, Circle> mCircleMap = new HashMap<>();

    // 面
    private Map<String, Polygon> mPolygonMap = new HashMap<>();


    /**
     * 添加标记点
     *
     * @param aMap
     * @param context
     * @param jsonObject
     * @param jsCallback
     */
    public void addMarker(AMap aMap, Context context, JSONObject jsonObject, UniJSCallback jsCallback) {
        // The id stays empty when aMap is null or the map returns no marker, and the callback
        // still receives that empty string, so the JS side can tell that nothing was stored.
        String id = "";
        if (aMap != null) {
            Marker marker = aMap.addMarker(GaodeMapConverter.convertToMarkerOptions(context, jsonObject));
            if (marker != null) {
                // A "markerId" key whose value is JSON null makes getString return null, so the
                // marker is then stored under a null key, which HashMap allows.
                if (jsonObject != null && jsonObject.containsKey("markerId")) {
                    id = jsonObject.getString("markerId");
                } else {
                    id = MD5Util.random();
                }
                // The new marker is already on the map, so only the old marker with this id is
                // taken off. Because removeMarker also stops and drops any AMapMoveMarker under
                // this id, the reused id starts with no animation state, and getMoveMarker will
                // build a fresh wrapper around the new marker.
                removeMarker(id); // 同一id的旧图层先移除
                mMarkerMap.put(id, marker);
            }
        }
        if (jsCallback != null) {
            // The callback runs on every path, success or not, so a JS caller waiting on it always
            // gets an answer.
            jsCallback.invoke(id);
        }
    }

    /**
     * 更新标记点
     *
     * @param context
     * @param jsonObject
     */
    public void updateMarker(Context context, JSONObject jsonObject) {
        if (jsonObject != null) {
            // A missing or unknown markerId makes the whole update a no-op. After that, each
            // property is applied only when its key is present, so a partial JSON changes only the
            // fields it names.
            Marker marker = getMarker(jsonObject.getString("markerId"));
            if (marker != null) {
                if (jsonObject.containsKey("alpha")) {
                    marker.setAlpha(jsonObject.getFloatValue("alpha"));
                }
                if (jsonObject.containsKey("anchorU") && jsonObject.containsKey("anchorV")) {
                    marker.setAnchor(jsonObject.getFloatValue("anchorU"), jsonObject.getFloatValue("anchorV"));
                }
                if (jsonObject.containsKey("clickable")) {
                    marker.setClickable(jsonObject.getBooleanValue("clickable"));
                }
                if (jsonObject.containsKey("draggable")) {
                    marker.setDraggable(jsonObject.getBooleanValue("draggable"));
                }
                if (jsonObject.containsKey("flat")) {
                    marker.setFlat(jsonObject.getBooleanValue("flat"));
                }
                if (jsonObject.containsKey("icon")) {
                    marker.setIcon(GaodeMapConverter.convertToBitmapDescriptor(jsonObject.getJSONObject("icon")));
                }
                if (jsonObject.containsKey("icons")) {
                    marker.setIcons(GaodeMapConverter.convertToBitmapDescriptors(jsonObject.getJSONArray("icons")));
                }
                // This runs after "icon" and "icons", so when the JSON holds both, the icon drawn
                // from the custom view wins.
                if (jsonObject.containsKey("custom")) {
                    GaodeCustomView customView = new GaodeCustomView(context);
                    customView.setView(jsonObject.getJSONObject("custom"));
                    // The view is rendered to a bitmap once, so later changes to customView do not
                    // reach the marker.
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(customView);
                    marker.setIcon(bitmapDescriptor);
                }
                if (jsonObject.containsKey("period")) {
                    marker.setPeriod(jsonObject.getIntValue("period"));
                }
                if (jsonObject.containsKey("position")) {
                    marker.setPosition(GaodeMapConverter.convertToLatLng(jsonObject.getJSONObject("position")));
                }
                if (jsonObject.containsKey("rotateAngle")) {
                    marker.setRotateAngle(jsonObject.getFloatValue("rotateAngle"));
                }
                if (jsonObject.containsKey("title")) {
                    marker.setTitle(jsonObject.getString("title"));
                }
                if (jsonObject.containsKey("visible")) {
                    marker.setVisible(jsonObject.getBooleanValue("visible"));
                }
                if (jsonObject.containsKey("zIndex")) {
                    marker.setZIndex(jsonObject.getIntValue("zIndex"));
                }
                // Only the presence of the key is checked here and in the three action keys below,
                // so "setToTop": false still brings the marker to the top.
                if (jsonObject.containsKey("setToTop")) {
                    marker.setToTop();
                }
                if (jsonObject.containsKey("startAnimation")) {
                    marker.startAnimation();
                }
                if (jsonObject.containsKey("showInfoWindow")) {
                    marker.showInfoWindow();
                }
                // When both info-window keys are present, hide runs last, so the window ends up
                // hidden.
                if (jsonObject.containsKey("hideInfoWindow")) {
                    marker.hideInfoWindow();
                }
            }
        }
    }

    /**
     * 删除图层
     *
     * @param markerId
     */
    public void removeMarker(String markerId) {
        // The move wrapper is stopped first so that its pending Handler callbacks no longer move a
        // marker that is about to be removed.
        removeMoveMarker(markerId);
        Marker marker = mMarkerMap.get(markerId);
        if (marker != null) {
            marker.remove();
            mMarkerMap.remove(markerId);
        }
    }

    /**
     * 删除全部图层
     */
    public void removeAllMarkers() {
        removeAllMoveMarkers();
        // Each stored marker is assumed to be non-null, because get() is called on it directly.
        for (String id : mMarkerMap.keySet()) {
            Marker marker = mMarkerMap.get(id);
            marker.remove();
        }
        // The map is cleared after the loop instead of removing entries inside it, because
        // removing from a HashMap while iterating its keySet would throw
        // ConcurrentModificationException.
        mMarkerMap.clear();
    }

    /**
     * 判断是否存在图层
     *
     * @param markerId
     * @return
     */
    public boolean hasMarker(String markerId) {
        return mMarkerMap.containsKey(markerId);
    }

    /**
     * 获取图层id
     *
     * @param marker
     */
    public String getMarkerId(Marker marker) {
        // The scan is linear and uses ==, so only the exact stored instance matches. The first
        // matching key is returned, and null if the marker was never stored here.
        for (String key : mMarkerMap.keySet()) {
            if (marker == mMarkerMap.get(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 获取图层
     *
     * @param markerId
     * @return
     */
    public Marker getMarker(String markerId) {
        return mMarkerMap.get(markerId);
    }

    /**
     * 判断是否存在移动图层
     *
     * @param markerId
     * @return
     */
    public boolean hasMoveMarker(String markerId) {
        return mMoveMarkerMap.containsKey(markerId);
    }

    /**
     * 获取移动图层
     */
    public AMapMoveMarker getMoveMarker(String markerId) {
        // The wrapper is cached, so repeated calls return the same instance with its path,
        // progress and listener kept. The result is null when no marker is stored under this id.
        AMapMoveMarker moveMarker = mMoveMarkerMap.get(markerId);
        // 新建
        if (moveMarker == null) {
            Marker marker = mMarkerMap.get(markerId);
            if (marker != null) {
                moveMarker = new AMapMoveMarker(marker);
                mMoveMarkerMap.put(markerId, moveMarker);
            }
        }
        return moveMarker;
    }

    /**
     * 移除移动图层
     *
     * @param markerId
     */
    public void removeMoveMarker(String markerId) {
        AMapMoveMarker moveMarker = mMoveMarkerMap.get(markerId);
        if (moveMarker != null) {
            // Stopping only removes the pending step callback. The marker stays where the
            // animation left it.
            moveMarker.stopMove();
            mMoveMarkerMap.remove(markerId);
        }
    }

    /**
     * 移除全部移动图层
     */
    public void removeAllMoveMarkers() {
        // Each wrapper is stopped before the map is cleared, so no Handler keeps stepping a marker
        // that is no longer tracked.
        Collection<AMapMoveMarker> moveMarkers = mMoveMarkerMap.values();
        for (AMapMoveMarker moveMarker : moveMarkers) {
            moveMarker.stopMove();
        }
        mMoveMarkerMap.clear();
    }

    /**
     * 添加线
     *
     * @param aMap
     * @param jsonObject
     * @param jsCallback
     */
    public void addPolyline(AMap aMap, JSONObject jsonObject, UniJSCallback jsCallback) {
        // This follows the same flow as addMarker: the id stays empty if nothing was added, an id
        // is taken from "polylineId" or made at random, an older polyline with the same id is
        // removed, and the callback always runs.
        String id = "";
        if (aMap != null) {
            Polyline polyline = aMap.addPolyline(GaodeMapConverter.convertToPolylineOptions(jsonObject));
            if (polyline != null) {
                if (jsonObject != null && jsonObject.containsKey("polylineId")) {
                    id = jsonObject.getString("polylineId");
                } else {
                    id = MD5Util.random();
                }
                removePolyline(id); // 同一id的旧图层先移除
                mPolylineMap.put(id, polyline);
            }
        }
        if (jsCallback != null) {
            jsCallback.invoke(id);
        }
    }

    /**
     * 更新线
     *
     * @param jsonObject
     */
    public void updatePolyline(JSONObject jsonObject) {
        if (jsonObject != null) {
            // A missing or unknown polylineId does nothing, and only the keys present in the JSON
            // are applied.
            Polyline polyline = getPolyline(jsonObject.getString("polylineId"));
            if (polyline != null) {
                if (jsonObject.containsKey("points")) {
                    polyline.setPoints(GaodeMapConverter.convertToLatLngs(jsonObject.getJSONArray("points")));
                }
                if (jsonObject.containsKey("dottedLine")) {
                    polyline.setDottedLine(jsonObject.getBooleanValue("dottedLine"));
                }
                if (jsonObject.containsKey("color")) {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, and nothing here catches it, so an unparsable color ends the update
                    // early and leaves the later keys unapplied.
                    polyline.setColor(Color.parseColor(jsonObject.getString("color")));
                }
                if (jsonObject.containsKey("customTexture")) {
                    polyline.setCustomTexture(GaodeMapConverter.convertToBitmapDescriptor(jsonObject.getJSONObject("customTexture"), 180f));
                }
                if (jsonObject.containsKey("geodesic")) {
                    polyline.setGeodesic(jsonObject.getBooleanValue("geodesic"));
                }
                if (jsonObject.containsKey("width")) {
                    // The width value goes through GaodeMapConverter.dp2px before it is set,
                    // unlike zIndex, which is passed through unchanged.
                    polyline.setWidth(GaodeMapConverter.dp2px(jsonObject.getFloatValue("width")));
                }
                if (jsonObject.containsKey("visible")) {
                    polyline.setVisible(jsonObject.getBooleanValue("visible"));
                }
                if (jsonObject.containsKey("zIndex")) {
                    polyline.setZIndex(jsonObject.getIntValue("zIndex"));
                }
            }
        }
    }

    /**
     * 删除线
     *
     * @param polylineId
     */
    public void removePolyline(String polylineId) {
        // Removing a polyline does not touch any AMapMoveMarker that was given this polyline as
        // its trail. The wrapper keeps its reference to it.
        Polyline polyline = getPolyline(polylineId);
        if (polyline != null) {
            polyline.remove();
            mPolylineMap.remove(polylineId);
        }
    }

    /**
     * 删除全部线
     */
    public void removeAllPolylines() {
        // The loop calls remove() on each value directly, so every stored value is assumed to be
        // non-null. The entries are cleared only after the loop has finished.
        for (String key : mPolylineMap.keySet()) {
            mPolylineMap.get(key).remove();
        }
        mPolylineMap.clear();
    }

    /**
     * 是否存在线
     *
     * @param polylineId
     * @return
     */
    public boolean hasPolyline(String polylineId) {
        return mPolylineMap.containsKey(polylineId);
    }

    /**
     * 获取线id
     *
     * @param polyline
     */
    public String getPolylineId(Polyline polyline) {
        // This compares by reference and returns the first key that holds this exact instance, or
        // null.
        for (String key : mPolylineMap.keySet()) {
            if (polyline == mPolylineMap.get(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 获取线
     *
     * @param polylineId
     * @return
     */
    public Polyline getPolyline(String polylineId) {
        return mPolylineMap.get(polylineId);
    }

    /**
     * 添加圆
     *
     * @param aMap
     * @param jsonObject
     * @param jsCallback
     */
    public void addCircle(AMap aMap, JSONObject jsonObject, UniJSCallback jsCallback) {
        // This follows the add flow used for markers and lines, with "circleId" as the caller's
        // id. There is no update method for circles, so changing one means adding it again under
        // the same id.
        String id = "";
        if (aMap != null) {
            Circle circle = aMap.addCircle(GaodeMapConverter.convertToCircleOptions(jsonObject));
            if (circle != null) {
                if (jsonObject != null && jsonObject.containsKey("circleId")) {
                    id = jsonObject.getString("circleId");
                } else {
                    id = MD5Util.random();
                }
                removeCircle(id); // 同一id的旧图层先移除
                mCircleMap.put(id, circle);
            }
        }
        if (jsCallback != null) {
            jsCallback.invoke(id);
        }
    }

    /**
     * 删除圆
     *
     * @param circleId
     */
    public void removeCircle(String circleId) {
        // An unknown id is ignored, so removeCircle is safe to call before an add, which addCircle
        // relies on.
        Circle circle = getCircle(circleId);
        if (circle != null) {
            circle.remove();
            mCircleMap.remove(circleId);
        }
    }

    /**
     * 移除全部圆
     */
    public void removeAllCircles() {
        for (String key : mCircleMap.keySet()) {
            mCircleMap.get(key).remove();
        }
        mCircleMap.clear();
    }

    /**
     * 是否存在圆
     *
     * @param circleId
     * @return
     */
    public boolean hasCircle(String circleId) {
        return mCircleMap.containsKey(circleId);
    }

    /**
     * 获取圆id
     *
     * @param circle
     */
    public String getCircleId(Circle circle) {
        // This scans by reference identity and returns the first matching key, or null when the
        // circle is not stored.
        for (String key : mCircleMap.keySet()) {
            if (circle == mCircleMap.get(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 获取圆
     *
     * @param circleId
     * @return
     */
    public Circle getCircle(String circleId) {
        return mCircleMap.get(circleId);
    }

    /**
     * 添加面
     *
     * @param aMap
     * @param jsonObject
     * @param jsCallback
     */
    public void addPolygon(AMap aMap, JSONObject jsonObject, UniJSCallback jsCallback) {
        // This follows the add flow used for the other overlays, with "polygonId" as the caller's
        // id. There is no update method for polygons, so changing one means adding it again under
        // the same id.
        String id = "";
        if (aMap != null) {
            Polygon polygon = aMap.addPolygon(GaodeMapConverter.convertToPolygonOptions(jsonObject));
            if (polygon != null) {
                if (jsonObject != null && jsonObject.containsKey("polygonId")) {
                    id = jsonObject.getString("polygonId");
                } else {
                    id = MD5Util.random();
                }
                removePolygon(id); // 同一id的旧图层先移除
                mPolygonMap.put(id, polygon);
            }
        }
        if (jsCallback != null) {
            jsCallback.invoke(id);
        }
    }

    /**
     * 删除面
     *
     * @param polygonId
     */
    public void removePolygon(String polygonId) {
        // An unknown id is ignored, which is what lets addPolygon call this before every store.
        Polygon polygon = getPolygon(polygonId);
        if (polygon != null) {
            polygon.remove();
            mPolygonMap.remove(polygonId);
        }
    }

    /**
     * 移除全部面
     */
    public void removeAllPolygons() {
        // Each polygon is taken off the map first, and the map is then cleared in one step after
        // the loop.
        for (String key : mPolygonMap.keySet()) {
            mPolygonMap.get(key).remove();
        }
        mPolygonMap.clear();
    }

    /**
     * 是否存在面
     *
     * @param polygonId
     * @return
     */
    public boolean hasPolygon(String polygonId) {
        return mPolygonMap.containsKey(polygonId);
    }

    /**
     * 获取面id
     *
     * @param polygon
     */
    public String getPolygonId(Polygon polygon) {
        // This scans by reference identity and returns the first matching key, or null when the
        // polygon is not stored.
        for (String key : mPolygonMap.keySet()) {
            if (polygon == mPolygonMap.get(key)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 获取面
     *
     * @param polygonId
     * @return
     */
    public Polygon getPolygon(String polygonId) {
        return mPolygonMap.get(polygonId);
    }
}
