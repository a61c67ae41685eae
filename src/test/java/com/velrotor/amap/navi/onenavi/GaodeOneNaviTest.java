/*
 * Robolectric tests of GaodeOneNaviModule, which opens the SDK's ready-made route page through the
 * AmapNaviPage singleton. showRoute converts the JSON into AmapNaviParams, hands them to the page
 * with GaodeOneNaviManager as its callback, and events the page reports go back to the showRoute
 * callback. The tests check those params, GaodeOneNaviConverter on its own, views built from JSON
 * and their clicks, and marker calls forwarded to the route activity once the page hands it over.
 * The page singleton keeps what the last showRoute gave it, so each test reads it straight after
 * its own showRoute.
 */
package com.velrotor.amap.navi.onenavi;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNaviMarkerOptions;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviTheme;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.AmapPageType;
import com.amap.api.navi.AmapRouteActivity;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.NaviPoi;
import com.velrotor.example.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GaodeOneNaviTest {
    private UniHost host;
    private GaodeOneNaviModule oneNavi;

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
        oneNavi = host.module("AMap-OneNavi");
        oneNavi.updatePrivacyShow(true, true);
        oneNavi.updatePrivacyAgree(true);
    }

    @Test
    public void showRouteHandsStartWayPointsAndEndToTheRoutePage() throws Exception {
        UniHost.Callback callback = host.callback("showRoute");
        oneNavi.showRoute(JSONObject.parseObject("{start:{latitude:30.27,longitude:120.15},"
                + "wayPoints:[{latitude:30.28,longitude:120.16},{latitude:30.29,longitude:120.17}],"
                + "end:{latitude:30.30,longitude:120.18},naviType:2,routeStrategy:10,trafficEnabled:false}"), callback);

        // AmapNaviPage keeps the params and the callback, then starts AmapRouteActivity; under Robolectric its
        // native core fails just before startActivity (no intent gets recorded), so the page's params are checked.
        AmapNaviPage page = AmapNaviPage.getInstance();
        // The manager singleton is the page's callback, which is how page events reach the module.
        assertSame(GaodeOneNaviManager.getInstance(), page.getCallback());
        // naviType 2 selects the ride type.
        assertEquals(AmapNaviType.RIDE, page.getNaviType());
        assertEquals(10, page.getRouteStrategy());
        assertFalse(page.isTrafficEnable());
        // The params are held in a private field, so they are read by reflection.
        Field field = AmapNaviPage.class.getDeclaredField("mParams");
        field.setAccessible(true);
        AmapNaviParams params = (AmapNaviParams) field.get(page);
        assertEquals(30.27, params.getStart().getCoordinate().latitude, 1e-9);
        assertEquals(2, params.getWays().size());
        assertEquals(120.17, params.getWays().get(1).getCoordinate().longitude, 1e-9);
        assertEquals(30.30, params.getEnd().getCoordinate().latitude, 1e-9);

        // what the route page reports reaches the page's callback
        page.getCallback().onCalculateRouteSuccess(new int[]{12});
        assertEquals("onCalculateRouteSuccess", callback.lastJson().getString("type"));
    }

    @Test
    public void converterReadsPoisOrPointsAndTheSettings() throws Exception {
        // A null JSON still gives params, with no start or ways, a driving type and the route
        // page.
        AmapNaviParams none = GaodeOneNaviConverter.convertToAmapNaviParams(host.activity(), null);
        assertNull(none.getStart());
        assertNull(none.getWays());
        assertEquals(AmapNaviType.DRIVER, none.getNaviType());
        assertEquals(AmapPageType.ROUTE, none.getPageType());

        // A point start key is also given, to show which of the two kinds of key wins.
        AmapNaviParams params = GaodeOneNaviConverter.convertToAmapNaviParams(host.activity(), JSONObject.parseObject(
                "{fromPoi:{name:'西湖',coordinate:{latitude:30.25,longitude:120.14},poiId:'B0FFF'},"
                        + "wayPointPois:[{name:'断桥',coordinate:{latitude:30.26,longitude:120.15},poiId:'B0AAA'}],"
                        + "toPoi:{name:'灵隐寺',coordinate:{latitude:30.24,longitude:120.10},poiId:'B0BBB'},"
                        + "start:{latitude:1,longitude:1},"
                        + "naviType:0,pageType:1,theme:2,carInfo:{carNumber:'浙A12345',carType:'0'},showExitNaviDialog:false}"));
        NaviPoi start = params.getStart();
        assertEquals("西湖", start.getName());
        assertEquals("B0FFF", start.getPoiId());
        assertEquals(30.25, start.getCoordinate().latitude, 1e-9); // the POI keys win over the point keys
        assertEquals("断桥", params.getWays().get(0).getName());
        assertEquals("B0BBB", params.getEnd().getPoiId());
        // pageType 1 selects the navi page and theme 2 the black theme.
        assertEquals(AmapPageType.NAVI, params.getPageType());
        assertEquals(AmapNaviTheme.BLACK, params.getTheme());
        assertEquals("浙A12345", params.getCarInfo().getCarNumber());
        assertFalse(params.isShowExitNaviDialog());
    }

    @Test
    public void customViewsFromJsonGoToTheRoutePageAndTheirClicksReachThePage() throws Exception {
        UniHost.Callback callback = host.callback("showRoute");
        oneNavi.showRoute(JSONObject.parseObject("{end:{latitude:30.30,longitude:120.18},"
                + "customMiddleView:{id:'panel',type:'layer',width:200,height:60,views:["
                + "{id:'title',type:'text',text:'到站',textSize:14,clickable:true},"
                + "{id:'icon',type:'image',width:20,height:20,clickable:true,longClickable:true}]},"
                + "customNaviView:{id:'tip',type:'text',text:'前方施工'}}"), callback);

        // the route page takes the views from the plug-in's INaviInfoCallback
        INaviInfoCallback pageCallback = AmapNaviPage.getInstance().getCallback();
        // No customNaviBottomView key was given, so none is built.
        assertNull(pageCallback.getCustomNaviBottomView());
        assertEquals("前方施工", ((TextView) ((FrameLayout) pageCallback.getCustomNaviView()).getChildAt(0)).getText().toString());
        // A layer is a FrameLayout inside the holder FrameLayout, and its children follow the
        // order of its views array: the text first, then the image.
        FrameLayout panel = (FrameLayout) ((FrameLayout) pageCallback.getCustomMiddleView()).getChildAt(0);
        TextView title = (TextView) panel.getChildAt(0);
        ImageView icon = (ImageView) panel.getChildAt(1);
        assertEquals("到站", title.getText().toString());
        // The textSize 14 in the JSON reads back as 14.
        assertEquals(14f, title.getTextSize(), 0.01f);

        title.performClick();
        // A click reports the key the view came from as its tag and the view's own id.
        assertEquals(JSON.parseObject("{type:'onClick',data:{tag:'customMiddleView',id:'title'}}"), callback.lastJson());
        // performLongClick returns true because the listener consumed it.
        assertTrue(icon.performLongClick()); // consumed: no click follows on release
        assertEquals(JSON.parseObject("{type:'onLongClick',data:{tag:'customMiddleView',id:'icon'}}"), callback.lastJson());
        // The arrival flag is passed on as the event's data.
        pageCallback.onArriveDestination(true);
        assertEquals(JSON.parseObject("{type:'onArriveDestination',data:true}"), callback.lastJson());
    }

    @Test
    public void markersGoToTheRoutePagesMapAndExitRouteClosesThePage() throws Exception {
        oneNavi.showRoute(JSONObject.parseObject("{end:{latitude:30.30,longitude:120.18}}"), host.callback("showRoute"));
        // the route page opens (the SDK's own hook); it records what the plug-in hands its map
        RecordingRouteActivity page = Robolectric.buildActivity(RecordingRouteActivity.class).get();
        AmapNaviPage.getInstance().onRouteActivityCreated(page);

        oneNavi.addMarker(JSONObject.parseObject("{markerId:'m1',position:{latitude:30.28,longitude:120.16},"
                + "title:'加油站',zIndex:3,bitmapDescriptor:{hue:120}}"));
        // An id that is already present and a marker with no id are both dropped, so only one
        // marker reaches the page.
        oneNavi.addMarker(JSONObject.parseObject("{markerId:'m1',title:'again'}")); // an id is added once
        oneNavi.addMarker(JSONObject.parseObject("{title:'no id'}"));
        assertEquals(1, page.added.size());
        AMapNaviMarkerOptions marker = page.added.get(0);
        assertEquals(30.28, marker.getPosition().getLatitude(), 1e-9);
        assertEquals("加油站", marker.getTitle());
        assertEquals(3f, marker.getzIndex(), 0f);
        assertNotNull(marker.getBitmapDescriptor());

        // The update changes the marker's options object in place and hands that same object over;
        // the unknown id m9 is dropped.
        oneNavi.updateMarker(JSONObject.parseObject("{markerId:'m1',title:'服务区'}"));
        oneNavi.updateMarker(JSONObject.parseObject("{markerId:'m9',title:'unknown'}"));
        assertEquals(1, page.updated.size());
        assertSame(marker, page.updated.get(0));
        assertEquals("服务区", marker.getTitle());
        // Keys absent from the update keep their values, so the position from addMarker stays.
        assertEquals(120.16, marker.getPosition().getLongitude(), 1e-9);

        oneNavi.addMarker(JSONObject.parseObject("{markerId:'m2',position:{latitude:30.29,longitude:120.17}}"));
        oneNavi.removeMarker("m1");
        // The second removal finds no m1, so only one removal reaches the page.
        oneNavi.removeMarker("m1");
        assertEquals(1, page.removed.size());
        assertSame(marker, page.removed.get(0));
        // Only m2 is left, so removing all adds one more removal, that of m2's options.
        oneNavi.removeAllMarkers();
        assertEquals(2, page.removed.size());
        assertSame(page.added.get(1), page.removed.get(1));

        // Leaving the route finishes the activity the page was handed.
        oneNavi.exitRoute();
        assertTrue(page.isFinishing());
    }

    /** The SDK's route page, recording the markers it is handed for its map. */
    public static class RecordingRouteActivity extends AmapRouteActivity {
        /**
         * Each list keeps the options objects in call order; the overrides do not call the
         * superclass, so no real map is touched.
         */
        final List<AMapNaviMarkerOptions> added = new ArrayList<>();
        final List<AMapNaviMarkerOptions> updated = new ArrayList<>();
        final List<AMapNaviMarkerOptions> removed = new ArrayList<>();

        @Override
        public void addPositionMarker(AMapNaviMarkerOptions options) {
            added.add(options);
        }

        @Override
        public void updateMarkerPosition(AMapNaviMarkerOptions options) {
            updated.add(options);
        }

        @Override
        public void removePositionMarker(AMapNaviMarkerOptions options) {
            removed.add(options);
        }
    }
}
