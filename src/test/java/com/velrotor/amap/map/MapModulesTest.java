/*
 * Robolectric tests that start a UniHost with the map plug-in's modules and component, call their
 * methods as a page would, and check what reaches the page's callbacks and global events. The
 * image test writes a PNG to a temp file and loads it through four entry points. It then decodes
 * each returned data URI back into a bitmap to check size, shape and pixels. The distance test
 * puts a RecordingSearch into the singleton manager by reflection and restores the original
 * afterwards. Work runs on other threads, so each check first waits with await.
 */
package com.velrotor.amap.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.offlinemap.OfflineMapActivity;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.route.DistanceItem;
import com.amap.api.services.route.DistanceResult;
import com.amap.api.services.route.DistanceSearch;
import com.bumptech.glide.Glide;
import com.velrotor.amap.map.distancesearch.DistanceSearchManager;
import com.velrotor.amap.map.distancesearch.DistanceSearchModule;
import com.velrotor.amap.map.offlinemap.GaodeOfflineMapModule;
import com.velrotor.example.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapModulesTest {

    /**
     * A fresh host is started before each test; tearDown clears the state that would otherwise
     * carry into the next test.
     */
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
    }

    @After
    public void tearDown() throws Exception {
        ((GaodeOfflineMapModule) host.module("AMap-OfflineMap")).destroy(); // the manager is a singleton
        Glide.tearDown();
    }

    /** Sleeps and runs the main looper until done, at most 10 s (Glide, the SDK and the module use threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each sleep, so a finished task returns at once. After 200
        // rounds of 50 ms, await just returns without failing, and the asserts that follow report
        // the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Callbacks that other threads post to the main looper run only when the test idles
            // it, so without this step no callback would arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The data of the last callback of that type, or null. */
    private static JSONObject report(UniHost.Callback callback, String type) {
        // Stays null when no entry has that type.
        JSONObject data = null;
        for (Object each : callback.all()) {
            JSONObject json = (JSONObject) JSONObject.toJSON(each);
            // Each entry is converted with toJSON, so maps and beans both work. A later match
            // overwrites an earlier one and other types leave data unchanged, so the last matching
            // entry wins.
            data = type.equals(json.getString("type")) ? json.getJSONObject("data") : data;
        }
        return data;
    }

    private static Bitmap decode(Object dataUri, String prefix) {
        String text = (String) dataUri;
        // The whole text is the failure message, so a wrong answer shows what actually arrived.
        assertTrue(text, text.startsWith(prefix));
        byte[] bytes = Base64.decode(text.substring(prefix.length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Both sides are compared as one "WxH" string, so a failure shows width and height
        // together.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void imagesLoadALocalFileInTheirSizeAndShape() throws Exception {
        // A 40 x 20 picture is not square, so cropping to the short side shows as 20 x 20.
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = File.createTempFile("mapm", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the file holds exactly this red.
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String path = file.getAbsolutePath();
        GaodeMapComponent map = host.component("amap-map", "map1");
        // round and round1 are separate callbacks so the two radii can be told apart; three
        // zm_loadImage callbacks cover the three argument cases.
        UniHost.Callback plain = host.callback("loadImage"), circle = host.callback("loadCircleImage"),
                round = host.callback("loadRoundImage"), round1 = host.callback("loadRoundImage"), full = host.callback("zm_loadImage"),
                square = host.callback("zm_loadImage"), none = host.callback("zm_loadImage");
        map.loadImage(path, plain);
        map.loadCircleImage(path, circle);
        map.loadRoundImage(path, 5, round);
        map.zm_loadImage(JSONObject.parseObject("{image:'" + path + "'}"), full);
        map.zm_loadImage(JSONObject.parseObject("{image:'" + path + "',width:16}"), square);
        map.zm_loadImage(new JSONObject(), none); // no image: the page gets null at once
        // none is not waited for, since it answers during its call.
        await(() -> plain.last() != null && circle.last() != null && round.last() != null
                && full.last() != null && square.last() != null);

        Bitmap jpeg = decode(plain.last(), "data:image/jpeg;base64,");
        assertSize(40, 20, jpeg);
        // JPEG is lossy, so the red channel is checked with a tolerance of 8, not for an exact
        // 255.
        assertEquals(255, Color.red(jpeg.getPixel(20, 10)), 8);

        // circle: cropped to the short side, corners transparent, middle opaque red
        Bitmap disc = decode(circle.last(), "data:image/png;base64,");
        assertSize(20, 20, disc);
        assertEquals(0, Color.alpha(disc.getPixel(0, 0)));
        assertEquals(0, Color.alpha(disc.getPixel(19, 19)));
        assertEquals(Color.RED, disc.getPixel(10, 10));
        // The edge pixel is anti-aliased and partly transparent; OR-ing in 0xff000000 forces full
        // alpha so only its colour is compared.
        assertEquals(Color.RED, disc.getPixel(10, 0) | 0xff000000); // the circle touches the edge

        // round: full size, the 5 px corners cut, the edges kept
        Bitmap rounded = decode(round.last(), "data:image/png;base64,");
        assertSize(40, 20, rounded);
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(0, Color.alpha(rounded.getPixel(39, 19)));
        // (0, 10) is the middle of the left edge and (20, 0) the middle of the top edge; both lie
        // outside the 5 px corner arcs and stay opaque.
        assertEquals(Color.RED, rounded.getPixel(0, 10));
        assertEquals(Color.RED, rounded.getPixel(20, 0));
        // the same image with 1 px corners is rounded anew, not taken from the 5 px one's cache
        map.loadRoundImage(path, 1, round1);
        await(() -> round1.last() != null);
        // (1, 0) lies inside the 5 px arc, so it is partly transparent in the first image. In the
        // 1 px image it must be full red, which fails if the cached 5 px result was returned.
        assertTrue(Color.alpha(rounded.getPixel(1, 0)) < 255);
        assertEquals(Color.RED, decode(round1.last(), "data:image/png;base64,").getPixel(1, 0));

        // zm_loadImage: original size without width/height; a width alone gives a centre-cropped square
        assertSize(40, 20, decode(full.last(), "data:image/jpeg;base64,"));
        assertSize(16, 16, decode(square.last(), "data:image/jpeg;base64,"));
        // Exactly one entry, and its value is null.
        assertEquals(1, none.all().size());
        assertNull(none.last());
    }

    /** The SDK's DistanceSearch as the plug-in holds it, noting each query before the SDK answers. */
    static class RecordingSearch extends DistanceSearch {
        /**
         * Synchronized lists, because queries and SDK answers are recorded on worker threads while
         * the test reads them.
         */
        final List<DistanceSearch.DistanceQuery> queries = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> answers = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile, because the test thread writes it and a worker thread reads it.
         */
        volatile float playedDistance = -1; // >= 0: answer the sync call as the server would, with this distance

        RecordingSearch(Context context, DistanceSearchManager manager) throws AMapException {
            super(context);
            // Each SDK answer is recorded and then handed to the manager, so the manager's async
            // path still gets the result.
            setDistanceSearchListener((result, errorCode) -> {
                answers.add(errorCode);
                manager.onDistanceSearched(result, errorCode);
            });
        }

        @Override
        public void calculateRouteDistanceAsyn(DistanceQuery query) {
            // Recorded before the SDK call, so the query is counted even when the SDK fails.
            queries.add(query);
            super.calculateRouteDistanceAsyn(query);
        }

        @Override
        public DistanceResult calculateRouteDistance(DistanceQuery query) throws AMapException {
            queries.add(query);
            if (playedDistance < 0) {
                try {
                    return super.calculateRouteDistance(query);
                } catch (AMapException e) {
                    // A failure of the sync call is noted and rethrown, so the module sees the
                    // same error it would see without the recorder.
                    answers.add(e.getErrorCode());
                    throw e;
                }
            }
            DistanceItem item = new DistanceItem();
            item.setDistance(playedDistance);
            // The duration is a tenth of the distance: a played 500 m gives 50 per leg, so two
            // legs give 1000 and 100.
            item.setDuration(playedDistance / 10);
            DistanceResult result = new DistanceResult();
            result.setDistanceResults(Collections.singletonList(item));
            return result;
        }
    }

    private static void assertPoint(double latitude, double longitude, LatLonPoint point) {
        // Coordinates are compared to within 1e-9 degrees.
        assertEquals(latitude, point.getLatitude(), 1e-9);
        assertEquals(longitude, point.getLongitude(), 1e-9);
    }

    @Test
    public void distanceSearchSendsTheQueryAndHandsTheAnswerToThePage() throws Exception {
        DistanceSearchModule module = host.module("AMap-DistanceSearch");
        DistanceSearchManager manager = DistanceSearchManager.getInstance(host.activity());
        RecordingSearch search = new RecordingSearch(host.activity(), manager);
        // The manager's private mDistanceSearch field is swapped, and the finally block puts the
        // original back.
        Field field = DistanceSearchManager.class.getDeclaredField("mDistanceSearch");
        field.setAccessible(true);
        Object original = field.get(manager);
        field.set(manager, search);
        try {
            distanceCalls(module, manager, search);
            // as the manager stays when the SDK refused its search object (privacy not yet agreed): requests still get answers
            field.set(manager, null);
            UniHost.Callback later = host.callback("calculateRouteDistance");
            module.calculateRouteDistance(new JSONObject(), later);
            await(() -> later.last() != null);
            assertNotEquals(AMapException.CODE_AMAP_SUCCESS, later.lastJson().getIntValue("errorCode"));
        } finally {
            field.set(manager, original); // the manager is a singleton
        }
    }

    private void distanceCalls(DistanceSearchModule module, DistanceSearchManager manager, RecordingSearch search)
            throws Exception {

        // the query as the SDK gets it
        DistanceSearch.DistanceQuery query = manager.convertToDistanceQuery(JSONObject.parseObject("{origins:[{latitude:39.9,longitude:116.4},"
                + "{latitude:39.91,longitude:116.41}],destination:{latitude:39.95,longitude:116.45},type:1}"));
        assertEquals(2, query.getOrigins().size());
        assertPoint(39.91, 116.41, query.getOrigins().get(1));
        assertPoint(39.95, 116.45, query.getDestination());
        assertEquals(DistanceSearch.TYPE_DRIVING_DISTANCE, query.getType());
        // no server here: the SDK answers an error code (1804, no network), and the page gets that code
        UniHost.Callback async = host.callback("calculateRouteDistance");
        module.calculateRouteDistance(JSONObject.parseObject("{origins:[{latitude:39.9,longitude:116.4}],"
                + "destination:{latitude:39.95,longitude:116.45},type:1}"), async);
        await(() -> async.last() != null);
        int code = async.lastJson().getIntValue("errorCode");
        assertNotEquals(AMapException.CODE_AMAP_SUCCESS, code);
        // A failed answer carries no distanceResults.
        assertTrue(!async.lastJson().containsKey("distanceResults"));

        // a success, as the SDK would deliver it, brings the distances
        DistanceItem item = new DistanceItem();
        item.setDistance(1234);
        item.setDuration(321);
        DistanceResult result = new DistanceResult();
        result.setDistanceResults(Collections.singletonList(item));
        // The manager's listener is called directly with a success. The async callback gets a
        // further entry, which lastJson reads.
        manager.onDistanceSearched(result, AMapException.CODE_AMAP_SUCCESS);
        assertEquals(1234f, async.lastJson().getJSONArray("distanceResults").getJSONObject(0).getFloatValue("distance"), 0);

        // two requests at once: each caller gets its own answer
        UniHost.Callback first = host.callback("calculateRouteDistance"), then = host.callback("calculateRouteDistance");
        module.calculateRouteDistance(JSONObject.parseObject("{origins:[{latitude:39.8,longitude:116.3}],"
                + "destination:{latitude:39.95,longitude:116.45}}"), first);
        module.calculateRouteDistance(JSONObject.parseObject("{origins:[{latitude:39.7,longitude:116.2}],"
                + "destination:{latitude:39.95,longitude:116.45}}"), then);
        await(() -> first.last() != null && then.last() != null);
        // Both calls get the same error code as the single call above.
        assertEquals(Arrays.asList(code, code), Arrays.asList(first.lastJson().get("errorCode"), then.lastJson().get("errorCode")));
        // Each callback got exactly one entry, so no answer went to the wrong caller or arrived
        // twice.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(first.all().size(), then.all().size()));

        // before the privacy is agreed the SDK makes no search: the page gets its error code
        ServiceSettings.updatePrivacyAgree(host.activity(), false);
        UniHost.Callback refused = host.callback("calculateRouteDistance");
        module.calculateRouteDistance(new JSONObject(), refused);
        ServiceSettings.updatePrivacyAgree(host.activity(), true);
        assertNotEquals(AMapException.CODE_AMAP_SUCCESS, refused.lastJson().getIntValue("errorCode"));

        // total distance: one query per leg, point i to point i+1; an error of the SDK is the page's answer, not a total
        JSONArray points = JSONArray.parseArray("[{latitude:39.9,longitude:116.4},{latitude:39.92,longitude:116.42},"
                + "{latitude:39.95,longitude:116.45}]");
        UniHost.Callback total = host.callback("calculateRouteTotalDistance");
        module.calculateRouteTotalDistance(points, 0, total);
        await(() -> total.last() != null);
        // The page's error code must equal the first code the recording search noted, and no total
        // is given.
        assertEquals(search.answers.get(0), total.lastJson().get("errorCode"));
        assertTrue(!total.lastJson().containsKey("totalDistance"));

        // with the server's answers (played) the legs add up
        search.queries.clear();
        search.playedDistance = 500;
        UniHost.Callback played = host.callback("calculateRouteTotalDistance");
        module.calculateRouteTotalDistance(points, 1, played);
        await(() -> played.last() != null);
        assertEquals(1000f, played.lastJson().getFloatValue("totalDistance"), 0);
        assertEquals(100f, played.lastJson().getFloatValue("totalDuration"), 0);
        // Three points make two legs, so two queries.
        assertEquals(2, search.queries.size());
        // The second leg goes from point 1 to point 2, with a single origin.
        DistanceSearch.DistanceQuery second = search.queries.get(1);
        assertEquals(1, second.getOrigins().size());
        assertPoint(39.92, 116.42, second.getOrigins().get(0));
        assertPoint(39.95, 116.45, second.getDestination());
        assertEquals(DistanceSearch.TYPE_DRIVING_DISTANCE, second.getType());
    }

    @Test
    public void utilsMeasureLineDistanceAndArea() throws Exception {
        // Utility methods are invoked by name through the host, and the result is cast to float.
        Object utils = host.module("AMap-Utils");
        // one degree of latitude is about 111.2 km
        float distance = (float) host.call(utils, "calculateLineDistance", JSONArray.parseArray(
                "[{latitude:30,longitude:120},{latitude:31,longitude:120}]"));
        // Expected 111,250 m, give or take 600 m.
        assertEquals(111_250f, distance, 600);
        // a 0.01 x 0.01 degree square on the equator: about 1113 m by 1113 m
        float area = (float) host.call(utils, "calculateArea", JSONArray.parseArray(
                "[{latitude:0.01,longitude:0},{latitude:0,longitude:0.01}]"));
        assertEquals(1.238e6f, area, 1.5e4f);
    }

    @Test
    public void offlineMapCallbackListsDownloadsAndPage() throws Exception {
        GaodeOfflineMapModule offline = host.module("AMap-OfflineMap");
        UniHost.Callback callback = host.callback("offline");
        offline.setOfflineMapCallback(callback);
        // the SDK checks its data and reports onVerifyComplete, to the callback and as a global event
        await(() -> callback.last() != null);
        assertEquals("onVerifyComplete", callback.lastJson().getString("type"));
        // The newest global event is the offline-map event.
        assertEquals("onOfflineMapEvent", host.events().get(host.events().size() - 1).type);

        // the city list is the navi-3dmap jar's own asset, which the build packs into the app's APK
        assertEquals(34, offline.getOfflineMapProvinceList().size());
        assertEquals(364, offline.getOfflineMapCityList().size());
        // Lookups by city code, by city name and by province name, each checked against one known
        // entry.
        assertEquals("杭州市", offline.getItemByCityCode("0571").getString("city"));
        assertEquals("0571", offline.getItemByCityName("杭州市").getString("code"));
        assertEquals("330000", offline.getItemByProvinceName("浙江省").getString("provinceCode"));
        // Nothing has been downloaded at the start.
        assertEquals(0, offline.getDownloadOfflineMapCityList().size());

        // a download, a removal and an update check, as the SDK reports them, reach the page
        offline.downloadByCityCode("0571");
        // The callback gets several types of report, so report finds the last one of the wanted
        // type rather than taking the newest entry.
        await(() -> report(callback, "onDownload") != null);
        assertEquals("杭州市", report(callback, "onDownload").getString("name"));
        // After downloadByCityCode, one city is listed as downloading.
        assertEquals(1, offline.getDownloadingCityList().size());
        offline.remove("杭州市");
        await(() -> report(callback, "onRemove") != null);
        assertTrue(report(callback, "onRemove").getBooleanValue("success"));
        offline.updateOfflineCityByName("北京市");
        await(() -> report(callback, "onCheckUpdate") != null);
        assertEquals("北京市", report(callback, "onCheckUpdate").getString("name"));
        // The global event's params carry the same type as the callback report.
        assertEquals("onCheckUpdate", ((JSONObject) JSONObject.toJSON(
                host.events().get(host.events().size() - 1).params)).getString("type"));

        offline.startOfflineMap();
        // Robolectric records the started intent rather than opening the activity; this reads it
        // back.
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), intent.getComponent().getClassName());
    }
}
