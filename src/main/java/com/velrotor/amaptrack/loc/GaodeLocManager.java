/*
 * Wraps a single AMap location client in a lazily created, process-wide singleton that a uni-app
 * module drives. getInstance(sdkInstance) or initLocation creates the client with high-accuracy
 * defaults. setLocationOption swaps in options read from a JSON object, and startLocation and
 * stopLocation toggle updates. Each fix the client reports reaches onLocationChanged, which
 * flattens it into a map with code, data or msg, errorCode and errorInfo, and passes that map to
 * the stored JS callback and to the global "onLocationEvent" event. unInitLocation destroys the
 * client and drops the singleton, so the next getInstance builds a fresh manager.
 */
package com.velrotor.amaptrack.loc;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.velrotor.amaptrack.loc.util.NotificationUtil;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * @Desc: 高德定位管理单例类
 */
public class GaodeLocManager implements AMapLocationListener {
    /**
     * Shared singleton, created on first getInstance and set back to null by unInitLocation.
     */
    private static GaodeLocManager instance;
    /**
     * Null until init or initLocation manages to build a client, and null again after unInit.
     * Every public operation checks it first and does nothing, or returns null or false, while it
     * is missing.
     */
    private AMapLocationClient mLocationClient = null;
    /**
     * JS callback set through setLocationListener, which receives every fix reported to
     * onLocationChanged.
     */
    private UniJSCallback mLocationCallback = null;
    /**
     * Supplies the Context used to build the client and receives the global location event. unInit
     * clears it.
     */
    private AbsSDKInstance mUniSDKInstance = null;
    /**
     * Reflects only this class's own startLocation and stopLocation calls, unlike isStarted, which
     * asks the client.
     */
    private boolean mIsLocationRunning = false;

    private GaodeLocManager() {
    }

    /**
     * Returns the singleton without initialising it, so the result has no client until
     * getInstance(sdkInstance) or initLocation has run.
     */
    public static GaodeLocManager getInstance() {
        if (null == instance) {
            synchronized (GaodeLocManager.class) {
                if (null == instance) {
                    instance = new GaodeLocManager();
                }
            }
        }
        return instance;
    }

    /**
     * Calls init on every call, but init does nothing once a client exists. A later call with a
     * different SDK instance therefore neither rebinds the client nor replaces the stored
     * instance.
     */
    public static GaodeLocManager getInstance(AbsSDKInstance uniSDKInstance) {
        if (null == instance) {
            synchronized (GaodeLocManager.class) {
                if (null == instance) {
                    instance = new GaodeLocManager();
                }
            }
        }
        instance.init(uniSDKInstance);
        return instance;
    }

    /**
     * Stores the SDK instance before building the client. If the constructor throws, the client
     * stays null and the next call retries and overwrites the instance.
     */
    private void init(AbsSDKInstance uniSDKInstance) {
        if (null == mLocationClient) {
            mUniSDKInstance = uniSDKInstance;
            try {
                // Builds the client from the SDK instance's own Context, while initLocation uses
                // the application context instead.
                mLocationClient = new AMapLocationClient(mUniSDKInstance.getContext());
            } catch (Exception e) {
                // A failed construction is only logged, and the null check below then skips
                // listener and option setup.
                e.printStackTrace();
            }
            if (null != mLocationClient) {
                // Registering this object as listener is what routes every fix into
                // onLocationChanged.
                mLocationClient.setLocationListener(this);
                AMapLocationClientOption defaultOption = new AMapLocationClientOption();
                defaultOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                mLocationClient.setLocationOption(defaultOption);
            }
        }
    }

    /**
     * Same setup as init but public, and it passes the application context, which is not tied to
     * the lifetime of the current page's context.
     */
    public void initLocation(AbsSDKInstance uniSDKInstance) {
        if (null == mLocationClient) {
            mUniSDKInstance = uniSDKInstance;
            try {
                mLocationClient = new AMapLocationClient(mUniSDKInstance.getContext().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != mLocationClient) {
                mLocationClient.setLocationListener(this);
                AMapLocationClientOption defaultOption = new AMapLocationClientOption();
                defaultOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                mLocationClient.setLocationOption(defaultOption);
            }
        }
    }

    /**
     * Turns off background location and removes its notification, stops updates, unregisters the
     * listener and destroys the client. Clearing the reference afterwards turns every later call
     * into a no-op.
     */
    private void unInit() {
        if (null != mLocationClient) {
            mLocationClient.disableBackgroundLocation(true);
            mLocationClient.stopLocation();
            mLocationClient.unRegisterLocationListener(this);
            mLocationClient.onDestroy();
            mIsLocationRunning = false;
            mLocationClient = null;
        }
        mUniSDKInstance = null;
    }

    /**
     * Static teardown that also drops the singleton, so getInstance afterwards builds a new
     * manager with no client or callback.
     */
    public static void unInitLocation() {
        if (null != instance) {
            instance.unInit();
            instance = null;
        }
    }

    /**
     * Builds a new option object instead of editing the current one, so earlier settings are not
     * carried over. A null or empty object leaves the client unchanged. Each key is applied only
     * if present, and through fastjson's ...Value getters a present key with a null value reads as
     * 0, false or 0L.
     */
    public void setLocationOption(JSONObject optionObj) {
        if (null != mLocationClient) {
            if (null != optionObj && optionObj.size() > 0) {
                AMapLocationClientOption option = new AMapLocationClientOption();
                if (optionObj.containsKey("locationMode")) {
                    // 0 selects Battery_Saving, 1 Device_Sensors and 2 Hight_Accuracy. Any other
                    // number leaves the new option's own default mode.
                    int value = optionObj.getIntValue("locationMode");
                    if (0 == value) {
                        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                    } else if (1 == value) {
                        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                    } else if (2 == value) {
                        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                    }
                }
                if (optionObj.containsKey("interval")) {
                    // The interval is read as an int and passed to the client as the time between
                    // updates.
                    option.setInterval(optionObj.getIntValue("interval"));
                }
                if (optionObj.containsKey("needAddress")) {
                    option.setNeedAddress(optionObj.getBooleanValue("needAddress"));
                }
                if (optionObj.containsKey("onceLocation")) {
                    option.setOnceLocation(optionObj.getBooleanValue("onceLocation"));
                }
                if (optionObj.containsKey("onceLocationLatest")) {
                    option.setOnceLocationLatest(optionObj.getBooleanValue("onceLocationLatest"));
                }
                if (optionObj.containsKey("mockEnable")) {
                    option.setMockEnable(optionObj.getBooleanValue("mockEnable"));
                }
                if (optionObj.containsKey("httpTimeOut")) {
                    option.setHttpTimeOut(optionObj.getIntValue("httpTimeOut"));
                }
                if (optionObj.containsKey("locationCacheEnable")) {
                    option.setLocationCacheEnable(optionObj.getBooleanValue("locationCacheEnable"));
                }
                if (optionObj.containsKey("lastLocationLifeCycle")) {
                    option.setLastLocationLifeCycle(optionObj.getLongValue("lastLocationLifeCycle"));
                }
                if (optionObj.containsKey("locationProtocol")) {
                    // Unlike the other settings, the protocol is set through a static method of
                    // the option class. It takes effect at once, outside the option object applied
                    // below. Values other than 0 (HTTP) and 1 (HTTPS) are ignored.
                    int value = optionObj.getIntValue("locationProtocol");
                    if (0 == value) {
                        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
                    } else if (1 == value) {
                        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);
                    }
                }
                if (optionObj.containsKey("geoLanguage")) {
                    // Any value except 1 or 2 falls back to DEFAULT. For example, 0 or 5 gives
                    // DEFAULT, 1 gives ZH and 2 gives EN.
                    int value = optionObj.getIntValue("geoLanguage");
                    if (1 == value) {
                        option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.ZH);
                    } else if (2 == value) {
                        option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.EN);
                    } else {
                        option.setGeoLanguage(AMapLocationClientOption.GeoLanguage.DEFAULT);
                    }
                }
                if (optionObj.containsKey("sensorEnable")) {
                    option.setSensorEnable(optionObj.getBooleanValue("sensorEnable"));
                }
                if (optionObj.containsKey("wifiScan")) {
                    option.setWifiScan(optionObj.getBooleanValue("wifiScan"));
                }
                if (optionObj.containsKey("wifiActiveScan")) {
                    option.setWifiActiveScan(optionObj.getBooleanValue("wifiActiveScan"));
                }
                if (optionObj.containsKey("gpsFirst")) {
                    option.setGpsFirst(optionObj.getBooleanValue("gpsFirst"));
                }
                if (optionObj.containsKey("gpsFirstTimeout")) {
                    option.setGpsFirstTimeout(optionObj.getLongValue("gpsFirstTimeout"));
                }
                if (optionObj.containsKey("deviceModeDistanceFilter")) {
                    option.setDeviceModeDistanceFilter(optionObj.getFloatValue("deviceModeDistanceFilter"));
                }
                if (optionObj.containsKey("killProcess")) {
                    option.setKillProcess(optionObj.getBooleanValue("killProcess"));
                }
                if (optionObj.containsKey("offset")) {
                    option.setOffset(optionObj.getBooleanValue("offset"));
                }
                if (optionObj.containsKey("locationPurpose")) {
                    // 0 maps to SignIn, 1 to Transport and 2 to Sport. Other values leave the
                    // purpose unset.
                    int value = optionObj.getIntValue("locationPurpose");
                    if (0 == value) {
                        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
                    } else if (1 == value) {
                        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Transport);
                    } else if (2 == value) {
                        option.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
                    }
                }
                if (optionObj.containsKey("noLocReqCgiEnable")) {
                    option.setNoLocReqCgiEnable(optionObj.getBooleanValue("noLocReqCgiEnable"));
                }
                // Replaces the client's options as a whole with the object built above.
                mLocationClient.setLocationOption(option);
            }
        }
    }

    /**
     * Passing null stops the callback delivery, but the global event in onLocationChanged still
     * fires.
     */
    public void setLocationListener(UniJSCallback callback) {
        mLocationCallback = callback;
    }

    public void startLocation() {
        if (null != mLocationClient) {
            mLocationClient.startLocation();
            // The flag is set only when a client exists, so it stays false while the client is
            // missing.
            mIsLocationRunning = true;
        }
    }

    public void stopLocation() {
        if (null != mLocationClient) {
            mLocationClient.stopLocation();
            mIsLocationRunning = false;
        }
    }

    public boolean isLocationRunning() {
        return mIsLocationRunning;
    }

    /**
     * Asks the client directly, so this can differ from isLocationRunning, which only records this
     * class's own calls.
     */
    public boolean isStarted() {
        if (null != mLocationClient) {
            return mLocationClient.isStarted();
        }
        return false;
    }

    public void enableBackgroundLocation(Context context, JSONObject optionObj) {
        if (null != mLocationClient) {
            // Passes 2001 as the notification id, along with a notification built by
            // NotificationUtil from the caller's options.
            mLocationClient.enableBackgroundLocation(2001, NotificationUtil.buildNotification(context, optionObj));
        }
    }

    public void disableBackgroundLocation(boolean isRemoveLocationNotification) {
        if (null != mLocationClient) {
            mLocationClient.disableBackgroundLocation(isRemoveLocationNotification);
        }
    }

    /**
     * Returns the client's cached location synchronously in the same key layout that
     * onLocationChanged produces, but as a JSONObject. It returns null if there is no client or
     * nothing cached.
     */
    public JSONObject getLastKnownLocation() {
        if (null != mLocationClient) {
            AMapLocation location = mLocationClient.getLastKnownLocation();
            if (null != location) {
                JSONObject result = new JSONObject();
                result.put("code", location.getErrorCode());
                // Fix fields go under "data" only on success, and the error text goes under "msg"
                // only on failure. "errorCode" and "errorInfo" are added in both cases, so "code"
                // and "errorCode" always match.
                if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    JSONObject data = new JSONObject();
                    data.put("accuracy", location.getAccuracy());
                    data.put("adCode", location.getAdCode());
                    data.put("address", location.getAddress());
                    data.put("altitude", location.getAltitude());
                    data.put("aoiName", location.getAoiName());
                    data.put("bearing", location.getBearing());
                    data.put("buildingId", location.getBuildingId());
                    data.put("city", location.getCity());
                    data.put("cityCode", location.getCityCode());
                    data.put("conScenario", location.getConScenario());
                    data.put("coordType", location.getCoordType());
                    data.put("country", location.getCountry());
                    data.put("description", location.getDescription());
                    data.put("district", location.getDistrict());
                    data.put("floor", location.getFloor());
                    data.put("gpsAccuracyStatus", location.getGpsAccuracyStatus());
                    data.put("latitude", location.getLatitude());
                    data.put("locationDetail", location.getLocationDetail());
                    // JSON.toJSON turns the quality-report object into a JSON tree so that it
                    // serialises with the rest of the result.
                    data.put("locationQualityReport", JSON.toJSON(location.getLocationQualityReport()));
                    data.put("locationType", location.getLocationType());
                    data.put("longitude", location.getLongitude());
                    data.put("poiName", location.getPoiName());
                    data.put("provider", location.getProvider());
                    data.put("province", location.getProvince());
                    data.put("satellites", location.getSatellites());
                    data.put("speed", location.getSpeed());
                    data.put("street", location.getStreet());
                    data.put("streetNum", location.getStreetNum());
                    data.put("trustedLevel", location.getTrustedLevel());
                    data.put("time", location.getTime());
                    // Copies the extras bundle through convertBundle, which returns an empty
                    // object when there are no extras.
                    data.put("extras", convertBundle(location.getExtras()));
                    result.put("data", data);
                } else {
                    result.put("msg", location.getErrorInfo());
                }
                result.put("errorCode", location.getErrorCode());
                result.put("errorInfo", location.getErrorInfo());
                return result;
            }
        }
        return null;
    }

    /**
     * Returns null when no client has been created.
     */
    public String getVersion() {
        if (null != mLocationClient) {
            return mLocationClient.getVersion();
        }
        return null;
    }

    /**
     * Called by the client for each location result, including failed ones. It builds the result
     * shape described at getLastKnownLocation with a plain HashMap and hands that one map to both
     * delivery channels below.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (null != location) {
            Map<String, Object> result = new HashMap<>();
            result.put("code", location.getErrorCode());
            // As in getLastKnownLocation, the detailed fields are filled only when the error code
            // equals LOCATION_SUCCESS. Otherwise only the error text is added under "msg".
            if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                Map<String, Object> data = new HashMap<>();
                data.put("accuracy", location.getAccuracy());
                data.put("adCode", location.getAdCode());
                data.put("address", location.getAddress());
                data.put("altitude", location.getAltitude());
                data.put("aoiName", location.getAoiName());
                data.put("bearing", location.getBearing());
                data.put("buildingId", location.getBuildingId());
                data.put("city", location.getCity());
                data.put("cityCode", location.getCityCode());
                data.put("conScenario", location.getConScenario());
                data.put("coordType", location.getCoordType());
                data.put("country", location.getCountry());
                data.put("description", location.getDescription());
                data.put("district", location.getDistrict());
                data.put("floor", location.getFloor());
                data.put("gpsAccuracyStatus", location.getGpsAccuracyStatus());
                data.put("latitude", location.getLatitude());
                data.put("locationDetail", location.getLocationDetail());
                data.put("locationQualityReport", JSON.toJSON(location.getLocationQualityReport()));
                data.put("locationType", location.getLocationType());
                data.put("longitude", location.getLongitude());
                data.put("poiName", location.getPoiName());
                data.put("provider", location.getProvider());
                data.put("province", location.getProvince());
                data.put("satellites", location.getSatellites());
                data.put("speed", location.getSpeed());
                data.put("street", location.getStreet());
                data.put("streetNum", location.getStreetNum());
                data.put("trustedLevel", location.getTrustedLevel());
                data.put("time", location.getTime());
                data.put("extras", convertBundle(location.getExtras()));
                result.put("data", data);
            } else {
                result.put("msg", location.getErrorInfo());
            }
            result.put("errorCode", location.getErrorCode());
            result.put("errorInfo", location.getErrorInfo());
            if (null != mLocationCallback) {
                // invokeAndKeepAlive keeps the callback usable after this call, so the same JS
                // function receives every later fix too.
                mLocationCallback.invokeAndKeepAlive(result);
            }
            if (null != mUniSDKInstance) {
                // Fires "onLocationEvent" for page-level listeners, independent of whether a
                // callback was registered.
                mUniSDKInstance.fireGlobalEventCallback("onLocationEvent", result);
            }
        }
    }

    /**
     * Copies the bundle's top-level entries into a JSONObject, keeping each value as the bundle
     * stores it, and returns an empty object for a null bundle.
     */
    private JSONObject convertBundle(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (null != bundle) {
            for (String key : bundle.keySet()) {
                json.put(key, bundle.get(key));
            }
        }
        return json;
    }
}
