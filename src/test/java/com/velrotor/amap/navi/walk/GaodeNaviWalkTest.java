/*
 * Checks that the walking navigation module sends SDK events through the shared navi manager to a
 * page callback and passes start, stop and route requests to a recording engine. The module and
 * the walk manager are both checked to fill in the transport type for independent routes. The walk
 * component is checked for mode, show mode and view options, for tagging view events with its ref,
 * and for following the host page's resume and pause. isResumed is borrowed from the ride tests.
 */
package com.velrotor.amap.navi.walk;

import com.alibaba.fastjson.JSON;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.model.AMapNaviLocation;
import com.velrotor.amap.navi.GaodeNaviManager;
import com.velrotor.amap.navi.GaodeNaviModuleTest;
import com.velrotor.amap.navi.GaodeNaviModuleTest.Engine;
import com.velrotor.example.UniHost;

import io.dcloud.PandoraEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import static com.velrotor.amap.navi.ride.GaodeNaviRideActivityTest.isResumed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GaodeNaviWalkTest {

    @Test
    public void walkModuleListensThroughTheNaviManagerAndStartsAndStopsGpsNavigation() throws Exception {
        UniHost host = UniHost.start();
        GaodeNaviWalkModule walk = host.module("AMap-NaviWalk");
        walk.updatePrivacyShow(true, true);
        walk.updatePrivacyAgree(true);
        UniHost.Callback naviEvents = host.callback("naviListener");
        walk.addAMapNaviListener(naviEvents);
        // The location event is raised on the shared manager, not on the module, and arrives at
        // the callback as JSON whose type names the SDK method.
        GaodeNaviManager.getInstance().onLocationChange(new AMapNaviLocation()); // play the SDK
        assertEquals("onLocationChange", naviEvents.lastJson().getString("type"));

        Engine engine = GaodeNaviModuleTest.engine(host.activity());
        // The calls are made through host.call, by name, as a page would make them.
        host.call(walk, "startGPSNavi", null);
        host.call(walk, "stopNavi", null);
        UniHost.Callback calculated = host.callback("calculateWalkRoute");
        walk.calculateWalkRoute(JSON.parseObject("{end:{latitude:30.27,longitude:120.15}}"), calculated);
        // The engine keeps the calls in order: start, stop, then the route request with its
        // strategy.
        assertEquals(Arrays.asList("start 0", "stop", "travel 3 here to 30.27,120.15 via null strategy 1000"), engine.await(3));
        // The callback receives true once the route request has been handed on.
        assertEquals(true, calculated.last());
        // an independent route asked without a transport type is a walking one (3), from the module and the walk manager
        engine.calls.clear();
        String route = "{fromPoi:{coordinate:{latitude:30.1,longitude:120.1}},toPoi:{coordinate:{latitude:30.2,longitude:120.2}}}";
        walk.independentCalculateRoute(JSON.parseObject(route), null);
        GaodeNaviWalkManager.getInstance().independentCalculateRoute(host.activity(), JSON.parseObject(route));
        // With no transport type given, both paths fill in 3.
        assertEquals(Collections.nCopies(2, "independent 30.1,120.1 to 30.2,120.2 via [] strategy 10 transport 3"), engine.await(2));

        // With auto-destroy on, closing the page destroys the navi object and its listeners, so
        // the next manager event is not delivered and the count stays 1.
        walk.setAutoDestroy(true);
        host.closePage(); // the page goes: the navi object and its listeners go too
        GaodeNaviManager.getInstance().onArriveDestination();
        assertEquals(1, naviEvents.all().size());
    }

    @Test
    public void walkViewTakesModesAndOptionsAndFollowsThePage() throws Exception {
        UniHost host = UniHost.start();
        GaodeNaviWalkModule walk = host.module("AMap-NaviWalk");
        walk.updatePrivacyShow(true, true);
        walk.updatePrivacyAgree(true);
        // As with the ride component, creation posts onViewCreated first and switches AMapNavi to
        // its travel view.
        GaodeNaviWalkComponent component = host.component("amap-navi-walk", "walk");
        assertEquals("onViewCreated", host.events().get(0).type);
        assertTrue(AMapNavi.getInstance(host.activity()).getIsNaviTravelView());
        AMapNaviView view = component.getHostView().getMapNaviView();

        host.call(component, "setNaviMode", JSON.parseArray("[1]"));
        // The mode is read back from the SDK view itself, not from the component.
        assertEquals(1, view.getNaviMode());
        host.call(component, "setShowMode", JSON.parseArray("[2]"));
        UniHost.Callback overview = host.callback("isRouteOverviewNow");
        component.isRouteOverviewNow(overview);
        assertEquals(true, overview.last());
        // Options given as JSON reach the SDK view, including the custom style path string as
        // given.
        host.call(component, "setViewOptions", JSON.parseArray("[{compassEnabled:false,customMapStylePath:'/sdcard/walk.data'}]"));
        assertFalse(view.getViewOptions().isCompassEnabled());
        assertEquals("/sdcard/walk.data", view.getViewOptions().getCustomMapStylePath());

        UniHost.Callback viewEvents = host.callback("naviViewListener");
        component.setAMapNaviViewListener(viewEvents);
        // A view event played on the host view reaches the callback as JSON, and the host event
        // carries the component's ref.
        component.getHostView().onNaviMapMode(1); // play the SDK
        assertEquals(JSON.parseObject("{type:'onNaviMapMode',data:1}"), viewEvents.lastJson());
        assertEquals("walk", host.events().get(host.events().size() - 1).ref);

        // Resuming a page activity resumes the view; pausing it pauses the view.
        ActivityController<PandoraEntryActivity> page = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        assertTrue(isResumed(view));
        page.pause();
        assertFalse(isResumed(view));
    }
}
