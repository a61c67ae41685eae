/*
 * Exposes JavaScript-callable methods to a uni-app page. They pass privacy consent flags to the
 * AMap navigation SDK and hand route and marker requests to GaodeOneNaviManager.getInstance().
 * Methods that need an Android context take it from mUniSDKInstance. The AMap SDK expects both
 * privacy calls before its navigation features are used.
 */
package com.velrotor.amap.navi.onenavi;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.NaviSetting;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class GaodeOneNaviModule extends UniModule {

    /**
     * Both flags are passed unchanged, together with the page's context, to the SDK's privacy
     * setting.
     */
    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        NaviSetting.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    @UniJSMethod
    public void updatePrivacyAgree(boolean isAgree) {
        NaviSetting.updatePrivacyAgree(mUniSDKInstance.getContext(), isAgree);
    }

    /**
     * The JSON options and callback go to the manager unchanged, so any result reaches JavaScript
     * only through that callback.
     */
    @UniJSMethod
    public void showRoute(JSONObject json, UniJSCallback callback) {
        GaodeOneNaviManager.getInstance().showRoute(mUniSDKInstance.getContext(), json, callback);
    }

    @UniJSMethod
    public void exitRoute() {
        GaodeOneNaviManager.getInstance().exitRoute();
    }

    @UniJSMethod
    public void addMarker(JSONObject json) {
        GaodeOneNaviManager.getInstance().addMarker(mUniSDKInstance.getContext(), json);
    }

    @UniJSMethod
    public void updateMarker(JSONObject json) {
        GaodeOneNaviManager.getInstance().updateMarker(mUniSDKInstance.getContext(), json);
    }

    /**
     * Unlike adding or updating, removal passes no context, only the marker id.
     */
    @UniJSMethod
    public void removeMarker(String markerId) {
        GaodeOneNaviManager.getInstance().removeMarker(markerId);
    }

    @UniJSMethod
    public void removeAllMarkers() {
        GaodeOneNaviManager.getInstance().removeAllMarkers();
    }
}
