/*
 * Checks the common track module against the location SDK: the privacy flags that gate building a
 * location client, the API key, the device id and collect-info flag, the settings pages it opens,
 * the provider check, and a permission answer. setUp makes a fresh host and sets both privacy
 * flags for each test, so a test that clears a flag starts from the allowed state.
 */
package com.velrotor.amaptrack;

import android.app.Activity;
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

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AMapTrackModuleTest {
    private UniHost host;
    private AMapTrackModule common;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Every test gets a new host and module, with both privacy flags set before the test body
        // runs.
        host = UniHost.start();
        common = host.module("AMap-Common");
        activity = host.activity();
        common.updatePrivacyShow(true, true);
        common.updatePrivacyAgree(true);
    }

    /**
     * The location client constructor must throw, and its message must mention updatePrivacyShow;
     * fail is outside the catch, so a client built without an exception fails the test.
     */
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
        // With both flags set a client can be built; it is destroyed at once so no client lingers.
        new AMapLocationClient(activity).onDestroy();
        // Clearing either flag alone is enough to block the client, and the flags are restored
        // before the next check.
        common.updatePrivacyAgree(false);
        assertClientThrows();
        common.updatePrivacyAgree(true);
        common.updatePrivacyShow(true, false);
        assertClientThrows();
        // The flags are set again through host.call with a JSON array, as a page would send them.
        host.call(common, "updatePrivacyShow", JSONArray.parseArray("[true,true]"));
        new AMapLocationClient(activity).onDestroy();
    }

    @Test
    public void keyDeviceIdAndCollectInfoReachTheSdk() throws Exception {
        // The key given to the module becomes the SDK's API key.
        host.call(common, "initWithKey", JSONArray.parseArray("['key-common']"));
        assertEquals("key-common", AMapLocationClientOption.getAPIKEY());

        String deviceId = (String) host.call(common, "getDeviceId", null);
        assertFalse(deviceId.isEmpty());
        // The module's device id is non-empty and equals what the location client reports.
        assertEquals(AMapLocationClient.getDeviceId(activity), deviceId);

        // AMapUtilCoreApi (navi jar, first on the class path) keeps the flag in its obfuscated core class
        Field collect = Class.forName("com.amap.api.col.3nl.jn").getDeclaredField("q");
        collect.setAccessible(true);
        // The field is static, read with a null receiver; switching it both ways shows it follows
        // each call.
        common.setCollectInfoEnable(false);
        assertFalse(collect.getBoolean(null));
        common.setCollectInfoEnable(true);
        assertTrue(collect.getBoolean(null));
    }

    @Test
    public void startActivityLocationServicesAndSettingsPage() throws Exception {
        // The action string goes to startActivity as an intent action, and the shadow records the
        // intent started.
        host.call(common, "startActivity", JSONArray.parseArray("['" + Settings.ACTION_WIFI_SETTINGS + "']"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // openLocationSetting starts the system location settings page.
        common.openLocationSetting();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both GPS and network providers off, location services are reported off; turning on
        // GPS alone is enough to report them on.
        assertEquals(false, host.call(common, "locationServicesEnabled", null));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(common.locationServicesEnabled());
    }

    @Test
    public void aPermissionAnswerReachesTheCallback() throws Exception {
        UniHost.Callback location = host.callback("location");
        // The permission request is answered by the host as granted, and the callback receives
        // result true with an empty msg.
        common.checkLocationPermission(location);
        host.answerPermissions(true);
        assertEquals(JSONObject.parseObject("{\"result\":true,\"msg\":\"\"}"), location.lastJson());
    }
}
