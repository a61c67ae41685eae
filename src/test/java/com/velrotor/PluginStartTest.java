/*
 * Robolectric tests of plug-in start-up. The first checks that running each plug-in's hooks
 * through UniHost.start registers every module name and component type the page uses, and that
 * some of them map to specific classes. The second checks that lifecycle steps of the page's
 * PandoraEntryActivity reach listeners added to GaodeManager in their order, and that another
 * activity's lifecycle does not.
 */
package com.velrotor;

import android.os.Bundle;

import com.velrotor.amap.base.GaodeManager;
import com.velrotor.amap.map.GaodeMapComponent;
import com.velrotor.amap.navi.GaodeNaviModule;
import com.velrotor.amaptrack.AMapTrackModule;
import com.velrotor.example.UniHost;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniSDKEngine;
import melvarel.com.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {

    @Test
    public void hooksRegisterEveryModuleAndComponent() throws Exception {
        // The registry is only filled by the hooks that start runs, so the lookups below depend on
        // this call coming first.
        UniHost.start();
        for (String name : new String[]{"AMap-Navi", "AMap-NaviRide", "AMap-NaviWalk", "AMap-OneNavi", "AMap-NaviPath",
                "AMap-DistanceSearch", "AMap-Utils", "AMap-OfflineMap",
                "AMap-Loc", "AMap-Fence", "AMap-Track", "AMap-Smooth", "AMap-Common"}) {
            assertNotNull(name, UniSDKEngine.getUniModule(name));
        }
        for (String type : new String[]{"amap-map", "amap-navi", "amap-navi-ride", "amap-navi-walk"}) {
            assertNotNull(type, UniSDKEngine.getUniComponent(type));
        }
        // Besides being registered, these names must resolve to these exact classes; AMap-Common
        // is served by AMapTrackModule.
        assertSame(GaodeNaviModule.class, UniSDKEngine.getUniModule("AMap-Navi"));
        assertSame(AMapTrackModule.class, UniSDKEngine.getUniModule("AMap-Common"));
        assertSame(GaodeMapComponent.class, UniSDKEngine.getUniComponent("amap-map"));
    }

    @Test
    public void activityLifecycleReachesGaodeManager() throws Exception {
        // start already brings its own activity up before the listener is added, so only the
        // activity built below adds entries to seen.
        UniHost.start();
        List<String> seen = new ArrayList<>();
        GaodeManager.OnActivityListener listener = new GaodeManager.OnActivityListener() {
            public void onActivityStarted() { seen.add("start"); }
            public void onActivityResumed() { seen.add("resume"); }
            public void onActivityPaused() { seen.add("pause"); }
            public void onActivityStoped() { seen.add("stop"); }
            public void onActivityDestroyed() { seen.add("destroy"); }
            public void onActivitySaveInstanceState(Bundle bundle) { seen.add("save"); }
        };
        GaodeManager.getInstance().addActivityListener(listener);
        // The listener is removed in finally so that a failed assertion does not leave it on the
        // shared manager for later tests.
        try {
            Bundle state = new Bundle();
            // The Bundle passed to create is the state GaodeManager must keep, checked by identity
            // with assertSame just below.
            ActivityController<PandoraEntryActivity> controller =
                    Robolectric.buildActivity(PandoraEntryActivity.class).create(state).start().resume();
            assertSame(state, GaodeManager.getInstance().getSavedInstanceState());
            // only the page's activity: another one (here WeChat's) opening and closing leaves the page's views alone
            Robolectric.buildActivity(WXEntryActivity.class).setup().pause().stop().destroy();
            assertEquals(List.of("start", "resume"), seen);
            // Each step is driven in turn, so seen must grow in exactly this order: pause, save,
            // stop, destroy.
            controller.pause().saveInstanceState(new Bundle()).stop().destroy();
            assertEquals(List.of("start", "resume", "pause", "save", "stop", "destroy"), seen);
        } finally {
            GaodeManager.getInstance().removeActivityListener(listener);
        }
    }
}
