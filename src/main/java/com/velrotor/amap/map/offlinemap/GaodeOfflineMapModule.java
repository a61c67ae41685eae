/*
 * Exposes the AMap offline map package manager to uni-app JavaScript. Every call except
 * startOfflineMap, destroy and setOfflineMapCallback fetches the OfflineMapManager held by the
 * shared GaodeOfflineMapManager for this SDK instance. When that manager is null, the call does
 * nothing or returns an empty JSON array or object. Download, update and control calls return
 * nothing to JavaScript; setOfflineMapCallback hands a callback to the shared manager instead. The
 * list and item queries run synchronously and convert the SDK's result beans to fastjson values.
 */
package com.velrotor.amap.map.offlinemap;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapActivity;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 高德地图-离线地图模块
 */
public class GaodeOfflineMapModule extends UniModule {

    /**
     * 获取离线地图管理器对象
     */
    private OfflineMapManager getOfflineMapManager() {
        // Looked up on every call rather than cached in a field, so each method sees the shared
        // manager's current value, which callers must check for null.
        return GaodeOfflineMapManager.getInstance(mUniSDKInstance).getOfflineMapManager();
    }

    /**
     * 打开离线地图界面
     */
    @UniJSMethod
    public void startOfflineMap() {
        // Launches the SDK's built-in offline map screen from the instance context; nothing is
        // returned to JavaScript.
        mUniSDKInstance.getContext().startActivity(new Intent(mUniSDKInstance.getContext(), OfflineMapActivity.class));
    }

    /**
     * 销毁离线地图
     */
    @UniJSMethod
    public void destroy() {
        // A static call on the shared manager class, so it is not tied to this module instance.
        GaodeOfflineMapManager.destroy();
    }

    /**
     * 设置回调函数
     */
    @UniJSMethod
    public void setOfflineMapCallback(final UniJSCallback uniJSCallback) {
        // Gives the callback to the shared manager for this SDK instance; the download, update and
        // control methods below return nothing to JavaScript themselves.
        GaodeOfflineMapManager.getInstance(mUniSDKInstance).setOfflineMapCallback(uniJSCallback);
    }

    /**
     * 下载地图
     *
     * @param cityCode 城市名编码
     */
    @UniJSMethod
    public void downloadByCityCode(String cityCode) {
        // All three download methods follow the same pattern: a null manager makes the call a
        // silent no-op.
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            try {
                offlineMapManager.downloadByCityCode(cityCode);
            } catch (AMapException e) {
                // The exception is only printed to the stack trace; JavaScript receives no error
                // from this call.
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载地图
     *
     * @param cityName 城市名称
     */
    @UniJSMethod
    public void downloadByCityName(String cityName) {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            try {
                offlineMapManager.downloadByCityName(cityName);
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 下载地图
     *
     * @param provinceName 省份名
     */
    @UniJSMethod
    public void downloadByProvinceName(String provinceName) {
        // Uses the same null check and print-only exception handling as downloadByCityCode, keyed
        // by province name.
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            try {
                offlineMapManager.downloadByProvinceName(provinceName);
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取下载中的城市列表
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getDownloadingCityList() {
        // With uiThread = false, the method runs synchronously, so the array is returned directly
        // to JavaScript.
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            // JSON.toJSON turns the SDK's list of beans into a fastjson JSONArray whose entries
            // take their keys from the bean getters; the cast relies on the result being a list.
            return (JSONArray) JSON.toJSON(offlineMapManager.getDownloadingCityList());
        }
        // An empty array rather than null lets JavaScript iterate the result without a null check.
        return new JSONArray();
    }

    /**
     * 获取下载中的省级行政区列表
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getDownloadingProvinceList() {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            return (JSONArray) JSON.toJSON(offlineMapManager.getDownloadingProvinceList());
        }
        return new JSONArray();
    }

    /**
     * 获取已下载的离线地图城市列表
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getDownloadOfflineMapCityList() {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            // Converts the same way as the downloading lists, but covers packages already on the
            // device.
            return (JSONArray) JSON.toJSON(offlineMapManager.getDownloadOfflineMapCityList());
        }
        return new JSONArray();
    }

    /**
     * 获取已下载的离线地图省份列表
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getDownloadOfflineMapProvinceList() {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            return (JSONArray) JSON.toJSON(offlineMapManager.getDownloadOfflineMapProvinceList());
        }
        return new JSONArray();
    }

    /**
     * 查询单个城市信息
     *
     * @param cityCode 要查询的城市的编码
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getItemByCityCode(String cityCode) {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            // A single bean converts to a JSONObject rather than an array, so these item lookups
            // cast to JSONObject.
            return (JSONObject) JSON.toJSON(offlineMapManager.getItemByCityCode(cityCode));
        }
        // An empty object is returned when no manager exists, matching the empty arrays of the
        // list queries.
        return new JSONObject();
    }

    /**
     * 查询单个城市信息
     *
     * @param cityName 要查询的城市的名称
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getItemByCityName(String cityName) {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            return (JSONObject) JSON.toJSON(offlineMapManager.getItemByCityName(cityName));
        }
        return new JSONObject();
    }

    /**
     * 查询单个省份信息
     *
     * @param provinceName 要查询的省份的名称
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getItemByProvinceName(String provinceName) {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            return (JSONObject) JSON.toJSON(offlineMapManager.getItemByProvinceName(provinceName));
        }
        return new JSONObject();
    }

    /**
     * 返回全国的概要城市信息
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getOfflineMapCityList() {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            // Reads the nationwide city summaries and converts the list the same way as the other
            // list queries.
            return (JSONArray) JSON.toJSON(offlineMapManager.getOfflineMapCityList());
        }
        return new JSONArray();
    }

    /**
     * 返回全国的概要省份信息
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getOfflineMapProvinceList() {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            return (JSONArray) JSON.toJSON(offlineMapManager.getOfflineMapProvinceList());
        }
        return new JSONArray();
    }

    /**
     * 暂停当前正在下载的项。
     */
    @UniJSMethod
    public void pause() {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            // pause, remove, restart and stop throw no checked AMapException, so they only guard
            // against a null manager.
            offlineMapManager.pause();
        }
    }

    /**
     * 移除离线地图的包
     *
     * @param cityOrProvinceName 要移除的地图名字
     */
    @UniJSMethod
    public void remove(String cityOrProvinceName) {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            offlineMapManager.remove(cityOrProvinceName);
        }
    }

    /**
     * 继续下载当前暂停的项
     */
    @UniJSMethod
    public void restart() {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            // Resumes whatever the manager holds as paused; nothing identifies an item here.
            offlineMapManager.restart();
        }
    }

    /**
     * 停止下载
     */
    @UniJSMethod
    public void stop() {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            offlineMapManager.stop();
        }
    }

    /**
     * 更新城市离线地图，检测结果通过 onCheckUpdate 事件回调
     *
     * @param cityCode 城市的编码
     */
    @UniJSMethod
    public void updateOfflineCityByCode(String cityCode) {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            try {
                // This call returns nothing, so any update-check result is left to the shared
                // manager and the registered callback.
                offlineMapManager.updateOfflineCityByCode(cityCode);
            } catch (AMapException e) {
                // As with downloads, a failure is only printed and is not reported to JavaScript.
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新城市离线地图，检测结果通过 onCheckUpdate 事件回调
     *
     * @param cityName 城市名称
     */
    @UniJSMethod
    public void updateOfflineCityByName(String cityName) {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            try {
                // Does the same as updateOfflineCityByCode, but looks the city up by name.
                offlineMapManager.updateOfflineCityByName(cityName);
            } catch (AMapException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新省级行政区的离线地图，检测结果通过 onCheckUpdate 事件回调
     *
     * @param provinceName 省份名
     */
    @UniJSMethod
    public void updateOfflineMapProvinceByName(String provinceName) {
        OfflineMapManager offlineMapManager = getOfflineMapManager();
        if (offlineMapManager != null) {
            try {
                offlineMapManager.updateOfflineMapProvinceByName(provinceName);
            } catch (AMapException e) {
                // Print-only handling again, so a failed province update leaves JavaScript with no
                // error.
                e.printStackTrace();
            }
        }
    }
}
