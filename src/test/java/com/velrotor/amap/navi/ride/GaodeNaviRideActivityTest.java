/*
 * Drives the riding navigation activity and page component through a Robolectric host and plays
 * the navi SDK's callbacks by hand, because its engine core cannot route here. The module, the
 * navi manager and the component are checked to pass listener events, mode and option calls, and
 * the host page's lifecycle through to the SDK's view. Each test first sets both privacy flags
 * through the module, then builds the activity or component. Two reflection helpers, shared with
 * the walking tests, read state the SDK keeps private: whether the inner navi view is resumed, and
 * whether a listener field holds a given object.
 */
package com.velrotor.amap.navi.ride;

import android.view.View;
import android.view.ViewGroup;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.view.AbstractNaviView;
import com.alibaba.fastjson.JSON;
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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GaodeNaviRideActivityTest {

    @Test
    public void startsWithNaviViewAndStartsNavigationOnceRouteIsCalculated() throws Exception {
        // Each test starts its own host, so modules, callbacks and recorded events do not carry
        // over between tests.
        UniHost host = UniHost.start();
        GaodeNaviRideModule ride = host.module("AMap-NaviRide");
        // Privacy is marked as shown and agreed before any navi object is built, as in every test
        // of this document; the location client in AMapTrackModuleTest throws when either flag is
        // missing.
        ride.updatePrivacyShow(true, true);
        ride.updatePrivacyAgree(true);

        // Robolectric's setup() runs create, start and resume, so the activity has already laid
        // out its view and passed on its resume.
        ActivityController<GaodeNaviRideActivity> controller = Robolectric.buildActivity(GaodeNaviRideActivity.class).setup();
        GaodeNaviRideActivity activity = controller.get();
        View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(child instanceof AMapNaviView);
        // The activity must be registered as the navi view's listener; the search follows fields
        // up to depth 3 and matches by identity, not equality.
        assertTrue(holdsViewListener(child, activity, new IdentityHashMap<>(), 0));
        assertTrue(isResumed((AMapNaviView) child)); // the activity's resume reaches its navi view

        // The SDK cannot calculate a route here; play its callback. (Its engine core is native, so it keeps no
        // navi listeners under Robolectric: the activity's addAMapNaviListener cannot be seen from outside.)
        AMapNavi.getInstance(activity).stopNavi();
        // Navigation is stopped first so that the next assertion proves the route callback started
        // it, not an earlier state of the shared AMapNavi instance.
        assertFalse(AMapNavi.isNaviStarted());
        activity.onCalculateRouteSuccess(new AMapCalcRouteResult());
        assertTrue(AMapNavi.isNaviStarted());

        controller.pause();
        assertFalse(isResumed((AMapNaviView) child));
        // Destroying the activity must end navigation, not just pause the view.
        controller.stop().destroy();
        assertFalse(AMapNavi.isNaviStarted());
    }

    @Test
    public void rideModuleListensThroughTheNaviManagerAndTheRideViewFollowsThePage() throws Exception {
        UniHost host = UniHost.start();
        GaodeNaviRideModule ride = host.module("AMap-NaviRide");
        ride.updatePrivacyShow(true, true);
        ride.updatePrivacyAgree(true);
        // The page callback is registered through the module, but the event below is raised on the
        // shared GaodeNaviManager, which passes it on as JSON with type and data.
        UniHost.Callback naviEvents = host.callback("naviListener");
        ride.addAMapNaviListener(naviEvents);
        GaodeNaviManager.getInstance().onArrivedWayPoint(2); // play the SDK
        assertEquals(JSON.parseObject("{type:'onArrivedWayPoint',data:2}"), naviEvents.lastJson());
        // an independent route asked without a transport type is a riding one (2), from the module and the ride manager
        Engine engine = GaodeNaviModuleTest.engine(host.activity());
        String route = "{fromPoi:{coordinate:{latitude:30.1,longitude:120.1}},toPoi:{coordinate:{latitude:30.2,longitude:120.2}}}";
        ride.independentCalculateRoute(JSON.parseObject(route), null);
        GaodeNaviRideManager.getInstance().independentCalculateRoute(host.activity(), JSON.parseObject(route));
        // The module and the manager produce the same line, so both fill in transport 2 when the
        // request gives none.
        assertEquals(Collections.nCopies(2, "independent 30.1,120.1 to 30.2,120.2 via [] strategy 10 transport 2"), engine.await(2));
        // After destroy the manager's next event must not reach the callback, so the count stays
        // at the single earlier event.
        ride.destroy();
        GaodeNaviManager.getInstance().onArriveDestination();
        assertEquals(1, naviEvents.all().size());

        // Creating the component posts onViewCreated as the host's first event and switches the
        // shared AMapNavi to its travel view.
        GaodeNaviRideComponent component = host.component("amap-navi-ride", "ride");
        assertEquals("onViewCreated", host.events().get(0).type);
        assertTrue(AMapNavi.getInstance(host.activity()).getIsNaviTravelView());
        AMapNaviView view = component.getHostView().getMapNaviView();
        // host.call invokes the method by name with a JSON argument array, as the page would.
        host.call(component, "setNaviMode", JSON.parseArray("[1]"));
        UniHost.Callback naviMode = host.callback("getNaviMode");
        component.getNaviMode(naviMode);
        assertEquals(1, naviMode.last());
        host.call(component, "setShowMode", JSON.parseArray("[2]")); // 2: route overview
        UniHost.Callback overview = host.callback("isRouteOverviewNow");
        component.isRouteOverviewNow(overview);
        assertEquals(true, overview.last());
        host.call(component, "setViewOptions", JSON.parseArray("[{compassEnabled:false,settingMenuEnabled:false}]"));
        assertFalse(view.getViewOptions().isCompassEnabled());
        assertFalse(view.getViewOptions().isSettingMenuEnabled());

        // the back buttons (7: exit, 10: right) hide, twice, and come back each at its own width, the bar (11) too
        ViewGroup panel = (ViewGroup) view.getChildAt(0);
        // Each button is the first child of its panel slot; the slot indices are those named in
        // the comment above.
        View exit = ((ViewGroup) panel.getChildAt(7)).getChildAt(0), right = ((ViewGroup) panel.getChildAt(10)).getChildAt(0);
        View bar = ((ViewGroup) panel.getChildAt(11)).getChildAt(0);
        // The visible widths are captured before hiding, to compare against after the restore.
        List<Integer> shown = Arrays.asList(exit.getLayoutParams().width, right.getLayoutParams().width, View.VISIBLE);
        component.getHostView().setNaviBackEnabled(false);
        // Hiding twice must not overwrite the saved widths with 0; otherwise the restore below
        // would bring back zero-width buttons.
        component.getHostView().setNaviBackEnabled(false);
        assertEquals(Arrays.asList(0, 0, View.INVISIBLE), Arrays.asList(exit.getLayoutParams().width, right.getLayoutParams().width, bar.getVisibility()));
        component.getHostView().setNaviBackEnabled(true);
        assertEquals(shown, Arrays.asList(exit.getLayoutParams().width, right.getLayoutParams().width, bar.getVisibility()));
        // The two widths differ, so a restore that reused one saved width for both buttons would
        // fail here.
        assertNotEquals(shown.get(0), shown.get(1));

        // the SDK view's events reach the page
        UniHost.Callback viewEvents = host.callback("naviViewListener");
        // The listener is set on the component; an SDK view event then goes both to the callback
        // and to the host as an onNaviViewListener event.
        component.setAMapNaviViewListener(viewEvents);
        component.getHostView().onNaviCancel();
        assertEquals("onNaviCancel", viewEvents.lastJson().getString("type"));
        assertEquals("onNaviViewListener", host.events().get(host.events().size() - 1).type);

        // the host activity's lifecycle reaches the view (AMapAppProxy -> GaodeManager)
        ActivityController<PandoraEntryActivity> page = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        // Building and resuming a PandoraEntryActivity reaches the component's view through the
        // host's lifecycle chain.
        assertTrue(isResumed(view));
        page.pause();
        assertFalse(isResumed(view));
        // Once the component is destroyed its host view drops the navi view, and a later page
        // resume must not resume the old view.
        component.destroy();
        assertNull(component.getHostView().getMapNaviView());
        page.resume();
        assertFalse(isResumed(view));
    }

    /** Whether the SDK's inner navi view of this AMapNaviView is resumed. */
    public static boolean isResumed(AMapNaviView view) throws Exception {
        // The flag is the private isResume field of AbstractNaviView, read from the inner view
        // that innerNaviView finds.
        Field resumed = AbstractNaviView.class.getDeclaredField("isResume");
        resumed.setAccessible(true);
        return resumed.getBoolean(innerNaviView(view, 0));
    }

    /**
     * Depth-limited search over declared fields of each object's own class only, not its
     * superclasses; starting at depth 0 it looks at the object, its fields' values, and their
     * fields' values, then stops, returning null if none is an AbstractNaviView.
     */
    private static AbstractNaviView innerNaviView(Object o, int depth) throws Exception {
        if (o instanceof AbstractNaviView || o == null || depth > 1) {
            return o instanceof AbstractNaviView ? (AbstractNaviView) o : null;
        }
        for (Field f : o.getClass().getDeclaredFields()) {
            // Static and primitive fields are skipped since they cannot hold the inner view.
            if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                f.setAccessible(true);
                AbstractNaviView found = innerNaviView(f.get(o), depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether some field (of the navi view or what it holds) of type AMapNaviViewListener holds the activity. */
    private static boolean holdsViewListener(Object o, Object listener, IdentityHashMap<Object, Boolean> seen, int depth) throws Exception {
        // The identity map marks each object visited, so reference cycles end; put returns the
        // earlier value, non-null on a second visit.
        if (o == null || depth > 3 || seen.put(o, true) != null) {
            return false;
        }
        // Only classes under com.amap. are walked, from the runtime class up its superclasses; an
        // object of any other class yields false without its fields being read.
        for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("com.amap."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(o);
                // A match needs a field declared exactly as AMapNaviViewListener whose value is
                // the same object; otherwise the search goes into the field's value.
                if ((f.getType() == AMapNaviViewListener.class && value == listener) || holdsViewListener(value, listener, seen, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }
}
