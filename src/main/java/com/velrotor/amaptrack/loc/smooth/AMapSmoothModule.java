/*
 * Exposes the track smoother to uni-app JavaScript. Each method forwards to the single shared
 * AMapSmoothManager, so thresholds set through any module instance apply to every later call. The
 * two computing methods are flagged to run off the UI thread, since smoothing a long track can
 * take noticeable time.
 */
package com.velrotor.amaptrack.loc.smooth;

import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * @Desc: 轨迹平滑模块（AMap-Smooth）
 */
public class AMapSmoothModule extends UniModule {

    @UniJSMethod
    public void setIntensity(int intensity) {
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
        return AMapSmoothManager.getInstance().pathOptimize(pointsArr);
    }

    @UniJSMethod(uiThread = false)
    public float calculateLineDistance(JSONArray pointsArr) {
        return AMapSmoothManager.getInstance().calculateLineDistance(pointsArr);
    }
}
