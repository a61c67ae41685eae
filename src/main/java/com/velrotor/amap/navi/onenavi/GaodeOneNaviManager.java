/*
 * Connects a uni-app JS caller to the AMap built-in route and navigation page. showRoute first
 * calls reset, then stores the caller's callback, converts the JSON into page parameters and
 * builds any custom views named in the JSON, and finally opens the route page with this object as
 * its navigation callback. Navigation events and clicks on custom views all pass through
 * onCallback, which sends them to the one stored callback as {type, data} objects. Markers are
 * kept in a map keyed by markerId, so later update and remove calls reach the same options object
 * the page received. All of this state sits in one process-wide instance, and showRoute and
 * exitRoute both call reset, which drops the previous session's markers and custom views.
 */
package com.velrotor.amap.navi.onenavi;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.navi.AMapNaviMarkerOptions;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.velrotor.amap.base.GaodeCustomView;
import com.velrotor.amap.util.ConvertUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * One object serves as both the page's navigation callback and the listener for custom views, so
 * every event source reports through onCallback.
 */
public class GaodeOneNaviManager implements INaviInfoCallback, GaodeCustomView.OnEventListener {
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static GaodeOneNaviManager instance;
    /**
     * Replaced on each showRoute, kept alive across many events, and left in place by reset.
     */
    private UniJSCallback mNaviInfoCallback = null; // 导航信息回调
    /**
     * Keys are caller-supplied markerIds. Values are the same option objects handed to the page,
     * which is why updateMarker and removeMarker reuse them instead of building new ones.
     */
    private Map<String, AMapNaviMarkerOptions> mMarkerMap = new HashMap<>(); // marker管理map

    // navi custom view
    private GaodeCustomView mCustomMiddleView = null;
    /**
     * Each custom view stays null unless the last showRoute JSON had its key. The page reads them
     * through the getCustom*View overrides, and a null there means no custom view.
     */
    private GaodeCustomView mCustomNaviBottomView = null;
    private GaodeCustomView mCustomNaviView = null;

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private GaodeOneNaviManager() {
        // do nothing
    }

    /**
     * Double-checked locking means the lock is taken only while the instance is still null.
     */
    public static GaodeOneNaviManager getInstance() {
        if (instance == null) {
            synchronized (GaodeOneNaviManager.class) {
                if (instance == null) {
                    instance = new GaodeOneNaviManager();
                }
            }
        }
        return instance;
    }

    /**
     * 唤起路线规划页面
     *
     * @param context  Context
     * @param json     配置参数
     * @param callback 回调
     */
    public void showRoute(Context context, JSONObject json, UniJSCallback callback) {
        // 初始化参数
        reset();
        // The callback is stored after reset, so events from the new page go to the new caller.
        this.mNaviInfoCallback = callback;

        // 转换参数
        AmapNaviParams params = GaodeOneNaviConverter.convertToAmapNaviParams(context, json);

        // 设置高德自定义view
        if (json != null) {
            // 自定义中间view
            if (json.containsKey("customMiddleView")) {
                // Each view fills its parent. Its tag is reported with clicks, so a tap in the
                // bottom view arrives with tag "customNaviBottomView".
                mCustomMiddleView = new GaodeCustomView(context);
                mCustomMiddleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mCustomMiddleView.setEventListener(this);
                mCustomMiddleView.setTag("customMiddleView");
                mCustomMiddleView.setView(json.getJSONObject("customMiddleView"));
            }

            // 自定义底部view
            if (json.containsKey("customNaviBottomView")) {
                mCustomNaviBottomView = new GaodeCustomView(context);
                mCustomNaviBottomView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mCustomNaviBottomView.setEventListener(this);
                mCustomNaviBottomView.setTag("customNaviBottomView");
                mCustomNaviBottomView.setView(json.getJSONObject("customNaviBottomView"));
            }

            // 自定义导航view
            if (json.containsKey("customNaviView")) {
                mCustomNaviView = new GaodeCustomView(context);
                mCustomNaviView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                mCustomNaviView.setEventListener(this);
                mCustomNaviView.setTag("customNaviView");
                mCustomNaviView.setView(json.getJSONObject("customNaviView"));
            }
        }

        // 跳转至显示路线页面
        AmapNaviPage.getInstance().showRouteActivity(context, params, this);
    }

    /**
     * 退出路线规划页面
     */
    public void exitRoute() {
        // The page is closed before reset. reset leaves mNaviInfoCallback set, so events fired
        // while the page closes still reach the caller.
        AmapNaviPage.getInstance().exitRouteActivity();
        reset();
    }

    /**
     * 添加点标记
     *
     * @param context Context
     * @param json    配置参数
     */
    public void addMarker(Context context, JSONObject json) {
        // A null json does nothing.
        if (json == null) {
            return;
        }

        // AMapNaviMarkerOptions
        String markerId = json.getString("markerId");
        // An empty id or an id already in the map is ignored. A second addMarker with id "a"
        // leaves the first marker unchanged, so changes must go through updateMarker.
        if (!TextUtils.isEmpty(markerId) && mMarkerMap.get(markerId) == null) {
            AMapNaviMarkerOptions options = new AMapNaviMarkerOptions();
            // The options are stored before their properties are filled, so the map holds exactly
            // the object given to the page.
            mMarkerMap.put(markerId, options);
            updateAMapNaviMarkerOptions(context, options, json); // 更新属性
            AmapNaviPage.getInstance().addMarker(options); // 添加点标记
        }
    }

    /**
     * 更新点标记
     *
     * @param context Context
     * @param json    配置参数
     */
    public void updateMarker(Context context, JSONObject json) {
        if (json == null) {
            return;
        }

        // AMapNaviMarkerOptions
        String markerId = json.getString("markerId");
        // An empty id, or an id never added, is ignored silently.
        if (!TextUtils.isEmpty(markerId)) {
            AMapNaviMarkerOptions options = mMarkerMap.get(markerId);
            if (options != null) {
                updateAMapNaviMarkerOptions(context, options, json); // 更新属性
                AmapNaviPage.getInstance().updateMarker(options); // 更新点标记
            }
        }
    }

    /**
     * 移除点标记
     *
     * @param markerId 点标记id
     */
    public void removeMarker(String markerId) {
        // remove returns null for an unknown id, so in that case nothing is sent to the page.
        AMapNaviMarkerOptions options = mMarkerMap.remove(markerId);
        if (options != null) {
            AmapNaviPage.getInstance().removeMarker(options);
        }
    }

    /**
     * 移除所有点标记
     */
    public void removeAllMarkers() {
        // Every marker is removed from the page first, and the map is cleared only after the loop,
        // so the map is not changed while it is being iterated.
        for (AMapNaviMarkerOptions options : mMarkerMap.values()) {
            AmapNaviPage.getInstance().removeMarker(options);
        }
        mMarkerMap.clear();
    }

    /**
     * 重置
     */
    private void reset() {
        // Only local references are forgotten here. No removeMarker call goes to the page for the
        // markers being dropped.
        mMarkerMap.clear();

        mCustomMiddleView = null;
        mCustomNaviBottomView = null;
        mCustomNaviView = null;
    }

    /**
     * 更新AMapNaviMarkerOptions
     *
     * @param context Context
     * @param options AMapNaviMarkerOptions
     * @param json    参数
     */
    private void updateAMapNaviMarkerOptions(Context context, AMapNaviMarkerOptions options, JSONObject json) {
        // Only keys present in json are applied. An update holding only
        // {"markerId":"a","title":"x"} keeps the earlier position, zIndex and icon.
        if (options == null || json == null) {
            return;
        }

        if (json.containsKey("position")) {
            // position
            options.setPosition(JSON.toJavaObject(json.getJSONObject("position"), NaviLatLng.class));
        }

        if (json.containsKey("title")) {
            // title
            options.setTitle(json.getString("title"));
        }

        if (json.containsKey("zIndex")) {
            // zIndex
            options.setzIndex(json.getFloatValue("zIndex"));
        }

        // The markerId is passed as the tag, so a custom-view icon reports its own marker's id in
        // click events.
        if (json.containsKey("bitmapDescriptor")) {
            // bitmapDescriptor
            options.setBitmapDescriptor(convertToBitmapDescriptor(context, json.getString("markerId"), json.getJSONObject("bitmapDescriptor")));
        }
    }

    /**
     * 转换为BitmapDescriptor
     *
     * @param context Context
     * @param tag     tag
     * @param json    JSONObject
     * @return BitmapDescriptor
     */
    private BitmapDescriptor convertToBitmapDescriptor(Context context, String tag, JSONObject json) {
        // A null descriptor JSON gives the default marker.
        if (json == null) {
            return BitmapDescriptorFactory.defaultMarker();
        }

        // The keys are checked in order: image, then hue, then customView. For example
        // {"hue":120,"customView":{...}} uses the hue and ignores the view.
        if (json.containsKey("image")) {
            // image
            if (json.containsKey("imageWidth") && json.containsKey("imageHeight")
                    && json.getIntValue("imageWidth") > 0 && json.getIntValue("imageHeight") > 0) {
                // imageWidth/imageHeight
                Bitmap scaleBitmap = ConvertUtil.imageScale(ConvertUtil.convertToBitmap(json.getString("image"))
                        , GaodeOneNaviConverter.dp2px(context, json.getFloatValue("imageWidth"))
                        , GaodeOneNaviConverter.dp2px(context, json.getFloatValue("imageHeight")));
                // Scaling happens only when both sizes are present and positive. Values are in dp
                // and pass through dp2px, so {"imageWidth":40,"imageHeight":40} scales to 40dp
                // converted to pixels. Otherwise the decoded image keeps its own size.
                return BitmapDescriptorFactory.fromBitmap(scaleBitmap);
            } else {
                return BitmapDescriptorFactory.fromBitmap(ConvertUtil.convertToBitmap(json.getString("image")));
            }
        } else if (json.containsKey("hue")) {
            // hue
            return BitmapDescriptorFactory.defaultMarker(json.getFloatValue("hue"));
        } else if (json.containsKey("customView")) {
            // customView
            GaodeCustomView customView = new GaodeCustomView(context);
            // WRAP_CONTENT lets the icon take the view's own measured size rather than filling a
            // parent.
            customView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            customView.setView(json.getJSONObject("customView"));
            customView.setEventListener(this);
            customView.setTag(tag);
            return BitmapDescriptorFactory.fromView(customView);
        }
        // If none of the three keys is present, the default marker is used.
        return BitmapDescriptorFactory.defaultMarker();
    }

    /**
     * 回调
     *
     * @param type 回调类型
     * @param data 数据
     */
    private void onCallback(String type, Object data) {
        // Events that arrive before any showRoute has stored a callback are dropped.
        if (mNaviInfoCallback != null) {
            JSONObject json = new JSONObject();
            json.put("type", type);
            if (data != null) {
                // A null data is left out. onInitNaviFailure therefore sends just
                // {"type":"onInitNaviFailure"}.
                json.put("data", data);
            }
            // invokeAndKeepAlive keeps the JS callback usable, so one registration receives every
            // later event.
            mNaviInfoCallback.invokeAndKeepAlive(json);
        }
    }

    /************************************************** implements INaviInfoCallback 方法--start **************************************************/
    @Override
    public View getCustomMiddleView() {
        // Returns null when showRoute had no "customMiddleView" key.
        return mCustomMiddleView;
    }

    @Override
    public View getCustomNaviBottomView() {
        return mCustomNaviBottomView;
    }

    @Override
    public View getCustomNaviView() {
        return mCustomNaviView;
    }

    @Override
    public void onArriveDestination(boolean fromEmulatorNavi) {
        onCallback("onArriveDestination", fromEmulatorNavi);
    }

    @Override
    public void onArrivedWayPoint(int wayId) {
        onCallback("onArrivedWayPoint", wayId);
    }

    @Override
    public void onBroadcastModeChanged(int mode) {
        onCallback("onBroadcastModeChanged", mode);
    }

    @Override
    public void onCalculateRouteFailure(int errorInfo) {
        onCallback("onCalculateRouteFailure", errorInfo);
    }

    @Override
    public void onCalculateRouteSuccess(int[] ids) {
        onCallback("onCalculateRouteSuccess", ids);
    }

    @Override
    public void onDayAndNightModeChanged(int mode) {
        onCallback("onDayAndNightModeChanged", mode);
    }

    @Override
    public void onExitPage(int type) {
        onCallback("onExitPage", type);
    }

    @Override
    public void onGetNavigationText(String navigationText) {
        onCallback("onGetNavigationText", navigationText);
    }

    @Override
    public void onInitNaviFailure() {
        onCallback("onInitNaviFailure", null);
    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {
        // The location object is converted with JSON.toJSON before sending, so the caller gets
        // plain JSON fields.
        onCallback("onLocationChange", JSON.toJSON(aMapNaviLocation));
    }

    @Override
    public void onMapTypeChanged(int mapType) {
        onCallback("onMapTypeChanged", mapType);
    }

    @Override
    public void onNaviDirectionChanged(int direction) {
        onCallback("onNaviDirectionChanged", direction);
    }

    @Override
    public void onReCalculateRoute(int type) {
        onCallback("onReCalculateRoute", type);
    }

    @Override
    public void onScaleAutoChanged(boolean autoScale) {
        onCallback("onScaleAutoChanged", autoScale);
    }

    @Override
    public void onStartNavi(int type) {
        onCallback("onStartNavi", type);
    }

    @Override
    public void onStopSpeaking() {
        onCallback("onStopSpeaking", null);
    }

    @Override
    public void onStrategyChanged(int strategy) {
        onCallback("onStrategyChanged", strategy);
    }

    /**************************************************** implements INaviInfoCallback 方法--end ****************************************************/

    /**************************************************** GaodeCustomView.OnEventListener--start ****************************************************/
    @Override
    public void onClick(String tag, String id) {
        // A click arrives as {"type":"onClick","data":{"tag":..., "id":...}}, where the tag is the
        // region name or a markerId.
        JSONObject json = new JSONObject();
        json.put("tag", tag);
        json.put("id", id);
        onCallback("onClick", json);
    }

    @Override
    public void onLongClick(String tag, String id) {
        JSONObject json = new JSONObject();
        json.put("tag", tag);
        json.put("id", id);
        onCallback("onLongClick", json);
    }
    /**************************************************** GaodeCustomView.OnEventListener--end ****************************************************/
}
