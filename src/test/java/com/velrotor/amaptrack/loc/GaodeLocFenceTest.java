/*
 * Checks the geofence module against the location SDK's fence client, which answers on its own
 * thread, so the tests poll the page callback for results. Fences of each kind are added through
 * the module, and their creation answers, removal, pause, enabling and status broadcasts are read
 * back as page callback results and as host events with no ref. setUp registers the listener
 * before each test, and tearDown uninitialises the fence client afterwards, so a test starts with
 * no client. A last test checks coordinate conversion, distance and map coverage on fixed points.
 */
package com.velrotor.amaptrack.loc;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.fence.GeoFence;
import com.velrotor.amaptrack.AMapTrackModule;
import com.velrotor.example.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GaodeLocFenceTest {
    private UniHost host;
    private GaodeLocFenceModule fence;
    private UniHost.Callback listener;

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
        AMapTrackModule common = host.module("AMap-Common");
        common.updatePrivacyShow(true, true);
        common.updatePrivacyAgree(true);
        fence = host.module("AMap-Fence");
        listener = host.callback("fence");
        // The listener is set before initFence, and every fence answer below is read from it.
        fence.setGeoFenceListener(listener);
    }

    @After
    public void tearDown() {
        // Uninitialising after every test clears the manager's client; pauseResumeAndAble relies
        // on starting with no client.
        fence.unInitFence();
    }

    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    /** The SDK answers on its own thread: poll, bounded, idling the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms, about 20 seconds; the final assertion fails the test if the
        // condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The data of each listener result of this type. */
    private List<JSONObject> results(String type) {
        // Each result is turned into JSON and kept only when its type matches, so the list follows
        // arrival order.
        List<JSONObject> list = new ArrayList<>();
        for (Object o : listener.all()) {
            JSONObject r = (JSONObject) JSON.toJSON(o);
            if (type.equals(r.getString("type"))) list.add(r.getJSONObject("data"));
        }
        return list;
    }

    private List<JSONObject> awaitCreated(int n) throws InterruptedException {
        // At least n answers are awaited, not exactly n; the returned list may hold more if more
        // have arrived.
        await(() -> results("onGeoFenceCreateFinished").size() >= n);
        return results("onGeoFenceCreateFinished");
    }

    private JSONArray all() throws Exception {
        return (JSONArray) host.call(fence, "getAllGeoFence", null);
    }

    private JSONObject lastGlobalEvent() {
        // Fence results are also posted as a global event: no ref, type onFenceEvent, with the
        // same type and data in its params.
        UniHost.Event event = host.events().get(host.events().size() - 1);
        assertNull(event.ref);
        assertEquals("onFenceEvent", event.type);
        return (JSONObject) JSON.toJSON(event.params);
    }

    private static void assertFence(JSONObject f, int type, String customId, int action, double lat) {
        assertEquals(type, f.getIntValue("type"));
        assertEquals(customId, f.getString("customId"));
        assertEquals(action, f.getIntValue("activatesAction"));
        // Latitudes are compared within 1e-6, which allows for the polygon centre's rounding.
        assertEquals(lat, f.getJSONObject("center").getDoubleValue("latitude"), 1e-6);
    }

    @Test
    public void pointAndPolygonFencesAreCreatedAndReported() throws Exception {
        // The activate action set at init is carried by the fences added after it.
        fence.initFence(json("{activateAction:1}"));
        fence.addGeoFence(json("{customId:'a',point:{latitude:39.9,longitude:116.4},radius:500}"));
        fence.addGeoFence(json("{customId:'p',points:[{latitude:39.9,longitude:116.4},"
                + "{latitude:39.95,longitude:116.4},{latitude:39.95,longitude:116.45}]}"));
        List<JSONObject> created = awaitCreated(2);
        JSONObject first = created.get(0);
        assertEquals(0, first.getIntValue("errorCode"));
        assertEquals("a", first.getString("customId"));
        assertFence(first.getJSONArray("geoFenceList").getJSONObject(0), GeoFence.TYPE_ROUND, "a", 1, 39.9);
        JSONObject polygon = created.get(1).getJSONArray("geoFenceList").getJSONObject(0);
        // A polygon's centre is the mean of its points' latitudes: (39.9 + 39.95 + 39.95) / 3 =
        // 39.933333.
        assertFence(polygon, GeoFence.TYPE_POLYGON, "p", 1, 39.933333);
        // The polygon keeps all three points in its first point list.
        assertEquals(3, polygon.getJSONArray("pointList").getJSONArray(0).size());
        JSONObject event = lastGlobalEvent();
        assertEquals("onGeoFenceCreateFinished", event.getString("type"));
        assertEquals("p", event.getJSONObject("data").getString("customId"));
        assertEquals(polygon, event.getJSONObject("data").getJSONArray("geoFenceList").getJSONObject(0));

        // Fences added after this call carry action 2 instead of 1.
        fence.setActivateAction(2);
        fence.addCircleFence(json("{latitude:39.8,longitude:116.3}"), 300, "c");
        host.call(fence, "addPolygonFence", JSONArray.parseArray("[[{latitude:39.7,longitude:116.4},"
                + "{latitude:39.8,longitude:116.4},{latitude:39.8,longitude:116.5}],'g']"));
        created = awaitCreated(4);
        assertFence(created.get(2).getJSONArray("geoFenceList").getJSONObject(0), GeoFence.TYPE_ROUND, "c", 2, 39.8);
        // Same mean as above: (39.7 + 39.8 + 39.8) / 3 = 39.766667.
        assertFence(created.get(3).getJSONArray("geoFenceList").getJSONObject(0), GeoFence.TYPE_POLYGON, "g", 2, 39.766666);
        JSONArray all = all();
        assertEquals(4, all.size());
        // getAllGeoFence lists fences in creation order, so the last polygon is at index 3.
        assertEquals("g", all.getJSONObject(3).getString("customId"));
    }

    @Test
    public void keywordAroundAndDistrictFencesGetTheSearchServersAnswer() throws Exception {
        // initFence accepts null options and keeps its defaults.
        fence.initFence(null);
        fence.addGeoFence(json("{customId:'k1',keyword:'首开广场',poiType:'写字楼',city:'北京',size:3}"));
        fence.addGeoFence(json("{customId:'k2',keyword:'首开广场',poiType:'写字楼',point:{latitude:39.9,longitude:116.4},"
                + "aroundRadius:1000,size:3}"));
        fence.addGeoFence(json("{customId:'k3',keyword:'海淀区'}"));
        fence.addKeywordFence("首开广场", "写字楼", "北京", 3, "k4");
        fence.addAroundFence("首开广场", "写字楼", json("{latitude:39.9,longitude:116.4}"), 1000, 3, "k5");
        fence.addDistrictFence("海淀区", "k6");
        // with city the keyword goes to the POI search, which wants a poiType (a district search would be sent)
        fence.addGeoFence(json("{customId:'k7',keyword:'首开广场',city:'北京',size:3}"));
        Map<String, Integer> errors = new TreeMap<>();
        // Each of the seven answers has an empty fence list; a map keyed by customId makes the
        // check independent of arrival order.
        for (JSONObject answer : awaitCreated(7)) {
            errors.put(answer.getString("customId"), answer.getIntValue("errorCode"));
            assertTrue(answer.getJSONArray("geoFenceList").isEmpty());
        }
        // Every search the test can reach fails with the connection error, except k7, which fails
        // its parameter check first.
        int unreachable = GeoFence.ERROR_CODE_FAILURE_CONNECTION;
        assertEquals(Map.of("k1", unreachable, "k2", unreachable, "k3", unreachable, "k4", unreachable,
                "k5", unreachable, "k6", unreachable, "k7", GeoFence.ERROR_CODE_INVALID_PARAMETER), errors);
        assertEquals(7, results("onGeoFenceCreateFinished").size());
        assertEquals("onGeoFenceCreateFinished", lastGlobalEvent().getString("type"));
        // Failed requests leave no fence behind.
        assertTrue(all().isEmpty());
    }

    @Test
    public void removeByFenceIdByCustomIdOrAll() throws Exception {
        fence.initFence(null);
        // Two fences share the customId a; each fence's latitude comes from its index: 39.0, 39.1,
        // 39.2, 39.3.
        String[] ids = {"a", "a", "b", "c"};
        for (int i = 0; i < ids.length; i++) {
            fence.addCircleFence(json("{latitude:39." + i + ",longitude:116.4}"), 200, ids[i]);
        }
        awaitCreated(4);
        JSONArray all = all();
        assertEquals(7, all.getJSONObject(0).getIntValue("activatesAction"));   // the default: in, out, stayed
        // Index 2 is the fence named b, since the list follows creation order.
        String b = all.getJSONObject(2).getString("fenceId");
        // Removing by fenceId drops only that fence, but removing by customId drops both a fences;
        // with no arguments all are removed.
        fence.removeGeoFence(json("{fenceId:'" + b + "'}"));
        // Removal completes on the SDK's thread, so the client's list is polled rather than read
        // at once.
        await(() -> customIds().equals(List.of("a", "a", "c")));
        fence.removeGeoFence(json("{customId:'a'}"));
        await(() -> customIds().equals(List.of("c")));
        host.call(fence, "removeGeoFence", null);
        await(() -> customIds().isEmpty());
    }

    private List<String> customIds() {
        List<String> ids = new ArrayList<>();
        for (GeoFence f : GaodeLocFenceManager.getInstance().getGeoFenceClient().getAllGeoFence()) ids.add(f.getCustomId());
        return ids;
    }

    @Test
    public void pauseResumeAndAble() throws Exception {
        // With no client yet, the module reports paused and has no fence list.
        assertTrue(fence.isPause());                 // no client yet
        assertNull(fence.getAllGeoFence());
        fence.initFence(null);
        fence.addCircleFence(json("{latitude:39.9,longitude:116.4}"), 200, "a");
        fence.addCircleFence(json("{latitude:39.8,longitude:116.4}"), 200, "b");
        awaitCreated(2);
        assertEquals(false, host.call(fence, "isPause", null));
        fence.pauseGeoFence();
        assertTrue(fence.isPause());
        fence.resumeGeoFence();
        assertFalse(fence.isPause());

        // the page names fences by customId
        fence.setGeoFenceAble("a", false);
        // Index 0 is fence a; only it is disabled, and b stays enabled.
        await(() -> !GaodeLocFenceManager.getInstance().getGeoFenceClient().getAllGeoFence().get(0).isAble());
        assertFalse(all().getJSONObject(0).getBooleanValue("able"));
        assertTrue(all().getJSONObject(1).getBooleanValue("able"));
        fence.setGeoFenceAble("a", true);
        await(() -> GaodeLocFenceManager.getInstance().getGeoFenceClient().getAllGeoFence().get(0).isAble());
    }

    @Test
    public void statusBroadcastReachesTheListenerUntilUnInit() throws Exception {
        fence.initFence(null);
        fence.addCircleFence(json("{latitude:39.9,longitude:116.4}"), 200, "home");
        awaitCreated(1);
        GeoFence geoFence = GaodeLocFenceManager.getInstance().getGeoFenceClient().getAllGeoFence().get(0);
        // The intent is built with the same extras the module's receiver reads, then sent on the
        // app's broadcast path.
        Intent intent = new Intent(GaodeLocFenceManager.GEOFENCE_BROADCAST_ACTION);   // as the SDK sends it
        intent.putExtra(GeoFence.BUNDLE_KEY_FENCESTATUS, GeoFence.STATUS_IN);
        intent.putExtra(GeoFence.BUNDLE_KEY_CUSTOMID, "home");
        intent.putExtra(GeoFence.BUNDLE_KEY_FENCEID, geoFence.getFenceId());
        intent.putExtra(GeoFence.BUNDLE_KEY_FENCE, geoFence);
        host.activity().sendBroadcast(intent);
        // Idling the main looper lets the registered receiver run before the results are read.
        ShadowLooper.idleMainLooper();
        List<JSONObject> status = results("onGeoFenceStatus");
        assertEquals(1, status.size());
        JSONObject data = status.get(0);
        assertEquals(GeoFence.STATUS_IN, data.getIntValue("event"));
        assertEquals("home", data.getString("customId"));
        // The status data spells its key fenceid, while the nested fence object uses fenceId.
        assertEquals(geoFence.getFenceId(), data.getString("fenceid"));
        assertEquals(geoFence.getFenceId(), data.getJSONObject("fence").getString("fenceId"));
        assertEquals(39.9, data.getJSONObject("fence").getJSONObject("center").getDoubleValue("latitude"), 1e-9);
        assertEquals("onGeoFenceStatus", lastGlobalEvent().getString("type"));

        // After uninit, the receiver no longer passes broadcasts on, so the count stays 1.
        fence.unInitFence();
        assertNull(fence.getAllGeoFence());
        host.activity().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        assertEquals(1, results("onGeoFenceStatus").size());
    }

    @Test
    public void convertDistanceAndCoverageOnKnownPoints() throws Exception {
        // 0 BAIDU, 1 MAPBAR, 2-5 MAPABC SOSOMAP ALIYUN GOOGLE (already GCJ-02), anything else GPS
        double[][] expected = {{39.893668, 116.393607}, {39.900546, 116.410789}, {39.9, 116.4}, {39.9, 116.4},
                {39.9, 116.4}, {39.9, 116.4}, {39.901396, 116.406250}};
        // Types 0 to 6 are each converted from the same point and compared with the table above.
        for (int type = 0; type <= 6; type++) {
            JSONObject p = (JSONObject) host.call(fence, "convert", JSONArray.parseArray("[" + type + ",39.9,116.4]"));
            assertEquals("type " + type, expected[type][0], p.getDoubleValue("latitude"), 1e-6);
            assertEquals("type " + type, expected[type][1], p.getDoubleValue("longitude"), 1e-6);
        }
        // 0.01 degree of latitude along one meridian measures about 1110.33 m, checked within
        // 0.01.
        assertEquals(1110.33f, (float) host.call(fence, "calculateLineDistance", JSONArray.parseArray(
                "[{latitude:39.9,longitude:116.4},{latitude:39.91,longitude:116.4}]")), 0.01f);
        // Coverage is true for the first point and false for the second.
        assertEquals(true, host.call(fence, "isAMapDataAvailable", JSONArray.parseArray("[39.9,116.4]")));
        assertEquals(false, host.call(fence, "isAMapDataAvailable", JSONArray.parseArray("[48.85,2.35]")));
    }
}
