/*
 * Registers all of the plug-in's modules and components with UniSDKEngine under the names that
 * pages use. The first group covers navigation, distance, utility and offline-map modules; the
 * second covers the map view and the drive, ride and walk navigation components.
 * AMapAppProxy.onCreate calls it once at app start.
 */
package com.velrotor.amap;

import android.content.Context;

import com.velrotor.amap.map.GaodeMapComponent;
import com.velrotor.amap.map.distancesearch.DistanceSearchModule;
import com.velrotor.amap.map.offlinemap.GaodeOfflineMapModule;
import com.velrotor.amap.map.utils.AMapUtilsModule;
import com.velrotor.amap.navi.GaodeNaviComponent;
import com.velrotor.amap.navi.GaodeNaviModule;
import com.velrotor.amap.navi.onenavi.GaodeOneNaviModule;
import com.velrotor.amap.navi.path.GaodeNaviPathModule;
import com.velrotor.amap.navi.ride.GaodeNaviRideComponent;
import com.velrotor.amap.navi.ride.GaodeNaviRideModule;
import com.velrotor.amap.navi.walk.GaodeNaviWalkComponent;
import com.velrotor.amap.navi.walk.GaodeNaviWalkModule;

import io.dcloud.feature.uniapp.UniSDKEngine;

public class AMapPlugin {
    public static void initPlugin(Context context) {
        // The calls share one try block, so an exception stops the remaining registrations. Later
        // names stay unregistered, and the error is only printed, not rethrown.
        try {
            // 导航
            UniSDKEngine.registerUniModule("AMap-Navi", GaodeNaviModule.class);
            // Pages and UniHost.module look modules up by these exact strings; renaming one here
            // breaks every caller that still uses the old name.
            UniSDKEngine.registerUniModule("AMap-NaviRide", GaodeNaviRideModule.class);
            UniSDKEngine.registerUniModule("AMap-NaviWalk", GaodeNaviWalkModule.class);
            UniSDKEngine.registerUniModule("AMap-OneNavi", GaodeOneNaviModule.class);
            UniSDKEngine.registerUniModule("AMap-NaviPath", GaodeNaviPathModule.class);
            // 距离测量
            UniSDKEngine.registerUniModule("AMap-DistanceSearch", DistanceSearchModule.class);
            // 工具
            UniSDKEngine.registerUniModule("AMap-Utils", AMapUtilsModule.class);
            // 离线地图
            UniSDKEngine.registerUniModule("AMap-OfflineMap", GaodeOfflineMapModule.class);
            // 地图、导航组件
            UniSDKEngine.registerUniComponent("amap-map", GaodeMapComponent.class);
            // Component names are the type strings that UniHost.component passes to
            // getUniComponent.
            UniSDKEngine.registerUniComponent("amap-navi", GaodeNaviComponent.class);
            UniSDKEngine.registerUniComponent("amap-navi-ride", GaodeNaviRideComponent.class);
            UniSDKEngine.registerUniComponent("amap-navi-walk", GaodeNaviWalkComponent.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
