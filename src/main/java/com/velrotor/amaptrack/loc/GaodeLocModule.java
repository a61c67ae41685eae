/*
 * Exposes location tracking, location and notification permission checks, battery-optimization
 * checks and track smoothing to uni-app JavaScript as one module. The JS-callable methods forward
 * to shared helper singletons or static calls. PermissionUtil handles location permission and
 * settings, AppCheckerUtil handles notification, battery and settings screens, GaodeLocManager
 * runs the location client, AMapSmoothManager smooths tracks, and AMapLocationClient handles keys,
 * privacy flags and the device id. Methods marked uiThread = false hand their return value
 * straight back to the JS caller. The others return nothing or report later through a
 * UniJSCallback. Two activity hooks pass resume and permission-result events on to the same helper
 * instances that the check methods hand their listeners to.
 */
package com.velrotor.amaptrack.loc;

import android.app.Activity;
import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.velrotor.amaptrack.loc.smooth.AMapSmoothManager;
import com.velrotor.amaptrack.loc.util.AppCheckerUtil;
import com.velrotor.amaptrack.loc.util.AppStartupUtil;
import com.velrotor.amaptrack.util.PermissionUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class GaodeLocModule extends UniModule {

    /**
     * Hands every resume of the host to the AppCheckerUtil singleton. This is the same instance
     * that receives the listeners from checkNotificationsEnabled and
     * checkIgnoringBatteryOptimizations.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        AppCheckerUtil.getInstance().onResume(mUniSDKInstance.getContext());
    }

    /**
     * Passes the permission results to the PermissionUtil singleton. Its checkLocationPermission
     * and checkAlwaysLocationPermission are given the listeners that report back to JS.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs off the UI thread, so the device id string is returned synchronously to JS rather than
     * through a callback.
     */
    @UniJSMethod(uiThread = false)
    public String getDeviceId() {
        return AMapLocationClient.getDeviceId(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void updatePrivacyShow(boolean isContains, boolean isShow) {
        AMapLocationClient.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    /**
     * Forwards the user's privacy choice to AMapLocationClient for the module's context.
     */
    @UniJSMethod
    public void updatePrivacyAgree(boolean isAgree) {
        AMapLocationClient.updatePrivacyAgree(mUniSDKInstance.getContext(), isAgree);
    }

    @UniJSMethod(uiThread = false)
    public boolean locationServicesEnabled() {
        return PermissionUtil.getInstance().locationServicesEnabled(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void openLocationSetting() {
        PermissionUtil.getInstance().openLocationSetting(mUniSDKInstance.getContext());
    }

    /**
     * Permission state can only be queried with an Activity. Any other kind of context makes this
     * report false rather than throw on the cast.
     */
    @UniJSMethod(uiThread = false)
    public boolean grantedLocation() {
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mUniSDKInstance.getContext();
            return PermissionUtil.getInstance().grantedLocation(context);
        }
        return false;
    }

    @UniJSMethod
    public void checkLocationPermission(UniJSCallback callback) {
        // When the context is not an Activity, nothing is requested and the callback is never
        // invoked. JS callers get no reply in that case.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance()
                    .checkLocationPermission(context, new PermissionUtil.OnPermissionListener() {
                        @Override
                        public void onCompleted(boolean isGranted, String message) {
                            if (null != callback) {
                                // JS receives an object of the form {"result": true/false, "msg":
                                // message}. The message text comes from PermissionUtil.
                                JSONObject result = new JSONObject();
                                result.put("result", isGranted);
                                result.put("msg", message);
                                callback.invoke(result);
                            }
                        }
                    });
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean grantedAlwaysLocation() {
        // Same Activity guard as grantedLocation, but for the always-allowed (background) location
        // permission.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mUniSDKInstance.getContext();
            return PermissionUtil.getInstance().grantedAlwaysLocation(context);
        }
        return false;
    }

    @UniJSMethod
    public void checkAlwaysLocationPermission(UniJSCallback callback) {
        // Same shape and same silent no-reply case as checkLocationPermission, but for the
        // always-allowed permission.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity context = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance()
                    .checkAlwaysLocationPermission(context, new PermissionUtil.OnPermissionListener() {
                        @Override
                        public void onCompleted(boolean isGranted, String message) {
                            if (null != callback) {
                                JSONObject result = new JSONObject();
                                result.put("result", isGranted);
                                result.put("msg", message);
                                callback.invoke(result);
                            }
                        }
                    });
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean areNotificationsEnabled() {
        return AppCheckerUtil.areNotificationsEnabled(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void openNotifySetting() {
        AppCheckerUtil.goNotifySetting(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void checkNotificationsEnabled(UniJSCallback callback) {
        // Unlike the permission checks, the callback here receives a bare boolean rather than a
        // result object.
        AppCheckerUtil.getInstance().checkNotificationsEnabled(mUniSDKInstance.getContext(),
                new AppCheckerUtil.OnResultListener() {
                    @Override
                    public void onResult(boolean granted) {
                        if (null != callback) {
                            callback.invoke(granted);
                        }
                    }
                });
    }

    @UniJSMethod(uiThread = false)
    public boolean isIgnoringBatteryOptimizations() {
        // Battery optimization only exists from Android 6.0 (API 23). Older devices are reported
        // as already ignoring it, so JS never prompts there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return AppCheckerUtil.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext());
        }
        return true;
    }

    @UniJSMethod
    public void requestIgnoreBatteryOptimizations() {
        // Does nothing below API 23, consistent with isIgnoringBatteryOptimizations returning true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppCheckerUtil.requestIgnoreBatteryOptimizations(mUniSDKInstance.getContext());
        }
    }

    @UniJSMethod
    public void checkIgnoringBatteryOptimizations(UniJSCallback callback) {
        // The outcome comes back as a bare boolean through the callback. A null callback simply
        // drops the result.
        AppCheckerUtil.getInstance()
                .checkIgnoringBatteryOptimizations(mUniSDKInstance.getContext(),
                        new AppCheckerUtil.OnResultListener() {
                            @Override
                            public void onResult(boolean granted) {
                                if (null != callback) {
                                    callback.invoke(granted);
                                }
                            }
                        });
    }

    @UniJSMethod
    public void openSetting() {
        AppCheckerUtil.goSelfSetting(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void openAutoStartSetting(JSONObject config) {
        // The JSON config is passed through unchanged. Its interpretation belongs to
        // AppStartupUtil.
        AppStartupUtil.openAutoStartSetting(mUniSDKInstance.getContext(), config);
    }

    @UniJSMethod
    public void initLocation() {
        // Passes the SDK instance as an argument to the argument-less getInstance() result. Later
        // calls such as setLocationOption and startLocation instead use
        // getInstance(mUniSDKInstance).
        GaodeLocManager.getInstance().initLocation(mUniSDKInstance);
    }

    @UniJSMethod
    public void unInitLocation() {
        // Static call, so it needs no manager instance to be obtained first.
        GaodeLocManager.unInitLocation();
    }

    @UniJSMethod
    public void setLocationListener(UniJSCallback callback) {
        GaodeLocManager.getInstance().setLocationListener(callback);
    }

    @UniJSMethod
    public void setLocationCallback(UniJSCallback callback) {
        // Alias of setLocationListener: both store the callback through the same manager method,
        // so whichever is called last wins.
        GaodeLocManager.getInstance().setLocationListener(callback);
    }

    @UniJSMethod
    public void setLocationOption(JSONObject optionObj) {
        // The option object is forwarded as received. Parsing and defaults are handled by
        // GaodeLocManager.
        GaodeLocManager.getInstance(mUniSDKInstance).setLocationOption(optionObj);
    }

    @UniJSMethod
    public void startLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance).startLocation();
    }

    @UniJSMethod
    public void stopLocation() {
        GaodeLocManager.getInstance(mUniSDKInstance).stopLocation();
    }

    @UniJSMethod(uiThread = false)
    public boolean isLocationRunning() {
        // Uses the argument-less getInstance(), whereas isStarted below goes through
        // getInstance(mUniSDKInstance).
        return GaodeLocManager.getInstance().isLocationRunning();
    }

    @UniJSMethod(uiThread = false)
    public boolean isStarted() {
        return GaodeLocManager.getInstance(mUniSDKInstance).isStarted();
    }

    @UniJSMethod
    public void enableBackgroundLocation(JSONObject optionObj) {
        // Needs both the instance and its context. The option object is handed over unchanged.
        GaodeLocManager.getInstance(mUniSDKInstance).enableBackgroundLocation(mUniSDKInstance.getContext(), optionObj);
    }

    @UniJSMethod
    public void disableBackgroundLocation(boolean isRemoveLocationNotification) {
        // The flag decides, inside GaodeLocManager, whether the foreground location notification
        // is removed as background mode is turned off.
        GaodeLocManager.getInstance(mUniSDKInstance).disableBackgroundLocation(isRemoveLocationNotification);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getLastKnownLocation() {
        // Returned synchronously as a JSON object built by GaodeLocManager.
        return GaodeLocManager.getInstance(mUniSDKInstance).getLastKnownLocation();
    }

    @UniJSMethod(uiThread = false)
    public String getVersion() {
        return GaodeLocManager.getInstance(mUniSDKInstance).getVersion();
    }

    @UniJSMethod
    public void setApiKey(String apiKey) {
        // Static setter on AMapLocationClient, so the key applies process-wide rather than per
        // module instance.
        AMapLocationClient.setApiKey(apiKey);
    }

    @UniJSMethod
    public void setIntensity(int intensity) {
        // Smoothing parameters are stored on the AMapSmoothManager singleton. They therefore shape
        // every later pathOptimize call from any module instance.
        AMapSmoothManager.getInstance().setIntensity(intensity);
    }

    @UniJSMethod
    public void setThreshhold(float threshhold) {
        AMapSmoothManager.getInstance().setThreshhold(threshhold);
    }

    @UniJSMethod
    public void setNoiseThreshhold(float noiseThreshhold) {
        AMapSmoothManager.getInstance().setNoiseThreshhold(noiseThreshhold);
    }

    @UniJSMethod(uiThread = false)
    public JSONArray pathOptimize(JSONArray pointsArr) {
        // Uses whatever intensity and thresholds were last set through the three setters above.
        // The smoothed points are returned synchronously as a new JSON array from the manager.
        return AMapSmoothManager.getInstance().pathOptimize(pointsArr);
    }

    @UniJSMethod(uiThread = false)
    public float calculateLineDistance(JSONArray pointsArr) {
        // Sums the distance along the given points via AMapSmoothManager and returns it as a float
        // directly to JS.
        return AMapSmoothManager.getInstance().calculateLineDistance(pointsArr);
    }
}
