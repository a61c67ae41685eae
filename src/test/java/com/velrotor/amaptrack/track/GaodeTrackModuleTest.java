/*
 * Drives the track module end to end: a service id is initialised, a terminal and a track are
 * created, gathering runs while GPS fixes are simulated, and the stored points are queried back.
 * Every result arrives as a typed callback on one listener, so the test reads ids and results from
 * the latest callback of each type. The calls must come in order: tid comes from the terminal
 * callback, trid from the track callback, and points are stored only between startGather and
 * stopGather. The other test covers privacy consent and a parameter error.
 */
package com.velrotor.amaptrack.track;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.example.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GaodeTrackModuleTest {
    // 0.001 degree of latitude at 39.9° N on the WGS84 ellipsoid, in meters
    private static final double STEP = 111.03;

    private UniHost host;
    private GaodeTrackModule track;
    /**
     * Records every callback; each entry carries a type and a data object.
     */
    private UniHost.Callback cb;

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
        track = host.module("AMap-Track");
        track.updatePrivacyShow(true, true);
        track.updatePrivacyAgree(true);
        cb = host.callback("track");
    }

    @After
    public void tearDown() {
        track.unInitTrack();
    }

    /** data of the last keep-alive callback of this type */
    private JSONObject last(String type) {
        // Scanning from the end means the most recent callback of the type wins; null means none
        // of that type arrived.
        for (int i = cb.all().size() - 1; i >= 0; i--) {
            JSONObject ret = (JSONObject) cb.all().get(i);
            if (type.equals(ret.getString("type"))) {
                return ret.getJSONObject("data");
            }
        }
        return null;
    }

    /**
     * Counting attribute callbacks shows how many points were stored.
     */
    private int count(String type) {
        int n = 0;
        for (Object ret : cb.all()) {
            n += type.equals(((JSONObject) ret).getString("type")) ? 1 : 0;
        }
        return n;
    }

    /** the device reports a GPS fix, then the gather interval passes */
    private void fix(double lat, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(116.4);
        location.setTime(time);
        LocationManager lm = (LocationManager) host.activity().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        // Two seconds matches the gatherInterval of 2 given to initTrack, so each call lets one
        // gather run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void gathersFixesAndAnswersQueriesFromThem() throws Exception {
        long sid = 1001;
        // The listener is set after initTrack and before any call whose result is read.
        track.initTrack(sid, JSONObject.parseObject("{\"gatherInterval\":2,\"packInterval\":10,\"cacheSize\":20}"));
        track.setOnTrackListener(cb);
        track.addTerminal(sid, "car1");
        long tid = last("onCreateTerminalCallback").getLongValue("tid");
        track.addTrack(sid, tid);
        long trid = last("onAddTrackCallback").getLongValue("trid");
        // The custom attribute is requested at each gathered point and shows up as the props of a
        // stored point.
        track.setCustomAttribute(Collections.singletonMap("driver", "li"));

        track.startTrack(sid, tid, trid);
        assertEquals(0, last("onBindServiceCallback").getIntValue("status"));
        assertEquals(0, last("onStartTrackCallback").getIntValue("status"));
        assertEquals(trid, host.call(track, "getTrackId", null));
        track.startGather();
        assertEquals(0, last("onStartGatherCallback").getIntValue("status"));
        // Three fixes 0.001° apart at times 1000, 2000 and 3000 give two segments of STEP each.
        fix(39.900, 1000);
        fix(39.901, 2000);
        fix(39.902, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // no new fix: nothing new stored
        track.stopGather();
        assertEquals(0, last("onStopGatherCallback").getIntValue("status"));
        fix(39.903, 4000); // after stopGather: not stored
        // There is one attribute callback per stored fix: the idle with no new fix and the fix
        // after stopGather add none.
        assertEquals(3, count("onTrackAttributeCallback"));

        track.queryTerminal(sid, "car1");
        assertEquals(tid, last("onQueryTerminalCallback").getLongValue("tid"));

        track.queryLatestPoint(sid, tid, 0, 1, "");
        JSONObject latest = last("onLatestPointCallback").getJSONObject("latestPoint");
        assertEquals(39.902, latest.getDoubleValue("lat"), 1e-9);
        assertEquals(3000, latest.getLongValue("time"));
        assertEquals("li", latest.getJSONObject("props").getString("driver"));

        // The window from 0 to 2500 covers the fixes at 1000 and 2000, one segment, so the
        // distance is about STEP.
        track.queryDistance(sid, tid, 0, 2500, 0, 1, 10, 0); // the first two fixes only
        assertEquals(STEP, last("onDistanceCallback").getDoubleValue("distance"), 0.5);

        // With three points in the window, page 2 at a page size of 2 leaves only the third point,
        // at 3000. Count and distance still cover all three points, about 2 × 111.03 ≈ 222 m.
        track.queryHistoryTrack(sid, tid, 0, 5000, 2, 2, 1, 1, 1, 0, "");
        JSONObject history = last("onHistoryTrackCallback");
        assertEquals(3, history.getIntValue("count"));
        assertEquals(2 * STEP, history.getDoubleValue("distance"), 1);
        JSONArray page2 = history.getJSONArray("points");
        assertEquals(1, page2.size());
        assertEquals(3000, page2.getJSONObject(0).getLongValue("time"));

        // The window from 1500 holds the fixes at 2000 and 3000, so the one track has two points
        // and one segment.
        track.queryTerminalTrack(sid, tid, 1500, 5000, 1, 10, 1, 1, 1, 0, 1, 10, 0, 0);
        JSONObject tracks = last("onQueryTrackCallback");
        assertEquals(1, tracks.getIntValue("count"));
        JSONObject t = tracks.getJSONArray("tracks").getJSONObject(0);
        assertEquals(trid, t.getLongValue("trid"));
        assertEquals(2, t.getJSONArray("points").size());
        assertEquals(STEP, t.getDoubleValue("distance"), 0.5);

        track.stopTrack(sid, tid, trid);
        assertEquals(0, last("onStopTrackCallback").getIntValue("status"));
    }

    @Test
    public void privacyGatesTheClientAndAParamErrorReachesThePage() throws Exception {
        long sid = 1002;
        track.updatePrivacyAgree(false);
        track.init(sid);
        // Without consent, init leaves no client.
        assertNull(GaodeTrackManager.getInstance().getMapTrackClient()); // the SDK refuses without privacy consent
        track.updatePrivacyAgree(true);
        track.init(sid);
        track.setOnTrackListener(cb);
        // With consent, adding a track under this sid is reported on the same listener as a param
        // error with code 20000 and the sid in the message.
        track.addTrack(sid, 1000);
        JSONObject error = last("onParamErrorCallback");
        assertEquals(20000, error.getIntValue("errorCode"));
        assertEquals("unknown service " + sid, error.getString("errorMsg"));
    }
}
