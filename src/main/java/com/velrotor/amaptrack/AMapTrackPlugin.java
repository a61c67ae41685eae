/*
 * Registers five JS-facing modules with the uni-app engine under fixed names, which scripts use to
 * require them. The app hook's onCreate calls this.
 */
package com.velrotor.amaptrack;

import android.content.Context;

import com.velrotor.amaptrack.loc.GaodeLocFenceModule;
import com.velrotor.amaptrack.loc.GaodeLocModule;
import com.velrotor.amaptrack.loc.smooth.AMapSmoothModule;
import com.velrotor.amaptrack.track.GaodeTrackModule;

import io.dcloud.feature.uniapp.UniSDKEngine;

public class AMapTrackPlugin {
    public static void initPlugin(Context context) {
        // Registration runs in order, so a thrown exception skips every later module. The
        // exception is only printed, and startup continues with just the modules registered before
        // it.
        try {
            // 定位
            UniSDKEngine.registerUniModule("AMap-Loc", GaodeLocModule.class);
            // 定位围栏
            UniSDKEngine.registerUniModule("AMap-Fence", GaodeLocFenceModule.class);
            // 轨迹
            UniSDKEngine.registerUniModule("AMap-Track", GaodeTrackModule.class);
            // 轨迹平滑
            UniSDKEngine.registerUniModule("AMap-Smooth", AMapSmoothModule.class);
            // 隐私、Key、权限
            UniSDKEngine.registerUniModule("AMap-Common", AMapTrackModule.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
