package com.velrotor.amap.navi.onenavi;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviTheme;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.AmapPageType;
import com.amap.api.navi.model.NaviPoi;
import com.velrotor.example.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class GaodeOneNaviTest {

    @Test
    public void showRouteHandsStartWayPointsAndEndToTheRoutePage() throws Exception {
        UniHost host = UniHost.start();
        GaodeOneNaviModule oneNavi = host.module("AMap-OneNavi");
        oneNavi.updatePrivacyShow(true, true);
        oneNavi.updatePrivacyAgree(true);
        UniHost.Callback callback = host.callback("showRoute");
        oneNavi.showRoute(JSONObject.parseObject("{start:{latitude:30.27,longitude:120.15},"
                + "wayPoints:[{latitude:30.28,longitude:120.16},{latitude:30.29,longitude:120.17}],"
                + "end:{latitude:30.30,longitude:120.18},naviType:2,routeStrategy:10,trafficEnabled:false}"), callback);

        // AmapNaviPage keeps the params and the callback, then starts AmapRouteActivity; under Robolectric its
        // native core fails just before startActivity (no intent gets recorded), so the page's params are checked.
        AmapNaviPage page = AmapNaviPage.getInstance();
        assertSame(GaodeOneNaviManager.getInstance(), page.getCallback());
        assertEquals(AmapNaviType.RIDE, page.getNaviType());
        assertEquals(10, page.getRouteStrategy());
        assertFalse(page.isTrafficEnable());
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
        UniHost host = UniHost.start();

        AmapNaviParams none = GaodeOneNaviConverter.convertToAmapNaviParams(host.activity(), null);
        assertNull(none.getStart());
        assertNull(none.getWays());
        assertEquals(AmapNaviType.DRIVER, none.getNaviType());
        assertEquals(AmapPageType.ROUTE, none.getPageType());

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
        assertEquals(AmapPageType.NAVI, params.getPageType());
        assertEquals(AmapNaviTheme.BLACK, params.getTheme());
        assertEquals("浙A12345", params.getCarInfo().getCarNumber());
        assertFalse(params.isShowExitNaviDialog());
    }
}
