package com.velrotor.amaptrack;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.velrotor.example.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AMapTrackModuleTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private UniHost host;
    private AMapTrackModule common;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
        common = host.module("AMap-Common");
        activity = host.activity();
        common.updatePrivacyShow(true, true);
        common.updatePrivacyAgree(true);
    }

    private void assertClientThrows() {
        try {
            new AMapLocationClient(activity);
            fail("the location client was made without privacy");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("updatePrivacyShow"));
        }
    }

    @Test
    public void privacyGatesTheLocationClient() throws Exception {
        new AMapLocationClient(activity).onDestroy();
        common.updatePrivacyAgree(false);
        assertClientThrows();
        common.updatePrivacyAgree(true);
        common.updatePrivacyShow(true, false);
        assertClientThrows();
        host.call(common, "updatePrivacyShow", JSONArray.parseArray("[true,true]"));
        new AMapLocationClient(activity).onDestroy();
    }

    @Test
    public void keyDeviceIdAndCollectInfoReachTheSdk() throws Exception {
        host.call(common, "initWithKey", JSONArray.parseArray("['key-common']"));
        assertEquals("key-common", AMapLocationClientOption.getAPIKEY());

        String deviceId = (String) host.call(common, "getDeviceId", null);
        assertFalse(deviceId.isEmpty());
        assertEquals(AMapLocationClient.getDeviceId(activity), deviceId);

        // AMapUtilCoreApi (navi jar, first on the class path) keeps the flag in its obfuscated core class
        Field collect = Class.forName("com.amap.api.col.3nl.jn").getDeclaredField("q");
        collect.setAccessible(true);
        common.setCollectInfoEnable(false);
        assertFalse(collect.getBoolean(null));
        common.setCollectInfoEnable(true);
        assertTrue(collect.getBoolean(null));
    }

    @Test
    public void startActivityLocationServicesAndSettingsPage() throws Exception {
        host.call(common, "startActivity", JSONArray.parseArray("['" + Settings.ACTION_WIFI_SETTINGS + "']"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        common.openLocationSetting();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(false, host.call(common, "locationServicesEnabled", null));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(common.locationServicesEnabled());
    }

    @Test
    public void permissionsAreAskedAndTheResultReachesTheCallback() throws Exception {
        assertFalse(common.grantedLocation());
        UniHost.Callback location = host.callback("location");
        common.checkLocationPermission(location);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE, COARSE}, request.requestedPermissions);
        common.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, new int[]{GRANTED, GRANTED});
        assertTrue(location.all().isEmpty());          // another request's result
        common.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{GRANTED, GRANTED});
        assertEquals(JSONObject.parseObject("{\"result\":true,\"msg\":\"\"}"), location.lastJson());
        shadowOf(activity.getApplication()).grantPermissions(FINE, COARSE);
        assertEquals(true, host.call(common, "grantedLocation", null));

        assertEquals(false, host.call(common, "grantedAlwaysLocation", null));
        UniHost.Callback always = host.callback("always");
        common.checkAlwaysLocationPermission(always);
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{BACKGROUND}, request.requestedPermissions);
        common.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{DENIED});
        assertEquals(JSONObject.parseObject("{\"result\":false,\"msg\":\"\"}"), always.lastJson());

        shadowOf(activity.getApplication()).grantPermissions(BACKGROUND);
        assertTrue(common.grantedAlwaysLocation());
        UniHost.Callback atOnce = host.callback("atOnce");
        common.checkAlwaysLocationPermission(atOnce);
        assertEquals(List.of(JSONObject.parseObject("{\"result\":true,\"msg\":\"\"}")), atOnce.all());
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }
}
