/*
 * Robolectric tests drive GaodeNaviModule through a UniHost page and check what reaches either the
 * page's callbacks or a recording Engine planted under AMapNavi. Each test starts a fresh host,
 * gets the "AMap-Navi" module and grants privacy, showing it first and then agreeing. Event tests
 * call the GaodeNaviManager singleton's listener methods directly and read what the page callbacks
 * received. Route and navigation tests first call engine(), which uses field() and make() to hang
 * a recording core inside AMapNavi. putPaths() and field() are also used by the path module tests.
 */
package com.velrotor.amap.navi;

import android.content.Context;
import android.location.Location;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.model.*;
import com.autonavi.ae.guide.CruiseTimeAndDistInfo;
import com.autonavi.ae.route.CorePoiInfo;
import com.autonavi.amap.navicore.AMapNaviCoreManager;
import com.autonavi.amap.navicore.IndependentRouteObserver;
import com.velrotor.example.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GaodeNaviModuleTest {
    private UniHost host;
    private GaodeNaviModule navi;
    /**
     * The singleton the module's SDK listener runs through; tests call its listener methods as the
     * SDK would, and its getAMapNavi gives the instance the module drives.
     */
    private final GaodeNaviManager manager = GaodeNaviManager.getInstance();

    /** The navi engine's native layer, recording what AMapNavi hands it (the real one cannot load here). */
    public static class Engine extends AMapNaviCoreManager {
        /**
         * Synchronized because travel routes are added from the SDK's thread while the test thread
         * reads the list in await.
         */
        public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        static String poi(CorePoiInfo p) {
            // Null means no start point, shown as "here"; a null name adds nothing and a negative
            // startAngle adds no heading, e.g. name A at 30.1,120.1 with angle 90 gives "A
            // 30.1,120.1 heading 90.0".
            return p == null ? "here" : (p.name == null ? "" : p.name + " ") + p.locPoint.getLatitude() + "," + p.locPoint.getLongitude()
                    + (p.startAngle < 0 ? "" : " heading " + p.startAngle);
        }
        /**
         * Null ways stay null, so the record shows "via null", not "via []", and tells a converter
         * that passed no list from one that passed an empty list.
         */
        static List<String> pois(List<CorePoiInfo> ways) { return ways == null ? null : ways.stream().map(Engine::poi).collect(Collectors.toList()); }
        /** The calls once there are n of them: travel routes reach the engine on the SDK's thread. */
        public List<String> await(int n) throws InterruptedException {
            // Polls at most 300 times 10 ms, about three seconds, then returns the list even if it
            // is short, so the assertion shows what did arrive.
            for (int i = 0; i < 300 && calls.size() < n; i++) {
                Thread.sleep(10);
            }
            return calls;
        }

        @Override public void setMultiPathsNaviMode(boolean on) { calls.add("multiple " + on); }
        @Override public void setTruckMultiPathsNaviMode(boolean on) { calls.add("truck multiple " + on); }
        @Override public boolean calculateDriveRoute(CorePoiInfo from, CorePoiInfo to, List<CorePoiInfo> ways, int strategy) {
            calls.add("drive " + poi(from) + " to " + poi(to) + " via " + pois(ways) + " strategy " + strategy);
            return true;
        }
        @Override public boolean calculateTravelRoute(int type, CorePoiInfo from, CorePoiInfo to, int strategy) {
            // The form without ways forwards null ways, so both travel forms record as "travel
            // TYPE ... via null".
            return calculateTravelRoute(type, from, null, to, strategy);
        }
        @Override public boolean calculateTravelRoute(int type, CorePoiInfo from, List<CorePoiInfo> ways, CorePoiInfo to, int strategy) {
            calls.add("travel " + type + " " + poi(from) + " to " + poi(to) + " via " + pois(ways) + " strategy " + strategy);
            return true;
        }
        @Override public boolean independentCalculateRoute(CorePoiInfo from, CorePoiInfo to, List<CorePoiInfo> ways, int strategy, int type, IndependentRouteObserver observer) {
            calls.add("independent " + poi(from) + " to " + poi(to) + " via " + pois(ways) + " strategy " + strategy + " transport " + type);
            return true;
        }
        /**
         * Only the strategy is recorded; the type argument is dropped.
         */
        @Override public boolean reCalculateDriveRoute(int strategy, int type) { calls.add("recalculate " + strategy); return true; }
        @Override public void changeNaviPathToMainPath(long pathId) { calls.add("main path " + pathId); }
        @Override public boolean startNavi(int type) { calls.add("start " + type); return true; }
        @Override public boolean startNaviWithPath(int type, long groupId) { calls.add("start with path " + type + " " + groupId); return true; }
        @Override public boolean pauseNavi() { calls.add("pause"); return true; }
        @Override public boolean resumeNavi() { calls.add("resume"); return true; }
        @Override public boolean stopNavi() { calls.add("stop"); return true; }
        @Override public boolean playNaviManual() { calls.add("read navi info"); return true; }
        @Override public boolean playTRManual(int pathId) { calls.add("read traffic " + pathId); return true; }
        @Override public boolean setBroadcastMode(int mode) { calls.add("broadcast " + mode); return true; }
        /**
         * Only plate, type and height are recorded, which is all settingsReachTheEngine sets.
         */
        @Override public void setVehicleInfo(AMapCarInfo car) { calls.add("car " + car.getCarNumber() + " " + car.getCarType() + " " + car.getVehicleHeight()); }
        @Override public void setOnlineCarHailingType(int type) { calls.add("car hailing " + type); }
        @Override public void setTMCEnable(boolean on) { calls.add("traffic status " + on); }
    }

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
        navi = host.module("AMap-Navi");
        // Without both privacy calls getAMapNavi gives null (see
        // privacyGatesTheNaviAndDestroyStartsItAfresh), so nothing below would reach an engine.
        navi.updatePrivacyShow(true, true);
        navi.updatePrivacyAgree(true);
    }

    @After
    public void tearDown() {
        // Consent is given again so a test that withdrew it still tears down through an agreed
        // navi.
        navi.updatePrivacyAgree(true);
        navi.destroy();
    }

    /** AMapNavi's core (SDK 10.0.800) finds no engine here: its native library does not load. Put one in, made
     *  without its constructor (which starts the native engine), with the recording native layer under it and,
     *  as the constructor leaves it, no navigation running (-1). */
    public static Engine engine(Context context) throws Exception {
        // Asking the manager for the navi creates it if needed, so the engine goes into the same
        // instance the module later uses.
        Object core = field(GaodeNaviManager.getInstance().getAMapNavi(context), "mINavi");
        Object control = make("gs");
        Engine engine = new Engine();
        // The recording engine takes the place of the native layer that the skipped constructor
        // would have set up.
        field(control, "g", engine);
        field(control, "a", context.getApplicationContext());
        field(control, "c", -1);
        // The control goes into the same "i" field that putPaths fills, so calling one helper
        // after the other replaces what the first put there.
        field(core, "i", control);
        return engine;
    }

    /** AMapNavi keeps its paths in its engine (SDK 10.0.800: AMapNavi.mINavi.i.h.c.g, id -> NaviPath), which cannot
     *  start here: the native library does not load. Put the engine's parts in, made without their constructors. */
    public static void putPaths(Context context, Map<Integer, AMapNaviPath> paths) throws Exception {
        Object owner = field(GaodeNaviManager.getInstance().getAMapNavi(context), "mINavi");
        // Each pair is a field name and a class name: a new object of that class is set on the
        // current owner and becomes the next owner, giving mINavi.i, then .h, then .c.
        for (String[] part : new String[][]{{"i", "gs"}, {"h", "go"}, {"c", "ha"}}) {
            Object made = make(part[1]);
            field(owner, part[0], made);
            owner = made;
        }
        Map<Integer, NaviPath> kept = new HashMap<>();
        // Each path is wrapped in a NaviPath under the same id, e.g. {7: path} becomes {7:
        // NaviPath whose amapNaviPath is path}.
        for (Map.Entry<Integer, AMapNaviPath> path : paths.entrySet()) {
            NaviPath naviPath = new NaviPath();
            naviPath.amapNaviPath = path.getValue();
            kept.put(path.getKey(), naviPath);
        }
        // The last object made holds the map in its "g" field.
        field(owner, "g", kept);
    }

    /** An object of the SDK's obfuscated class com.amap.api.col.3nl.NAME, made without its constructor. */
    public static Object make(String name) throws Exception {
        // theUnsafe is a static field, so it is read with a null owner.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance runs no constructor, so every instance field of the new object starts
        // at null, zero or false until field() sets it.
        return ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(Class.forName("com.amap.api.col.3nl." + name));
    }

    /** Reads a field, or sets it when a value is given. */
    public static Object field(Object owner, String name, Object... value) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass fails with NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Only the first value is used; the read that follows returns what was just stored.
        if (value.length > 0) f.set(owner, value[0]);
        return f.get(owner);
    }

    @Test
    public void privacyGatesTheNaviAndDestroyStartsItAfresh() throws Exception {
        AMapNavi first = manager.getAMapNavi(host.activity());
        // Consent is withdrawn after the navi exists, to show that the module then refuses work
        // without destroying that navi.
        navi.updatePrivacyAgree(false);
        UniHost.Callback calc = host.callback("calc");
        navi.calculateDriveRoute(JSONObject.parseObject("{end:[{latitude:30.2,longitude:120.2}]}"), calc);
        // The route call is refused and its callback gets false.
        assertEquals(false, calc.last());
        assertNull(manager.getAMapNavi(host.activity()));
        navi.updatePrivacyAgree(true);
        // Agreeing again hands back the first instance, so withdrawing consent hid the navi but
        // did not destroy it.
        assertSame(first, manager.getAMapNavi(host.activity()));

        UniHost.Callback events = host.callback("events");
        navi.addAMapNaviListener(events);
        navi.setAutoDestroy(true);
        // The listener and auto destroy are set first so that closing the page takes both away.
        host.closePage(); // the page goes: the navi and the page's listener go too
        AMapNavi second = manager.getAMapNavi(host.activity());
        assertNotSame(first, second);
        manager.onArriveDestination();
        // An arrival played on the new navi reaches no page callback.
        assertTrue(events.all().isEmpty()); // the page's listener went with the navi

        navi.destroyNavi();
        // destroyNavi drops the instance too, so the next lookup builds a third one.
        assertNotSame(second, manager.getAMapNavi(host.activity()));
    }

    @Test
    public void listenersHandTheSdkEventsToThePage() throws Exception {
        UniHost.Callback events = host.callback("navi"), road = host.callback("road"), aimless = host.callback("aimless"), tts = host.callback("tts");
        navi.addAMapNaviListener(events);
        navi.addParallelRoadListener(road);
        navi.addAimlessModeListener(aimless);
        navi.addTTSPlayListener(tts);

        // the engine is native: the test plays the SDK and hands the plug-in's listener its events
        AMapCalcRouteResult calculated = new AMapCalcRouteResult();
        calculated.setRouteid(new int[]{12, 13});
        manager.onCalculateRouteSuccess(calculated);
        // Route ids go out as a JSON array in order, so index 1 is 13.
        assertEquals(13, data(events, "onCalculateRouteSuccess").getJSONArray("routeid").getIntValue(1));
        NaviInfo info = new NaviInfo();
        info.setCurrentRoadName("文一西路");
        info.setPathRetainDistance(1500);
        manager.onNaviInfoUpdate(info);
        assertEquals("文一西路 1500", data(events, "onNaviInfoUpdate").getString("currentRoadName") + " " + data(events, "onNaviInfoUpdate").get("pathRetainDistance"));
        AMapNaviLocation location = new AMapNaviLocation();
        location.setCoord(new NaviLatLng(30.27, 120.15));
        manager.onLocationChange(location);
        assertEquals(30.27, data(events, "onLocationChange").getJSONObject("coord").getDoubleValue("latitude"), 1e-9);
        manager.onGetNavigationText(1, "前方路口右转");
        assertEquals("前方路口右转", data(events, "onGetNavigationText").getString("text"));
        manager.onArriveDestination();
        // An event without data carries only its type.
        assertEquals("{\"type\":\"onArriveDestination\"}", events.last().toString());

        AMapNaviParallelRoadStatus status = new AMapNaviParallelRoadStatus();
        status.setmParallelRoadStatusFlag(AMapNaviParallelRoadStatus.STATUS_SIDE_ROAD);
        manager.notifyParallelRoad(status);
        assertEquals(AMapNaviParallelRoadStatus.STATUS_SIDE_ROAD, data(road, "notifyParallelRoad").getIntValue("mParallelRoadStatusFlag"));
        AimLessModeStat stat = new AimLessModeStat(new CruiseTimeAndDistInfo());
        stat.setAimlessModeDistance(800);
        manager.updateAimlessModeStatistics(stat);
        assertEquals(800, data(aimless, "updateAimlessModeStatistics").getIntValue("aimlessModeDistance"));
        manager.onPlayStart("前方路口右转");
        manager.onPlayEnd("前方路口右转");
        assertEquals("onPlayEnd 前方路口右转", tts.lastJson().getString("type") + " " + tts.lastJson().getString("data"));
        host.closePage(); // auto destroy is off by default: the page's listeners stay
        // This arrival is counted: it makes the sixth navi event.
        manager.onArriveDestination();

        // each listener reaches only its own callback; removing them stops the events
        navi.removeAMapNaviListener();
        navi.removeParallelRoadListener();
        navi.removeAimlessModeListener();
        navi.removeTTSPlayListener();
        manager.onArriveDestination();
        manager.notifyParallelRoad(status);
        manager.updateAimlessModeStatistics(stat);
        manager.onPlayStart("x");
        // Navi events are route success, navi info, location, text and the two arrivals, so 6; the
        // tts callback got start and end, so 2; the events played after removal add nothing.
        assertEquals(Arrays.asList(6, 1, 1, 2), Arrays.asList(events.all().size(), road.all().size(), aimless.all().size(), tts.all().size()));
    }

    /**
     * The type is checked before the data is returned, so a wrong event fails on its type rather
     * than on a null data object.
     */
    private static JSONObject data(UniHost.Callback callback, String type) {
        assertEquals(type, callback.lastJson().getString("type"));
        return callback.lastJson().getJSONObject("data");
    }

    @Test
    public void driveRouteByPointsReachesTheEngineFromJson() throws Exception {
        Engine engine = engine(host.activity());
        UniHost.Callback calc = host.callback("calc");
        navi.calculateDriveRoute(JSONObject.parseObject("{start:[{latitude:30.1,longitude:120.1}],end:[{latitude:30.2,longitude:120.2}],"
                + "wayPoints:[{latitude:30.15,longitude:120.15}],strategy:12}"), calc);
        // With only an end, the start is null ("here"), the ways are an empty list and the
        // strategy is 10.
        navi.calculateDriveRoute(JSONObject.parseObject("{end:[{latitude:30.3,longitude:120.3}]}"), calc);
        navi.reCalculateRoute(11, calc);
        navi.selectMainPathID(77L);
        assertEquals(Arrays.asList("drive 30.1,120.1 to 30.2,120.2 via [30.15,120.15] strategy 12",
                "drive here to 30.3,120.3 via [] strategy 10", "recalculate 11", "main path 77"), engine.calls);
        // Three answers come from the two route calls and the recalculation; selectMainPathID
        // takes no callback.
        assertEquals(Arrays.<Object>asList(true, true, true), calc.all());
    }

    @Test
    public void poiAndTravelRoutesAreBuiltByTheConverterAndReachTheEngine() throws Exception {
        Engine engine = engine(host.activity());
        UniHost.Callback calc = host.callback("calc");
        // one call per kind of route and per branch of the converter (no ways, a way, a multiple or single travel strategy)
        String from = "fromPoi:{name:'A',coordinate:{latitude:30.1,longitude:120.1},direction:90}", to = "toPoi:{name:'B',coordinate:{latitude:30.2,longitude:120.2}}";
        String ways = "wayPointPois:[{name:'W',coordinate:{latitude:30.15,longitude:120.15}}]", route = " A 30.1,120.1 heading 90.0 to B 30.2,120.2 via ";
        // Each row is a module method, its JSON keys and the one engine record expected; walk
        // records as travel 3, ride as travel 2, electric bike as travel 4, and rides without a
        // strategy get 1000.
        String[][] calls = {
                {"calculateDriveRoute", from + "," + to + "," + ways, "drive" + route + "[W 30.15,120.15] strategy 10"},
                {"calculateWalkRoute", from + "," + to + ",strategy:1001", "travel 3" + route + "null strategy 1001"},
                {"calculateRideRoute", from + "," + to + "," + ways, "travel 2" + route + "[W 30.15,120.15] strategy 1000"},
                {"calculateEleBikeRoute", "start:{latitude:30.1,longitude:120.1},end:{latitude:30.2,longitude:120.2}", "travel 4 30.1,120.1 to 30.2,120.2 via null strategy 1000"},
                {"independentCalculateRoute", from + "," + to + ",transportType:2", "independent" + route + "[] strategy 10 transport 2"}};
        for (String[] call : calls) {
            // Cleared each round so that await(1) waits for this call's record, not a leftover.
            engine.calls.clear();
            // The methods are found by name with the module's JSON and callback signature, so one
            // loop covers every kind of route.
            GaodeNaviModule.class.getMethod(call[0], JSONObject.class, io.dcloud.feature.uniapp.bridge.UniJSCallback.class)
                    .invoke(navi, JSONObject.parseObject("{" + call[1] + "}"), calc);
            // await is needed because travel routes reach the engine on the SDK's thread.
            assertEquals(Collections.singletonList(call[2]), engine.await(1));
            assertEquals(true, calc.last());
        }

        // by POI ids the SDK first looks the ids up on AMap's server (not reachable here): they stop in its request
        navi.calculateDriveRoute(JSONObject.parseObject("{fromPoiId:'B1',toPoiId:'B2',wayPointPoiIds:['B3'],strategy:12}"), calc);
        // The request sits on the control object that engine() put in the core's "i" field; its k,
        // l, m and n fields hold the start, end, ways and strategy.
        Object request = field(field(manager.getAMapNavi(host.activity()), "mINavi"), "i");
        assertEquals("B1 B2 B3 12", ((NaviPoi) field(request, "k")).getPoiId() + " " + ((NaviPoi) field(request, "l")).getPoiId()
                + " " + ((NaviPoi) ((List<?>) field(request, "m")).get(0)).getPoiId() + " " + field(request, "n"));
    }

    @Test
    public void navigationStartsWithAPathAndPausesResumesAndStopsTheEngine() throws Exception {
        Engine engine = engine(host.activity());
        UniHost.Callback started = host.callback("started");
        // No path group yet, so this start is refused and its callback gets false.
        navi.startGPSNaviWithPath(started); // no independently calculated route: no path to start with
        NaviPath path = new NaviPath();
        path.amapNaviPath = new AMapNaviPath();
        // The path group's id, 55, is what every start with a path hands the engine.
        manager.onIndependentCalculateSuccess(new AMapNaviPathGroup(new NaviPath[]{path}, 55L)); // play the SDK
        // The module counts types from 1, so type 2 reaches the engine as 1; GPS maps to 0 and
        // emulator to 1 in the same way.
        navi.startNaviWithPath(2, started);
        navi.stopNavi();
        navi.startGPSNaviWithPath(started);
        navi.stopNavi();
        navi.startEmulatorWithPath(started);
        navi.stopNavi();
        navi.startGPSNavi(started);
        navi.pauseNavi();
        navi.resumeNavi();
        navi.stopNavi();
        navi.startEmulatorNavi(started);
        navi.stopNavi();
        // startNavi returns its own result as well as calling back.
        assertEquals(true, navi.startNavi(1, started));
        assertEquals(Arrays.asList("start with path 1 55", "stop", "start with path 0 55", "stop", "start with path 1 55", "stop",
                "start 0", "pause", "resume", "stop", "start 1", "stop", "start 0"), engine.calls); // the engine counts types from 0
        // Seven answers, one per start: the refused one, then six accepted; pause, resume and stop
        // take no callback.
        assertEquals(Arrays.<Object>asList(false, true, true, true, true, true, true), started.all());
    }

    @Test
    public void settingsReachTheEngine() throws Exception {
        Engine engine = engine(host.activity());
        navi.setMultipleRouteNaviMode(true);
        navi.setTruckMultipleRouteNaviMode(false);
        // Plate, type and height are given as strings and reach the engine unchanged.
        navi.setCarInfo(JSONObject.parseObject("{carNumber:'京A12345',carType:'1',vehicleHeight:'3.5'}"));
        UniHost.Callback broadcast = host.callback("broadcast");
        navi.setBroadcastMode(2, broadcast);
        navi.setAMapNaviOnlineCarHailingType(1);
        navi.setAMapNaviOnlineCarHailingType(2);
        navi.setAMapNaviOnlineCarHailingType(0);
        navi.setTrafficStatusUpdateEnabled(false);
        navi.readNaviInfo();
        navi.readTrafficInfo(4);
        assertEquals(Arrays.asList("multiple true", "truck multiple false", "car 京A12345 1 3.5", "broadcast 2",
                "car hailing 1", "car hailing 2", "car hailing 0", "traffic status false",
                "read navi info", "read traffic 4"), engine.calls);
        // Of these settings only setBroadcastMode takes a callback.
        assertEquals(true, broadcast.last());
    }

    @Test
    public void settingsKeptByTheSdkAreSeenByTheirGetters() throws Exception {
        UniHost.Callback voice = host.callback("voice"), gps = host.callback("gps"), travel = host.callback("travel");
        navi.getIsUseInnerVoice(voice);
        navi.setUseInnerVoice(true, true);
        navi.getIsUseInnerVoice(voice);
        navi.setIsUseExtraGPSData(true);
        navi.getIsUseExtraGPSData(gps);
        navi.setIsNaviTravelView(true);
        navi.getIsNaviTravelView(travel);
        // The voice setting is read before and after it is set, so the callback holds false and
        // then true.
        assertEquals(Arrays.<Object>asList(false, true), voice.all());
        assertEquals(true, gps.last());
        assertEquals(true, travel.last());
        // host.call runs a module method by name with a JSON array of arguments and returns its
        // result.
        assertEquals(false, host.call(navi, "getServiceAreaDetailsEnable", new JSONArray()));
        host.call(navi, "setServiceAreaDetailsEnable", JSONArray.parseArray("[true]"));
        assertEquals(true, host.call(navi, "getServiceAreaDetailsEnable", new JSONArray()));

        UniHost.Callback strategy = host.callback("strategy");
        navi.strategyConvert(true, false, false, false, true, strategy);
        // The value comes back through the callback as a number, e.g. avoiding congestion with
        // multiple routes gives 12.
        assertEquals(12, strategy.last()); // congestion avoided, multiple routes
        navi.strategyConvert(false, true, false, false, true, strategy);
        assertEquals(14, strategy.last()); // cost avoided: the SDK's third flag

        // Each JSON key becomes the Location property of the same name.
        Location extra = GaodeNaviConverter.convertToLocation(JSONObject.parseObject(
                "{provider:'gps',latitude:30.27,longitude:120.15,accuracy:5,speed:3.5,bearing:90,time:1700000000000}"));
        assertEquals("gps 120.15 3.5 90.0 1700000000000", extra.getProvider() + " " + extra.getLongitude() + " " + extra.getSpeed()
                + " " + extra.getBearing() + " " + extra.getTime());

        // Robolectric gives no GPS fix, so the answer is false.
        assertEquals(false, host.call(navi, "isGpsReady", new JSONArray())); // no fix here
        // The id differs between devices, so only its length is checked.
        assertTrue(((String) host.call(navi, "getDeviceId", new JSONArray())).length() > 8);
    }
}
