package com.velrotor.amap.navi.ride;

import android.view.View;
import android.view.ViewGroup;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.velrotor.example.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GaodeNaviRideActivityTest {

    @Test
    public void startsWithNaviViewAndStartsNavigationOnceRouteIsCalculated() throws Exception {
        UniHost host = UniHost.start();
        GaodeNaviRideModule ride = host.module("AMap-NaviRide");
        ride.updatePrivacyShow(true, true);
        ride.updatePrivacyAgree(true);

        ActivityController<GaodeNaviRideActivity> controller = Robolectric.buildActivity(GaodeNaviRideActivity.class).setup();
        GaodeNaviRideActivity activity = controller.get();
        View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(child instanceof AMapNaviView);
        assertTrue(holdsViewListener(child, activity, new IdentityHashMap<>(), 0));

        // The SDK cannot calculate a route here; play its callback. (Its engine core is native, so it keeps no
        // navi listeners under Robolectric: the activity's addAMapNaviListener cannot be seen from outside.)
        AMapNavi.getInstance(activity).stopNavi();
        assertFalse(AMapNavi.isNaviStarted());
        activity.onCalculateRouteSuccess(new AMapCalcRouteResult());
        assertTrue(AMapNavi.isNaviStarted());

        controller.pause().stop().destroy();
        assertFalse(AMapNavi.isNaviStarted());
    }

    /** Whether some field (of the navi view or what it holds) of type AMapNaviViewListener holds the activity. */
    private static boolean holdsViewListener(Object o, Object listener, IdentityHashMap<Object, Boolean> seen, int depth) throws Exception {
        if (o == null || depth > 3 || seen.put(o, true) != null) {
            return false;
        }
        for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("com.amap."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(o);
                if ((f.getType() == AMapNaviViewListener.class && value == listener) || holdsViewListener(value, listener, seen, depth + 1)) {
                    return true;
                }
            }
        }
        return false;
    }
}
