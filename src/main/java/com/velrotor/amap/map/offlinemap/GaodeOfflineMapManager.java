/*
 * Wraps the AMap offline map manager in a singleton for a uni-app plugin and relays its download,
 * update-check, remove and verify events to JavaScript. getInstance creates the wrapper once and
 * calls init on every call, but the AMap manager is built only while none exists. This lets a
 * later call rebuild it after destroy has cleared it. Each listener method packs its arguments
 * into a JSON object and passes it to onKeepAliveCallback. That method sends the event both to the
 * stored callback and as the global "onOfflineMapEvent" event.
 */
package com.velrotor.amap.map.offlinemap;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.offlinemap.OfflineMapManager;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 高德地图-离线地图
 */
public class GaodeOfflineMapManager implements OfflineMapManager.OfflineMapDownloadListener, OfflineMapManager.OfflineLoadedListener {

    private static GaodeOfflineMapManager instance;
    private OfflineMapManager mOfflineMapManager = null;
    private UniJSCallback mOfflineMapCallback = null;
    private AbsSDKInstance mUniSDKInstance = null;

    private GaodeOfflineMapManager() {
    }

    /**
     * 获取实例
     */
    public static GaodeOfflineMapManager getInstance(AbsSDKInstance uniSDKInstance) {
        if (GaodeOfflineMapManager.instance == null) {
            synchronized (GaodeOfflineMapManager.class) {
                if (GaodeOfflineMapManager.instance == null) {
                    GaodeOfflineMapManager.instance = new GaodeOfflineMapManager();
                }
            }
        }
        // Calling init on every call lets a manager cleared by destroy, or one whose creation
        // failed, be created again.
        GaodeOfflineMapManager.instance.init(uniSDKInstance);
        return GaodeOfflineMapManager.instance;
    }

    /**
     * 初始化离线地图管理器对象
     */
    public void init(AbsSDKInstance uniSDKInstance) {
        // A null SDK instance leaves everything unset, and if the constructor throws, the manager
        // stays null so a later init can retry.
        if (mOfflineMapManager == null) {
            if (uniSDKInstance != null) {
                mUniSDKInstance = uniSDKInstance;
                try {
                    // This object is registered both as the download listener and, on the next
                    // line, as the offline-loaded listener.
                    mOfflineMapManager = new OfflineMapManager(mUniSDKInstance.getContext(), this);
                    mOfflineMapManager.setOnOfflineLoadedListener(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 销毁离线地图资源
     */
    public static void destroy() {
        // Only the fields are cleared; the singleton itself stays, so the next getInstance call
        // rebuilds the manager through init.
        if (GaodeOfflineMapManager.instance != null && GaodeOfflineMapManager.instance.mOfflineMapManager != null) {
            GaodeOfflineMapManager.instance.mOfflineMapManager.destroy();
            GaodeOfflineMapManager.instance.mOfflineMapManager = null;
            GaodeOfflineMapManager.instance.mUniSDKInstance = null;
            GaodeOfflineMapManager.instance.mOfflineMapCallback = null;
        }
    }

    /**
     * 设置回调函数
     */
    public void setOfflineMapCallback(UniJSCallback uniJSCallback) {
        // Replaces any earlier callback; only the latest one receives events.
        mOfflineMapCallback = uniJSCallback;
    }

    /**
     * 获取离线地图管理器对象
     */
    public OfflineMapManager getOfflineMapManager() {
        // Returns null before a successful init and after destroy.
        return mOfflineMapManager;
    }

    /**
     * 回调回传事件处理
     */
    private void onKeepAliveCallback(String type, Object data) {
        // Every event shares the shape {type, data}, where type names the listener method, so a
        // single handler can route all of them.
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("data", data);
        if (mOfflineMapCallback != null) {
            // invokeAndKeepAlive keeps the callback usable so that repeated progress events can
            // reach it.
            mOfflineMapCallback.invokeAndKeepAlive(params);
        }
        if (mUniSDKInstance != null) {
            // The global event fires even when no callback is set, as long as an SDK instance is
            // present.
            mUniSDKInstance.fireGlobalEventCallback("onOfflineMapEvent", params);
        }
    }

    /**
     * 回调接口，下载进度回调
     *
     * @param status           下载状态及错误信息
     * @param completeCode     此处为下载的完成度
     * @param downLoadFileName 正下载的文件名
     */
    @Override
    public void onDownload(int status, int completeCode, String downLoadFileName) {
        JSONObject param = new JSONObject();
        param.put("status", status);
        param.put("completeCode", completeCode);
        param.put("name", downLoadFileName);
        onKeepAliveCallback("onDownload", param);
    }

    /**
     * 回调接口，检测更新回调
     *
     * @param hasNew           当前是否有需要更新
     * @param downLoadFileName 更新的文件名
     */
    @Override
    public void onCheckUpdate(boolean hasNew, String downLoadFileName) {
        JSONObject param = new JSONObject();
        param.put("hasNew", hasNew);
        param.put("name", downLoadFileName);
        onKeepAliveCallback("onCheckUpdate", param);
    }

    /**
     * 回调接口，离线地图移除时回调
     *
     * @param success          移除是否成功
     * @param downLoadFileName 移除的文件名
     * @param describe         移除结果的描述
     */
    @Override
    public void onRemove(boolean success, String downLoadFileName, String describe) {
        JSONObject param = new JSONObject();
        param.put("success", success);
        param.put("name", downLoadFileName);
        param.put("describe", describe);
        onKeepAliveCallback("onRemove", param);
    }

    /**
     * 回调接口，离线地图验证完成回调
     */
    @Override
    public void onVerifyComplete() {
        // This event carries no arguments, so data is null.
        onKeepAliveCallback("onVerifyComplete", null);
    }
}
