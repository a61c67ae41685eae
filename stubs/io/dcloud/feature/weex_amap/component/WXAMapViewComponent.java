// Stand-in for the uni-app host (io.dcloud): the host's own map component. Its host view is a FrameLayout
// holding a real TextureMapView, whose lifecycle it drives; it puts ground overlays on that map.
package io.dcloud.feature.weex_amap.component;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.GroundOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.Map;

public class WXAMapViewComponent extends UniComponent<FrameLayout> {
    private TextureMapView mMapView;
    private final Map<String, GroundOverlay> mGroundOverlays = new HashMap<>();

    public WXAMapViewComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        mMapView = new TextureMapView(context);
        mMapView.onCreate(null);
        frameLayout.addView(mMapView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mMapView.onResume();
        return frameLayout;
    }

    @Override
    public void onActivityDestroy() {
        destroyMapView();
    }

    @Override
    public void destroy() {
        destroyMapView();
    }

    private void destroyMapView() {
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        mGroundOverlays.clear();
    }

    /** {id, src, bounds: {southwest, northeast}, opacity, zIndex, visible}, as a page's map context takes it. */
    public void addGroundOverlay(JSONObject params, UniJSCallback callback) {
        String id = params == null ? null : params.getString("id");
        if (mMapView == null || id == null || mGroundOverlays.containsKey(id)) {
            onResult(false, id, callback);
            return;
        }
        GroundOverlayOptions options = new GroundOverlayOptions();
        options.image(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(params.getString("src"))));
        options.positionFromBounds(toBounds(params.getJSONObject("bounds")));
        options.transparency(1 - params.getFloatValue("opacity"));
        options.zIndex(params.getFloatValue("zIndex"));
        options.visible(!Boolean.FALSE.equals(params.getBoolean("visible")));
        mGroundOverlays.put(id, mMapView.getMap().addGroundOverlay(options));
        onResult(true, id, callback);
    }

    public void updateGroundOverlay(JSONObject params, UniJSCallback callback) {
        String id = params == null ? null : params.getString("id");
        GroundOverlay overlay = mGroundOverlays.get(id);
        if (overlay == null) {
            onResult(false, id, callback);
            return;
        }
        if (params.containsKey("src")) {
            overlay.setImage(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeFile(params.getString("src"))));
        }
        if (params.containsKey("bounds")) {
            overlay.setPositionFromBounds(toBounds(params.getJSONObject("bounds")));
        }
        if (params.containsKey("opacity")) {
            overlay.setTransparency(1 - params.getFloatValue("opacity"));
        }
        if (params.containsKey("zIndex")) {
            overlay.setZIndex(params.getFloatValue("zIndex"));
        }
        if (params.containsKey("visible")) {
            overlay.setVisible(params.getBooleanValue("visible"));
        }
        onResult(true, id, callback);
    }

    public void removeGroundOverlay(JSONObject params, UniJSCallback callback) {
        String id = params == null ? null : params.getString("id");
        GroundOverlay overlay = mGroundOverlays.remove(id);
        if (overlay != null) {
            overlay.remove();
        }
        onResult(overlay != null, id, callback);
    }

    private static LatLngBounds toBounds(JSONObject bounds) {
        return new LatLngBounds(toLatLng(bounds.getJSONObject("southwest")), toLatLng(bounds.getJSONObject("northeast")));
    }

    private static LatLng toLatLng(JSONObject point) {
        return new LatLng(point.getDoubleValue("latitude"), point.getDoubleValue("longitude"));
    }

    private static void onResult(boolean result, String id, UniJSCallback callback) {
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("result", result);
            ret.put("id", id);
            callback.invoke(ret);
        }
    }
}
