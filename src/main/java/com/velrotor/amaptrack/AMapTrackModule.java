/*
 * Exposes AMap location SDK setup, privacy consent, device id and location-permission checks to
 * uni-app JavaScript as one module. Permission work goes to the PermissionUtil singleton, and the
 * system's permission results are passed to it through onRequestPermissionsResult. Calls that need
 * an Activity act only when the instance's context is one. Otherwise the boolean checks return
 * false, and the callback-based checks never call back. Methods marked uiThread = false hand their
 * return value straight back to the JS caller.
 */
package com.velrotor.amaptrack;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.apis.utils.core.api.AMapUtilCoreApi;
import com.velrotor.amaptrack.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class AMapTrackModule extends UniModule {
    /**
     * 将权限申请结果转交给 PermissionUtil 处理
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        // The base class handles the result first. PermissionUtil then gets the raw arrays,
        // because this module does not inspect them itself.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    /**
     * 设置是否允许SDK收集信息
     *
     * @param isEnable
     */
    @UniJSMethod
    public void setCollectInfoEnable(boolean isEnable) {
        // Static toggle on the AMap core utility, passed through from JS unchanged.
        AMapUtilCoreApi.setCollectInfoEnable(isEnable);
    }

    @UniJSMethod
    public void initWithKey(String key) {
        // Static setter, so the key is set for the AMapLocationClient class rather than for any
        // one client.
        AMapLocationClient.setApiKey(key);
    }

    @UniJSMethod(uiThread = false)
    public String getDeviceId() {
        // Reads the device id through the SDK, using this module instance's context.
        return AMapLocationClient.getDeviceId(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void startActivity(String action) {
        // The action string is used as given. If no activity matches it, startActivity throws
        // ActivityNotFoundException.
        Intent intent = new Intent(action);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    /**
     * 检查定位服务是否开启
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean locationServicesEnabled() {
        return PermissionUtil.getInstance().locationServicesEnabled(mUniSDKInstance.getContext());
    }

    /**
     * 跳转设置页面
     */
    @UniJSMethod
    public void openLocationSetting() {
        PermissionUtil.getInstance().openLocationSetting(mUniSDKInstance.getContext());
    }

    /**
     * 判断是否拥有定位权限
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean grantedLocation() {
        // A non-Activity context reports false instead of failing on the cast.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            return PermissionUtil.getInstance().grantedLocation(activity);
        }
        return false;
    }

    @UniJSMethod
    public void checkLocationPermission(UniJSCallback jsCallback) {
        // With a non-Activity context no check runs, so jsCallback is never invoked.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().checkLocationPermission(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isSuccess, String msg) {
                    // A null callback drops the outcome. Otherwise JS receives an object whose
                    // result holds isSuccess and whose msg holds the listener's text.
                    if (jsCallback != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("result", isSuccess);
                        obj.put("msg", msg);
                        jsCallback.invoke(obj);
                    }
                }
            });
        }
    }

    /**
     * 判断是否始终拥有定位权限
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean grantedAlwaysLocation() {
        // Same Activity guard as grantedLocation, but for permission to locate at all times.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            return PermissionUtil.getInstance().grantedAlwaysLocation(activity);
        }
        return false;
    }

    @UniJSMethod
    public void checkAlwaysLocationPermission(UniJSCallback jsCallback) {
        // Same flow and callback shape as checkLocationPermission, but for the always-allowed
        // location permission.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity activity = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().checkAlwaysLocationPermission(activity, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean isSuccess, String msg) {
                    if (jsCallback != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("result", isSuccess);
                        obj.put("msg", msg);
                        jsCallback.invoke(obj);
                    }
                }
            });
        }
    }

    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        // Both privacy calls pass the flags from JS straight to the SDK, together with this
        // instance's context.
        AMapLocationClient.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    @UniJSMethod
    public void updatePrivacyAgree(boolean isContains) {
        AMapLocationClient.updatePrivacyAgree(mUniSDKInstance.getContext(), isContains);
    }

}
