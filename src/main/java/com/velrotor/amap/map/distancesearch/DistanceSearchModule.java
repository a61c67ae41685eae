/*
 * Passes route-distance requests from uni-app JavaScript to the shared DistanceSearchManager,
 * which is fetched from the instance context on each call. The per-start-point query hands its
 * callback straight through to the manager. The total-distance query is computed here on a
 * background thread, and its result goes back to JavaScript on the UI thread.
 */
package com.velrotor.amap.map.distancesearch;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 高德地图-计算路线距离搜索模块
 */
public class DistanceSearchModule extends UniModule {

    /**
     * 异步计算多个起点到终点的路线距离
     */
    @UniJSMethod
    public void calculateRouteDistance(JSONObject query, UniJSCallback uniJSCallback) {
        // The callback is passed on unchanged and this method returns at once without invoking it
        // itself.
        DistanceSearchManager.getInstance(mUniSDKInstance.getContext())
                .calculateRouteDistance(query, uniJSCallback);
    }

    /**
     * 计算路线总距离
     *
     * @param points      路线坐标集合（从第一个点开始距离，从0取算，例：0到1，1到2，2到3...）
     * @param type        距离测量类型
     */
    @UniJSMethod
    public void calculateRouteTotalDistance(final JSONArray points, final int type, final UniJSCallback uniJSCallback) {
        // If the context is not an Activity, nothing is computed and the callback is never
        // invoked, because posting the result needs Activity.runOnUiThread.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            // Each call starts a new thread, so the distance work stays off the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final JSONObject jsonObject = DistanceSearchManager.getInstance(activity)
                            .calculateRouteTotalDistance(points, type);
                    if (uniJSCallback != null) {
                        // A null callback still lets the distance be computed, but the result is
                        // dropped.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uniJSCallback.invoke(jsonObject);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
