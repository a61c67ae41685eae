/*
 * Tests GaodeNaviPathModule against one path, id 7, whose private fields are set by reflection and
 * planted in AMapNavi with putPaths. Every getter, async and sync, must give the same fastjson
 * text as the SDK's own getter for that path, and an unknown id must give no callback, -1 or null.
 * getNaviPaths collects the asked fields of several paths on a thread pool and posts the array to
 * the main thread, so the await helper idles the main looper while it polls. The navi module's
 * getNaviPaths forwards to the same query.
 */
package com.velrotor.amap.navi.path;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.navi.model.*;
import com.velrotor.amap.navi.GaodeNaviModule;
import com.velrotor.example.UniHost;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static com.velrotor.amap.navi.GaodeNaviModuleTest.field;
import static com.velrotor.amap.navi.GaodeNaviModuleTest.putPaths;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GaodeNaviPathModuleTest {
    /**
     * Each name N stands for AMapNaviPath.getN, the module's getN(int, callback) and its getNSync.
     */
    private static final String[] GETTERS = {"AllCameras", "AllLength", "AllTime", "BoundsForPath", "CenterForPath",
            "CityAdcodeList", "CoordList", "EndPoint", "ForbiddenInfos", "Labels", "LightList", "LimitInfos", "MainRoadInfo",
            "NaviGuideList", "Pathid", "RestrictionInfo", "RouteType", "StartPoint", "Steps", "StepsCount", "TollCost",
            "TrafficIncidentInfo", "TrafficLightCount", "TrafficStatuses", "WayPoint", "WayPointIndex"};

    private UniHost host;
    private GaodeNaviModule navi;
    private GaodeNaviPathModule paths;
    private final AMapNaviPath path = new AMapNaviPath();

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
        navi = host.module("AMap-Navi");
        navi.updatePrivacyShow(true, true);
        navi.updatePrivacyAgree(true);
        paths = host.module("AMap-NaviPath");

        // a calculated path, each property its own value (the SDK's setters are package-private)
        NaviLatLng a = new NaviLatLng(30.1, 120.1), b = new NaviLatLng(30.2, 120.2), c = new NaviLatLng(30.15, 120.15);
        AMapNaviStep step = new AMapNaviStep();
        step.setLength(640);
        step.setTime(90);
        AMapNaviCameraInfo camera = new AMapNaviCameraInfo();
        camera.setDistance(300);
        // Keys are AMapNaviPath's private field names, and each property gets its own value so
        // that a getter reading the wrong field fails.
        Object[][] values = {{"allLength", 1200}, {"allTime", 300}, {"stepsCount", 1}, {"tollCost", 5}, {"routeType", 2},
                {"pathId", 99L}, {"mMainRoadInfo", "文一西路"}, {"labels", "推荐"}, {"center", c}, {"startPoi", a}, {"endPoi", b},
                {"bounds", new LatLngBounds(new LatLng(30.1, 120.1), new LatLng(30.2, 120.2))}, {"wayPointIndex", new int[]{3}},
                {"cityAdcodeList", new int[]{330100}}, {"list", Arrays.asList(a, c, b)}, {"lightList", Arrays.asList(c, c)},
                {"wayPoi", Collections.singletonList(c)}, {"mSteps", Collections.singletonList(step)},
                {"cameras", Collections.singletonList(camera)}, {"guideGroups", new ArrayList<>()}, {"limitInfos", new ArrayList<>()},
                {"forbiddenInfos", new ArrayList<>()}, {"trafficIncidentInfo", new ArrayList<>()}};
        for (Object[] value : values) {
            field(path, value[0].toString(), value[1]);
        }
        // Only id 7 exists, so 8 serves as the unknown path below.
        putPaths(host.activity(), Map.of(7, path));
    }

    @After
    public void tearDown() {
        // Destroying the navi keeps the next test from finding this test's planted path.
        navi.destroy();
    }

    /** getNaviPaths gathers on a thread pool and hands the result back on the main thread. */
    private static Object await(UniHost.Callback callback) throws Exception {
        // Polls at most 300 times 10 ms, idling the main looper each round so the result posted
        // there runs.
        for (int i = 0; i < 300 && callback.all().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callback.last();
    }

    @Test
    public void eachGetterHandsThePageItsPropertyAsyncAndSync() throws Exception {
        for (String name : GETTERS) {
            // The expected text is the fastjson form of the SDK getter's own value, so both sides
            // are compared as JSON text.
            String expected = JSON.toJSONString(JSON.toJSON(AMapNaviPath.class.getMethod("get" + name).invoke(path)));
            UniHost.Callback callback = host.callback(name);
            GaodeNaviPathModule.class.getMethod("get" + name, int.class, UniJSCallback.class).invoke(paths, 7, callback);
            assertEquals(name, expected, JSON.toJSONString(callback.last()));
            Object sync = host.call(paths, "get" + name + "Sync", JSONArray.parseArray("[7]"));
            assertEquals(name + "Sync", expected, JSON.toJSONString(sync));
        }
        // what a list gives the page
        JSONArray coords = paths.getCoordListSync(7);
        assertEquals(30.15, coords.getJSONObject(1).getDoubleValue("latitude"), 1e-9);
        assertEquals(640, paths.getStepsSync(7).getJSONObject(0).getIntValue("length"));

        // an unknown path: no callback, the sync getters give -1 or null
        UniHost.Callback none = host.callback("none");
        // An unknown path gets no callback at all.
        paths.getAllLength(8, none);
        assertTrue(none.all().isEmpty());
        // For an unknown path, numeric sync getters give -1 and list getters give null.
        assertEquals(-1, paths.getAllLengthSync(8));
        assertNull(paths.getCoordListSync(8));
    }

    @Test
    public void getNaviPathsGathersTheAskedFieldsOfEachPath() throws Exception {
        UniHost.Callback callback = host.callback("paths");
        paths.getNaviPaths(new int[]{7, 8}, JSONObject.parseObject("{number:2,coordList:true,steps:true,customDataConfig:true}"), callback);
        JSONArray result = (JSONArray) await(callback);
        // One slot per asked id, so the missing path 8 still takes a place.
        assertEquals(2, result.size());
        JSONObject first = result.getJSONObject(0);
        // routeId is the id that was asked for; allLength is 1200, pathid 99, and the coordinate
        // list has the three points a, c and b.
        assertEquals("7 1200 99 3", first.get("routeId") + " " + first.get("allLength") + " " + first.get("pathid") + " " + first.getJSONArray("coordList").size());
        JSONObject step = first.getJSONArray("steps").getJSONObject(0); // the custom step fields
        assertEquals("640 90", step.get("length") + " " + step.get("time"));
        assertFalse(first.containsKey("lightList")); // not asked for
        assertNull(result.get(1)); // no path 8

        // the navi module hands the same query over; without fields only the basic ones come
        UniHost.Callback basic = host.callback("basic");
        // With null fields only the basic properties come back, so allTime is present and
        // coordList is not.
        navi.getNaviPaths(new int[]{7}, null, basic);
        JSONObject only = ((JSONArray) await(basic)).getJSONObject(0);
        assertEquals(300, only.getIntValue("allTime"));
        assertFalse(only.containsKey("coordList"));
    }
}
