/*
 * Wraps a status code, boolean result or event type, plus optional data, in a fastjson object and
 * hands it to a uni-app JS callback. The one-shot methods use invoke, while the keep-alive methods
 * use invokeAndKeepAlive so the same callback can fire again. The list form sends the same payload
 * to each callback.
 */
package com.velrotor.amap.util;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

/**
 * 回调JS 工具类
 */

public class CallbackUtil {

    /**
     * A null callback makes the call a no-op, and null data leaves the "data" key out entirely
     * rather than sending it as null.
     */
    public static void onCallback(int code, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("code", code);
            if (data != null) {
                ret.put("data", data);
            }
            callback.invoke(ret);
        }
    }

    public static void onCallback(boolean result, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("result", result);
            if (data != null) {
                ret.put("data", data);
            }
            callback.invoke(ret);
        }
    }

    public static void onCallback(String type, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("type", type);
            if (data != null) {
                ret.put("data", data);
            }
            callback.invoke(ret);
        }
    }

    public static void onKeepAliveCallback(String type, Object data, UniJSCallback callback) {
        if (callback != null) {
            JSONObject ret = new JSONObject();
            ret.put("type", type);
            if (data != null) {
                ret.put("data", data);
            }
            // Keep-alive leaves the JS callback usable for later events, unlike invoke in the
            // other overloads.
            callback.invokeAndKeepAlive(ret);
        }
    }

    public static void onKeepAliveCallbacks(String type, Object data, List<UniJSCallback> callbacks) {
        // A null or empty list sends nothing.
        if (callbacks != null && callbacks.size() > 0) {
            for (UniJSCallback callback : callbacks) {
                onKeepAliveCallback(type, data, callback);
            }
        }
    }

}
