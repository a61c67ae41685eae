/*
 * Exposes an AMap map view to uni-app JavaScript: methods marked @UniJSMethod reach the native map
 * through getAMap, which finds the TextureMapView child of the host FrameLayout, caches it and its
 * AMap, and on that first success registers this component as map-click, POI, long-press, marker,
 * drag and polyline listener. Setters forward values to AMap or its UiSettings and do nothing
 * while no map view can be found, and getters answer through the passed callback only when one is
 * found. Markers, polylines, circles, polygons and moving markers are delegated to an
 * AMapOverlayManager, and route overlays to an AMapRouteOverLayManager, both built in the
 * constructor. Map events go back to JavaScript through the one keep-alive callback stored by
 * zm_setMapCallback, so that call should come first. clear, run on destroy, removes overlays,
 * unregisters listeners and drops the cached map, view and callback.
 */
package com.velrotor.amap.map;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polyline;
import com.velrotor.amap.map.overlay.AMapOverlayManager;
import com.velrotor.amap.map.overlay.marker.AMapMoveMarker;
import com.velrotor.amap.map.overlay.routeoverlay.AMapRouteOverLayManager;
import com.velrotor.amap.util.BitmapUtil;
import com.velrotor.amap.util.CallbackUtil;
import com.velrotor.amap.util.ConvertUtil;
import com.velrotor.amap.util.GlideImageUtil;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.weex_amap.component.WXAMapViewComponent;

import java.util.List;

/**
 * 地图Component
 */
public class GaodeMapComponent extends WXAMapViewComponent implements AMap.OnMapClickListener, AMap.OnPOIClickListener, AMap.OnMapLongClickListener, AMap.OnMarkerClickListener, AMap.OnMarkerDragListener, AMap.OnPolylineClickListener, AMapMoveMarker.OnStepListener {

    /**
     * Cached by getTextureMapView once a TextureMapView child is found; null before that and again
     * after clear, which makes the next lookup walk the host view anew.
     */
    private TextureMapView mTextureMapView = null;
    /**
     * Cached by getAMap in the same step that registers the listeners, so a non-null value means
     * this component is registered on that map and clear must unregister before nulling it.
     */
    private AMap mAMap = null;

    /**
     * Keeps the overlays created from JavaScript under string ids, and turns native Marker and
     * Polyline objects back into those ids for the event handlers below.
     */
    private AMapOverlayManager mOverlayManager = null;
    /**
     * Handles the route overlays; zm_addAllRouteOverlays is the only route method here that needs
     * a resolved map.
     */
    private AMapRouteOverLayManager mRouteOverLayManager = null;

    /**
     * Both managers exist before any view does, so overlay calls made before the map is found
     * still reach a manager; the add calls then pass on whatever getAMap returns, which may be
     * null.
     */
    public GaodeMapComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basic) {
        super(instance, parent, basic);
        mOverlayManager = new AMapOverlayManager();
        mRouteOverLayManager = new AMapRouteOverLayManager();
    }


    @Override
    public void createViewImpl() {
        super.createViewImpl();
        // Fired only after super.createViewImpl has returned, so page handlers run after the
        // parent's view setup.
        fireEvent("onViewCreated");
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The activity going away and the component being destroyed both run clear, so it can run
        // twice; the second pass finds mAMap already null and skips unregistering.
        clear();
    }

    @Override
    public void destroy() {
        super.destroy();
        clear();
    }

    /**
     * 获取地图
     * @return TextureMapView
     */
    private TextureMapView getTextureMapView() {

        // Return the cached view without walking the children again.
        if (mTextureMapView != null) {
            return mTextureMapView;
        }

        // Fills the static display metrics the converter keeps; this runs on every call until a
        // view is cached, including calls that then return null.
        GaodeMapConverter.sDisplayMetrics = getContext().getResources().getDisplayMetrics();

        FrameLayout frameLayout = getHostView();
        // No host view yet, for example before createViewImpl; callers see null and skip their
        // work.
        if (frameLayout == null) {
            return null;
        }

        // Only direct children are checked and the first TextureMapView wins; if none is present
        // nothing is cached and the next call searches again.
        for (int index=0; index<frameLayout.getChildCount(); index++) {
            View childView = frameLayout.getChildAt(index);
            if (childView instanceof TextureMapView) {
                mTextureMapView = (TextureMapView)childView;
                return mTextureMapView;
            }
        }

        return null;
    }

    /**
     * 获取高德地图
     * @return AMap
     */
    private AMap getAMap() {
        // Once cached, the map is returned as is, so the listener registration below happens only
        // on the first successful lookup.
        if (mAMap != null) {
            return mAMap;
        }

        TextureMapView textureMapView = getTextureMapView();
        if (textureMapView != null) {
            // Each listener is added here once per cached map; if no view was found mAMap stays
            // null and registration is tried again on the next call.
            mAMap = textureMapView.getMap();
            mAMap.addOnMapClickListener(this);
            mAMap.addOnPOIClickListener(this);
            mAMap.addOnMapLongClickListener(this);
            mAMap.addOnMarkerClickListener(this);
            mAMap.addOnMarkerDragListener(this);
            mAMap.addOnPolylineClickListener(this);
        }

        return mAMap;
    }

    /**
     * Removes all markers, polylines, circles, polygons and route overlays through the managers
     * first, then unregisters listeners and forgets the map, view and event callback.
     */
    private void clear() {

        zm_removeAllMarkers();
        zm_removeAllPolylines();
        zm_removeAllCircles();
        zm_removeAllPolygons();
        zm_removeAllRouteOverlays();

        // mAMap is null when getAMap never succeeded, in which case no listener was ever added.
        if (mAMap != null) {
            mAMap.removeOnMapClickListener(this);
            mAMap.removeOnPOIClickListener(this);
            mAMap.removeOnMapLongClickListener(this);
            mAMap.removeOnMarkerClickListener(this);
            mAMap.removeOnMarkerDragListener(this);
            mAMap.removeOnPolylineClickListener(this);
        }

        mTextureMapView = null;
        mAMap = null;
        // After this, events that still arrive pass a null callback to CallbackUtil until
        // zm_setMapCallback is called again.
        mMapCallback = null;
    }

    /**
     * callback
     */
    private UniJSCallback mMapCallback = null;

    @UniJSMethod
    public void zm_setMapCallback(UniJSCallback onMapCallback) {
        // Stored before getAMap runs, so the listeners registered by that call already have a
        // callback to report to.
        mMapCallback = onMapCallback;
        // Resolving the map here registers the listeners even if no other map call has been made
        // yet; without it, events would only start after some other method resolved the map.
        getAMap();
    }

    /**
     * 设置定位图标样式
     * @param style
     */
    @UniJSMethod
    public void zm_setMyLocationStyle(JSONObject style) {
        // Like the other setters, this does nothing while the map view is not found, and the value
        // is not kept to apply later.
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setMyLocationStyle(GaodeMapConverter.convertToMyLocationStyle(style));
        }
    }

    /**
     * 显示定位图层
     * @param show
     */
    @UniJSMethod
    public void zm_setMyLocationEnabled(boolean show) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setMyLocationEnabled(show);
        }
    }

    /**
     * 是否显示室内地图
     * @param show
     */
    @UniJSMethod
    public void zm_showIndoorMap(boolean show) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.showIndoorMap(show);
        }
    }

    /**
     * 设置地图类型
     * @param type
     */
    @UniJSMethod
    public void zm_setMapType(int type) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // The int is handed to AMap unchanged, with no range check here.
            aMap.setMapType(type);
        }
    }

    /**
     * 是否开启交通图层
     * @param trafficEnabled
     */
    @UniJSMethod
    public void zm_setTrafficEnabled(boolean trafficEnabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setTrafficEnabled(trafficEnabled);
        }
    }

    /**
     * 设置地图语言
     * @param language
     */
    @UniJSMethod
    public void zm_setMapLanguage(String language) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setMapLanguage(language);
        }
    }

    /**
     * 设置地图样式
     * @param customMapStyleOptions
     */
    @UniJSMethod
    public void zm_setCustomMapStyle(JSONObject customMapStyleOptions) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // fastjson binds the JSON fields to the CustomMapStyleOptions bean by property name
            // before AMap applies it.
            aMap.setCustomMapStyle(JSON.toJavaObject(customMapStyleOptions, CustomMapStyleOptions.class));
        }
    }

    /**
     * Returns null when the map is not resolved, letting every UiSettings setter and getter below
     * share one null check.
     */
    private UiSettings getUiSettings() {
        UiSettings uiSettings = null;
        AMap aMap = getAMap();
        if (aMap != null) {
            uiSettings = aMap.getUiSettings();
        }

        return uiSettings;
    }

    /**
     * 设置缩放按钮是否显示
     * @param enabled
     */
    @UniJSMethod
    public void zm_setZoomControlsEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setZoomControlsEnabled(enabled);
        }
    }

    /**
     * 设置缩放按钮位置
     * @param position
     */
    @UniJSMethod
    public void zm_setZoomPosition(int position) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setZoomPosition(position);
        }
    }

    /**
     * 获取缩放按钮位置
     * @param callback
     */
    @UniJSMethod
    public void zm_getZoomPosition(UniJSCallback callback) {
        // When the map is unresolved the callback is never invoked, so the JavaScript side gets no
        // answer rather than an error.
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            int position = uiSettings.getZoomPosition();
            if (callback != null) {
                callback.invoke(position);
            }
        }
    }

    /**
     * 设置指南针的启用状态
     * @param compassEnabled
     */
    @UniJSMethod
    public void zm_setCompassEnabled(boolean compassEnabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setCompassEnabled(compassEnabled);
        }
    }

    /**
     * 设置定位按钮状态
     * @param enabled
     */
    @UniJSMethod
    public void zm_setMyLocationButtonEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setMyLocationButtonEnabled(enabled);
        }
    }

    /**
     * 设置是否显示比例尺
     * @param enabled
     */
    @UniJSMethod
    public void zm_setScaleControlsEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setScaleControlsEnabled(enabled);
        }
    }

    /**
     * 设置Logo位置
     * @param position Logo位置
     */
    @UniJSMethod
    public void zm_setLogoPosition(int position) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setLogoPosition(position);
        }
    }

    @UniJSMethod
    public void zm_setZoomGesturesEnabled(boolean enabled) {
        // The gesture setters change one flag each; zm_setAllGesturesEnabled below sets them
        // together.
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setZoomGesturesEnabled(enabled);
        }
    }

    @UniJSMethod
    public void zm_setScrollGesturesEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setScrollGesturesEnabled(enabled);
        }
    }

    @UniJSMethod
    public void zm_setRotateGesturesEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setRotateGesturesEnabled(enabled);
        }
    }

    @UniJSMethod
    public void zm_setTiltGesturesEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setTiltGesturesEnabled(enabled);
        }
    }

    @UniJSMethod
    public void zm_setAllGesturesEnabled(boolean enabled) {
        // The zm_is...GesturesEnabled getters that follow read back the flags through UiSettings,
        // so they report the state this call leaves.
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setAllGesturesEnabled(enabled);
        }
    }

    @UniJSMethod
    public void zm_isZoomGesturesEnabled(UniJSCallback callback) {
        // The gesture getters answer with a plain boolean and, like the other getters, stay silent
        // when the map is unresolved or the callback is null.
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            boolean enabled = uiSettings.isZoomGesturesEnabled();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    @UniJSMethod
    public void zm_isScrollGesturesEnabled(UniJSCallback callback) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            boolean enabled = uiSettings.isScrollGesturesEnabled();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    @UniJSMethod
    public void zm_isRotateGesturesEnabled(UniJSCallback callback) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            boolean enabled = uiSettings.isRotateGesturesEnabled();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    @UniJSMethod
    public void zm_isTiltGesturesEnabled(UniJSCallback callback) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            boolean enabled = uiSettings.isTiltGesturesEnabled();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    /**
     * 设定中心点的位置，即设置用户自定义的地图中心点
     * @param centerX
     * @param centerY
     */
    @UniJSMethod
    public void zm_setPointToCenter(int centerX, int centerY) {
        // The coordinates are screen pixels passed unchanged; unlike the padding in
        // zm_setVisibleMapBounds they are not run through dp2px.
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.setPointToCenter(centerX, centerY);
        }
    }

    /**
     * 设置手势放大缩小是否以地图中心点为中心点进行手势操作
     * @param scaleEnabled
     */
    @UniJSMethod
    public void zm_setGestureScaleByMapCenter(boolean scaleEnabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setGestureScaleByMapCenter(scaleEnabled);
        }
    }

    /**
     * 设置地图的可视区域
     * {
     *     bounds: {
     *         southwest: {latitude: 0, longitude: 0,},
     *         northeast: { latitude: 43.220147, longitude: 129.538442, }
     *     },
     *     animated: true,
     *     paddingLeft: 100,
     *     paddingRight: 100,
     *     paddingTop: 100,
     *     paddingBottom: 100,
     * }
     * @param params 参数
     */
    @UniJSMethod
    public void zm_setVisibleMapBounds(JSONObject params) {

        AMap aMap = getAMap();
        // A missing map and missing params both end the call with no camera change.
        if (aMap == null || params == null) {
            return;
        }

        JSONObject bounds = params.getJSONObject("bounds");

        // When the converter gives null, for example because "bounds" is absent, nothing below
        // runs and the camera stays put.
        LatLngBounds latLngBounds = GaodeMapConverter.convertToLatLngBounds(bounds);
        if (latLngBounds != null) {

            // Each padding is read with getIntValue, so a missing key yields 0, and is converted
            // with dp2px before AMap fits the bounds inside the view less those margins.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBoundsRect(latLngBounds,
                    GaodeMapConverter.dp2px(params.getIntValue("paddingLeft")),
                    GaodeMapConverter.dp2px(params.getIntValue("paddingRight")),
                    GaodeMapConverter.dp2px(params.getIntValue("paddingTop")),
                    GaodeMapConverter.dp2px(params.getIntValue("paddingBottom"))
                    );

            // Animation is the default: only a present "animated" key whose value reads false
            // makes the camera jump instead.
            boolean animated = params.containsKey("animated") ? params.getBooleanValue("animated") : true;
            if (animated) {
                aMap.animateCamera(cameraUpdate);
            } else {
                aMap.moveCamera(cameraUpdate);
            }
        }
    }

    /**
     * 移动地图
     * @param cameraUpdate
     */
    @UniJSMethod
    public void zm_moveCamera(JSONObject cameraUpdate) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // Jumps at once with no completion report; zm_animateCamera is the variant that tells
            // JavaScript about finish or cancel.
            aMap.moveCamera(GaodeMapConverter.convertToCameraUpdate(cameraUpdate));
        }
    }

    /**
     * 动画移动地图
     * @param cameraUpdate
     * @param duration
     * @param jsCallback
     */
    @UniJSMethod
    public void zm_animateCamera(JSONObject cameraUpdate, int duration, final UniJSCallback jsCallback) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // duration goes to AMap as the animation length; the result is reported through
            // CallbackUtil.onCallback with the name onFinish or onCancel and a null payload.
            aMap.animateCamera(GaodeMapConverter.convertToCameraUpdate(cameraUpdate), duration, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    CallbackUtil.onCallback("onFinish", null, jsCallback);
                }

                @Override
                public void onCancel() {
                    CallbackUtil.onCallback("onCancel", null, jsCallback);
                }
            });
        }
    }

    /**
     * 限制地图显示范围
     * @param bounds
     */
    @UniJSMethod
    public void zm_setMapStatusLimits(JSONObject bounds) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // The converted bounds go to AMap as they come back from the converter.
            aMap.setMapStatusLimits(GaodeMapConverter.convertToLatLngBounds(bounds));
        }
    }

    /**
     * 获取截屏
     * @param callback
     */
    @UniJSMethod
    public void zm_getMapScreenShot(final UniJSCallback callback) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // AMap delivers the shot asynchronously; only the two-argument overload does any work.
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {

                }

                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                    // The bitmap is encoded by ConvertUtil.convertBitmap and sent together with
                    // the status code AMap passed.
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("bitmap", ConvertUtil.convertBitmap(bitmap));
                        result.put("status", status);
                        callback.invoke(result);
                    }
                }
            });
        }
    }

    /**
     * 获取截屏并保存到文件
     * @param path
     * @param callback
     */
    @UniJSMethod
    public void zm_getMapScreenShotWithFile(final String path, final UniJSCallback callback) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {

                }

                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {
                    // Saving runs before the callback, and the reported path is the requested one,
                    // not a value returned by the save.
                    BitmapUtil.saveBitmap(bitmap, path);
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("path", path);
                        result.put("status", status);
                        callback.invoke(result);
                    }
                }
            });
        }
    }

    /**
     * 截图
     * @param callback
     * @param options {"path": "/mnt/sdcard/amap.png"}
     */
    @UniJSMethod
    public void zm_takeSnapshot(final JSONObject options, final UniJSCallback callback) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                @Override
                public void onMapScreenShot(Bitmap bitmap) {

                }

                @Override
                public void onMapScreenShot(Bitmap bitmap, int status) {

                    // Defaults are a JPEG file in the app's external cache directory, quality 100
                    // and size 0 by 0; each key in options overrides one default on its own.
                    String path = getContext().getExternalCacheDir().getAbsolutePath() + "/map_snapshot.jpeg";
                    int quality = 100;
                    int width = 0;
                    int height = 0;

                    if (options != null) {
                        if (options.containsKey("path")) {
                            path = options.getString("path");
                        }
                        if (options.containsKey("quality")) {
                            quality = options.getIntValue("quality");
                        }
                        if (options.containsKey("width")) {
                            width = options.getIntValue("width");
                        }
                        if (options.containsKey("height")) {
                            height = options.getIntValue("height");
                        }
                    }

                    // 保存图片
                    if (width > 0 && height > 0) {
                        // Resizing is used only when both sizes are positive; for example width
                        // 400 with height 0 falls back to the unscaled save at the given quality.
                        BitmapUtil.saveBitmap(bitmap, path, width, height, quality);
                    } else {
                        BitmapUtil.saveBitmap(bitmap, path, quality);
                    }

                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        // The path sent back is the one actually used, so JavaScript learns the
                        // default location when options gave none.
                        result.put("path", path);
                        result.put("status", status);
                        callback.invoke(result);
                    }
                }
            });
        }
    }

    @UniJSMethod
    public void zm_addMarker(JSONObject options, UniJSCallback callback) {
        // getAMap may return null here; the manager receives it as is, together with the context
        // and the JavaScript callback.
        mOverlayManager.addMarker(getAMap(), getContext(), options, callback);
    }

    @UniJSMethod
    public void updateMarker(JSONObject marker) {
        // Works on overlays the manager already holds, so no map lookup is made; the context is
        // passed along for the manager's use.
        mOverlayManager.updateMarker(getContext(), marker);
    }

    @UniJSMethod
    public void zm_removeMarker(String markerId) {
        // Removal goes through the manager by id alone, so no map lookup is needed.
        mOverlayManager.removeMarker(markerId);
    }

    @UniJSMethod
    public void zm_removeAllMarkers() {
        mOverlayManager.removeAllMarkers();
    }

    @UniJSMethod
    public void zm_addMoveMarker(String markerId) {
        // Creates nothing: it looks up an existing move marker and makes this component its step
        // listener so onMoveMarkerStep reaches JavaScript; an unknown id is ignored.
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            moveMarker.stepListener = this;
        }
    }

    @UniJSMethod
    public void zm_addMovePolyline(String markerId, String polylineId) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // The polyline is looked up by id in the same manager and passed on even if that
            // lookup finds nothing.
            moveMarker.setPolyline(mOverlayManager.getPolyline(polylineId));
        }
    }

    @UniJSMethod
    public void zm_addFollowPolyline(String markerId, String polylineId) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // Like zm_addMovePolyline, but sets the polyline the marker follows rather than its
            // movement path.
            moveMarker.setFollowPolyline(mOverlayManager.getPolyline(polylineId));
        }
    }

    /**
     * 设置跟随目标点位置
     * @param markerId
     * @param point LatlLng
     */
    @UniJSMethod
    public void zm_setFollowPoint(String markerId, JSONObject point) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // The point JSON is converted to a LatLng before being set as the follow target.
            moveMarker.setFollowPoint(GaodeMapConverter.convertToLatLng(point));
        }
    }

    @UniJSMethod
    public void zm_setFollowPoints(List<String> markerIds, JSONObject point) {
        // Each id goes through zm_setFollowPoint on its own, so unknown ids are skipped while the
        // rest are updated; a null or empty list does nothing.
        if (markerIds != null && markerIds.size() > 0) {
            for (String markerId : markerIds) {
                zm_setFollowPoint(markerId, point);
            }
        }
    }

    @UniJSMethod
    public void zm_removeMoveMarker(String markerId) {
        mOverlayManager.removeMoveMarker(markerId);
    }

    @UniJSMethod
    public void zm_removeAllMoveMarkers() {
        mOverlayManager.removeAllMoveMarkers();
    }

    @UniJSMethod
    public void zm_enableMoveMarkerRotate(String markerId, boolean enable) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // Sets the marker's rotation flag directly; it takes effect in whatever the move
            // marker does next.
            moveMarker.enableRotate = enable;
        }
    }

    @UniJSMethod
    public void zm_setMoveMarkerPoints(String markerId, JSONArray pointList, int totalTime) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // The whole point list is converted first and handed over with totalTime, the duration
            // the marker gets for the full path.
            moveMarker.setPoints(GaodeMapConverter.convertToLatLngs(pointList), totalTime);
        }
    }

    @UniJSMethod
    public void zm_setMoveMarkerPoint(String markerId, JSONObject point, int moveDuration) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // Moves toward a single converted point over moveDuration, as opposed to the path
            // setters around it.
            moveMarker.setPoint(GaodeMapConverter.convertToLatLng(point), moveDuration);
        }
    }

    @UniJSMethod
    public void zm_setMoveMarkerPathPoints(String markerId, JSONArray pathPoints, int velocity) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // Path points come with a velocity instead of a total time, so the duration follows
            // from the path length.
            moveMarker.setPathPoints(GaodeMapConverter.convertToLatLngs(pathPoints), velocity);
        }
    }

    @UniJSMethod
    public void zm_setMoveMarkerProgress(String markerId, int progress) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // The progress int is passed unchanged; its range is up to the move marker.
            moveMarker.setMoveProgress(progress);
        }
    }

    @UniJSMethod
    public void zm_startMoveMarker(String markerId) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // Starts movement over the points set by the earlier setters, so those calls should
            // come first.
            moveMarker.startSmoothMove();
        }
    }

    @UniJSMethod
    public void zm_stopMoveMarker(String markerId) {
        AMapMoveMarker moveMarker = mOverlayManager.getMoveMarker(markerId);
        if (moveMarker != null) {
            // Like the other move-marker calls, an unknown id is silently ignored.
            moveMarker.stopMove();
        }
    }

    @UniJSMethod
    public void zm_addPolyline(JSONObject options, UniJSCallback callback) {
        // Same pattern as zm_addMarker: the possibly null map, the options and the callback go
        // straight to the manager.
        mOverlayManager.addPolyline(getAMap(), options, callback);
    }

    @UniJSMethod
    public void zm_updatePolyline(JSONObject polyline) {
        // Updating needs no map lookup; the manager works on polylines it already holds.
        mOverlayManager.updatePolyline(polyline);
    }

    @UniJSMethod
    public void zm_removePolyline(final String polylineId) {
        // Removal is by id through the manager, which also clears the id that getPolylineId would
        // return.
        mOverlayManager.removePolyline(polylineId);
    }

    @UniJSMethod
    public void zm_removeAllPolylines() {
        mOverlayManager.removeAllPolylines();
    }

    @UniJSMethod
    public void zm_addAllRouteOverlays(JSONObject options) {

        AMap aMap = getAMap();
        // The overlays need a resolved map; without one the call has no effect.
        if (aMap == null || mRouteOverLayManager == null) {
            return ;
        }

        mRouteOverLayManager.addAllRouteOverlays(aMap, options, getContext());
    }

    @UniJSMethod
    public void zm_updateRouteOverLay(JSONObject params) {
        if (mRouteOverLayManager != null) {
            mRouteOverLayManager.updateRouteOverLay(params);
        }
    }

    @UniJSMethod
    public void zm_selectRouteOverlay(int index) {
        if (mRouteOverLayManager != null) {
            // The index goes to the manager unchecked, together with the context.
            mRouteOverLayManager.selectRouteOverlay(getContext(), index);
        }
    }

    @UniJSMethod
    public void zm_removeAllRouteOverlays() {
        if (mRouteOverLayManager != null) {
            mRouteOverLayManager.removeAllRouteOverlays();
        }
    }

    @UniJSMethod
    public void zm_addCircle(JSONObject circle, UniJSCallback callback) {
        // Circles, like polygons below, are created by the manager on whatever map getAMap
        // returns.
        mOverlayManager.addCircle(getAMap(), circle, callback);
    }

    @UniJSMethod
    public void zm_removeCircle(String circleId) {
        mOverlayManager.removeCircle(circleId);
    }

    @UniJSMethod
    public void zm_removeAllCircles() {
        mOverlayManager.removeAllCircles();
    }

    @UniJSMethod
    public void zm_addPolygon(JSONObject polygon, UniJSCallback callback) {
        mOverlayManager.addPolygon(getAMap(), polygon, callback);
    }

    @UniJSMethod
    public void zm_removePolygon(String polygonId) {
        mOverlayManager.removePolygon(polygonId);
    }

    @UniJSMethod
    public void zm_removeAllPolygons() {
        mOverlayManager.removeAllPolygons();
    }

    @UniJSMethod
    public void zm_addGroundOverlay(JSONObject params, UniJSCallback callback) {
        // Ground overlays use the handling inherited from WXAMapViewComponent, not the overlay
        // manager, so clear does not remove them.
        addGroundOverlay(params, callback);
    }

    @UniJSMethod
    public void zm_updateGroundOverlay(JSONObject params, UniJSCallback callback) {
        updateGroundOverlay(params, callback);
    }

    @UniJSMethod
    public void zm_removeGroundOverlay(JSONObject params, UniJSCallback callback) {
        removeGroundOverlay(params, callback);
    }

    @UniJSMethod
    public void zm_loadImage(JSONObject options, final UniJSCallback jsCallback) {
        // Glide preloads asynchronously; when the bitmap arrives it is encoded by
        // ConvertUtil.convertBitmap and sent to the callback.
        GlideImageUtil.preloadImage(getContext(), options, new GlideImageUtil.OnGlideImageListener() {
            @Override
            public void onGlideImage(Bitmap bitmap) {
                if (jsCallback != null) {
                    jsCallback.invoke(ConvertUtil.convertBitmap(bitmap));
                }
            }
        });
    }

    @UniJSMethod
    public void loadImage(String imagePath, final UniJSCallback jsCallback) {
        // Loads one image path and answers with the bitmap encoded by convertBitmap, the same
        // encoding as zm_loadImage.
        GlideImageUtil.loadImage(getContext(), imagePath, new GlideImageUtil.OnGlideImageListener() {
            @Override
            public void onGlideImage(Bitmap bitmap) {
                if (jsCallback != null) {
                    jsCallback.invoke(ConvertUtil.convertBitmap(bitmap));
                }
            }
        });
    }

    @UniJSMethod
    public void loadCircleImage(String imagePath, final UniJSCallback jsCallback) {
        // The circle and round variants encode through convertPNGBitmap, unlike loadImage and
        // zm_loadImage, which use convertBitmap.
        GlideImageUtil.loadCircleImage(getContext(), imagePath, new GlideImageUtil.OnGlideImageListener() {
            @Override
            public void onGlideImage(Bitmap bitmap) {
                if (jsCallback != null) {
                    jsCallback.invoke(ConvertUtil.convertPNGBitmap(bitmap));
                }
            }
        });
    }

    @UniJSMethod
    public void loadRoundImage(String imagePath, int roundRadius, final UniJSCallback jsCallback) {
        // roundRadius is handed to GlideImageUtil unchanged along with the path.
        GlideImageUtil.loadRoundImage(getContext(), imagePath, roundRadius, new GlideImageUtil.OnGlideImageListener() {
            @Override
            public void onGlideImage(Bitmap bitmap) {
                if (jsCallback != null) {
                    jsCallback.invoke(ConvertUtil.convertPNGBitmap(bitmap));
                }
            }
        });


    }

    @UniJSMethod
    public void zm_getLogoPosition(UniJSCallback callback) {
        // Like the other getters, the callback is skipped entirely when the map is unresolved.
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            int position = uiSettings.getLogoPosition();
            if (callback != null) {
                callback.invoke(position);
            }
        }
    }

    @UniJSMethod
    public void zm_isCompassEnabled(UniJSCallback callback) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            // The UiSettings getters from here on all follow the same pattern: read one value,
            // invoke the callback only if it is not null.
            boolean enabled = uiSettings.isCompassEnabled();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    @UniJSMethod
    public void zm_isGestureScaleByMapCenter(UniJSCallback callback) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            boolean enabled = uiSettings.isGestureScaleByMapCenter();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    @UniJSMethod
    public void zm_isIndoorSwitchEnabled(UniJSCallback callback) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            boolean enabled = uiSettings.isIndoorSwitchEnabled();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    @UniJSMethod
    public void zm_isMyLocationButtonEnabled(UniJSCallback callback) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            boolean enabled = uiSettings.isMyLocationButtonEnabled();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    @UniJSMethod
    public void zm_isScaleControlsEnabled(UniJSCallback callback) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            boolean enabled = uiSettings.isScaleControlsEnabled();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    @UniJSMethod
    public void zm_isZoomControlsEnabled(UniJSCallback callback) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            boolean enabled = uiSettings.isZoomControlsEnabled();
            if (callback != null) {
                callback.invoke(enabled);
            }
        }
    }

    @UniJSMethod
    public void zm_setIndoorSwitchEnabled(boolean enabled) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setIndoorSwitchEnabled(enabled);
        }
    }

    @UniJSMethod
    public void zm_setLogoBottomMargin(int pixel) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            // The margin is taken in pixels and passed unchanged, with no dp conversion.
            uiSettings.setLogoBottomMargin(pixel);
        }
    }

    @UniJSMethod
    public void zm_setLogoLeftMargin(int pixel) {
        UiSettings uiSettings = getUiSettings();
        if (uiSettings != null) {
            uiSettings.setLogoLeftMargin(pixel);
        }
    }

    @UniJSMethod
    public void zm_setTouchPoiEnable(boolean enabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            // Whether the map reacts to POI taps, which is what feeds onPOIClick below.
            aMap.setTouchPoiEnable(enabled);
        }
    }

    @UniJSMethod
    public void zm_showBuildings(boolean enabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.showBuildings(enabled);
        }
    }

    @UniJSMethod
    public void zm_showMapText(boolean enabled) {
        AMap aMap = getAMap();
        if (aMap != null) {
            aMap.showMapText(enabled);
        }
    }

    /**
     * 高德地图点击事件
     * @param latLng
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // Sent as keep-alive so the same JavaScript callback can fire on every click; the LatLng
        // is converted to JSON by the converter.
        CallbackUtil.onKeepAliveCallback("onMapClick", GaodeMapConverter.convertLatLng(latLng), mMapCallback);
    }

    @Override
    public void onPOIClick(Poi poi) {
        // fastjson turns the Poi into JSON from its bean properties before it is sent.
        CallbackUtil.onKeepAliveCallback("onPOIClick", JSON.toJSON(poi), mMapCallback);
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        CallbackUtil.onKeepAliveCallback("onMapLongClick", GaodeMapConverter.convertLatLng(latLng), mMapCallback);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers the manager knows have an id; other markers produce no event.
        String markerId = mOverlayManager.getMarkerId(marker);
        if (!TextUtils.isEmpty(markerId)) {
            CallbackUtil.onKeepAliveCallback("onMarkerClick", markerId, mMapCallback);
            // Returning true tells AMap the click is consumed, so its default marker-click
            // handling is skipped for managed markers, while unknown markers return false and keep
            // it.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // The drag events carry only the marker id, not the new position.
        String markerId = mOverlayManager.getMarkerId(marker);
        if (!TextUtils.isEmpty(markerId)) {
            CallbackUtil.onKeepAliveCallback("onMarkerDragStart", markerId, mMapCallback);
        }
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        // Called repeatedly while the marker moves, so JavaScript receives one onMarkerDrag event
        // per update.
        String markerId = mOverlayManager.getMarkerId(marker);
        if (!TextUtils.isEmpty(markerId)) {
            CallbackUtil.onKeepAliveCallback("onMarkerDrag", markerId, mMapCallback);
        }
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        String markerId = mOverlayManager.getMarkerId(marker);
        if (!TextUtils.isEmpty(markerId)) {
            CallbackUtil.onKeepAliveCallback("onMarkerDragEnd", markerId, mMapCallback);
        }
    }

    @Override
    public void onPolylineClick(Polyline polyline) {

        // Polylines not created through the manager have no id and are ignored.
        String polylineId = mOverlayManager.getPolylineId(polyline);
        if (!TextUtils.isEmpty(polylineId)) {
            CallbackUtil.onKeepAliveCallback("onPolylineClick", polylineId, mMapCallback);
        }
    }

    /***
     * 移动一步
     * @param marker 标记
     * @param index 第几步
     */
    @Override
    public void onMoveMarkerStep(Marker marker, int index) {

        // No id check here: each step is reported, and for a marker unknown to the manager the
        // payload carries whatever getMarkerId returned, alongside the step index.
        String markerId = mOverlayManager.getMarkerId(marker);
        JSONObject data = new JSONObject();
        data.put("markerId", markerId);
        data.put("index", index);
        CallbackUtil.onKeepAliveCallback("onMoveMarkerStep", data, mMapCallback);
    }


}
