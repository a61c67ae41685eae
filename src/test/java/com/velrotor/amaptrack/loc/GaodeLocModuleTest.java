/*
 * Exercises the location module through a host that starts an activity, returns the "AMap-Loc"
 * module and records callbacks, events and started intents. Each test first grants privacy display
 * and consent, because the location client is refused without them. Each test releases the client
 * afterwards. Permission, notification and battery checks are completed by answering the
 * permission prompt or by leaving and returning to the activity. Settings pages are checked by
 * popping the intents the activity started. Location results are pushed straight into the manager
 * singleton, which checks both the per-call callback and the global event.
 */
package com.velrotor.amaptrack.loc;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClientOption;
import com.velrotor.example.UniHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GaodeLocModuleTest {
    /**
     * These are the permission names the requested-permission arrays are compared against;
     * background location has its own constant because it is requested alone.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    private UniHost host;
    private GaodeLocModule loc;
    private Activity activity;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
        loc = host.module("AMap-Loc");
        activity = host.activity();
        pkg = activity.getPackageName();
        loc.updatePrivacyShow(true, true);
        loc.updatePrivacyAgree(true);
    }

    @After
    public void tearDown() {
        // Releasing the client stops one started in one test, by initLocation or startLocation,
        // from carrying into the next.
        loc.unInitLocation();
    }

    /**
     * Pops the next intent the activity started, or null when none is queued, so each call
     * consumes one page launch and assertNull proves no page was opened.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertOpened(String action, Uri data) {
        Intent intent = nextStarted();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getData());
    }

    /**
     * Parsing lets assertions compare key-value maps, so key order in the expected text does not
     * matter.
     */
    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    @Test
    public void privacyGatesTheLocationClient() throws Exception {
        // With consent withdrawn, initLocation leaves no client, so the version is null and
        // nothing is started.
        loc.updatePrivacyAgree(false);
        loc.initLocation();
        assertNull(loc.getVersion());
        assertFalse(loc.isStarted());
        loc.updatePrivacyAgree(true);
        // After consent returns, the version is answered through host.call without another
        // explicit initLocation here.
        assertEquals("6.4.5", host.call(loc, "getVersion", null));
    }

    @Test
    public void locationPermissionIsAskedAndAnswered() throws Exception {
        assertFalse(loc.grantedLocation());
        UniHost.Callback denied = host.callback("denied");
        // Without the grant, fine and coarse location are requested together, and the callback
        // stays silent until the prompt is answered.
        loc.checkLocationPermission(denied);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{FINE, COARSE}, request.requestedPermissions);
        assertTrue(denied.all().isEmpty());
        host.answerPermissions(false);
        // A refusal answers with result false and a message text instead of an empty msg.
        assertEquals(json("{\"result\":false,\"msg\":\"定位权限被禁止啦！\"}"), denied.lastJson());

        shadowOf(activity.getApplication()).grantPermissions(FINE, COARSE);
        assertTrue(loc.grantedLocation());
        UniHost.Callback atOnce = host.callback("atOnce");
        // With both permissions granted, the callback answers at once with an empty msg. The last
        // request is still the earlier one, so no new prompt was raised.
        loc.checkLocationPermission(atOnce);
        assertEquals(json("{\"result\":true,\"msg\":\"\"}"), atOnce.lastJson());
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());

        // android 10+: background location is asked on its own
        assertFalse(loc.grantedAlwaysLocation());
        UniHost.Callback always = host.callback("always");
        loc.checkAlwaysLocationPermission(always);
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{BACKGROUND}, request.requestedPermissions);
        // Granting only the background permission answers result true.
        host.answerPermissions(true);
        assertEquals(json("{\"result\":true,\"msg\":\"\"}"), always.lastJson());
    }

    @Test
    public void locationServicesAndSettingsPages() throws Exception {
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, services read as disabled; enabling only the network provider
        // is enough to read as enabled.
        assertFalse(loc.locationServicesEnabled());
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(loc.locationServicesEnabled());

        Uri self = Uri.fromParts("package", pkg, null);
        loc.openLocationSetting();
        // The location source page carries no data URI, while the app details and battery pages
        // carry the package URI; the notification page names the package in an extra instead.
        assertOpened(Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
        loc.openSetting();
        assertOpened(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, self);
        loc.openNotifySetting();
        Intent notify = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.getAction());
        assertEquals(pkg, notify.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        loc.requestIgnoreBatteryOptimizations();
        assertOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pkg));
    }

    @Test
    public void notificationCheckAnswersAtOnceOrAfterTheSettingsPage() throws Exception {
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        UniHost.Callback atOnce = host.callback("atOnce");
        // Notifications are on by default here, so the check answers true at once and opens no
        // page.
        loc.checkNotificationsEnabled(atOnce);
        assertEquals(List.of(true), atOnce.all());
        assertNull(nextStarted());

        notifications.setNotificationsEnabled(false);
        assertFalse(loc.areNotificationsEnabled());
        UniHost.Callback later = host.callback("later");
        loc.checkNotificationsEnabled(later);
        // When notifications are off, the settings page opens and the answer waits for the return
        // to the activity.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextStarted().getAction());
        assertTrue(later.all().isEmpty());
        host.leaveAndComeBack();           // back from settings, still off
        host.leaveAndComeBack();           // answered once only
        assertEquals(List.of(false), later.all());
    }

    @Test
    public void batteryCheckAnswersAtOnceOrAfterTheRequest() throws Exception {
        ShadowPowerManager power = shadowOf(activity.getSystemService(PowerManager.class));
        power.setIgnoringBatteryOptimizations(pkg, false);
        assertFalse(loc.isIgnoringBatteryOptimizations());
        UniHost.Callback later = host.callback("later");
        // The battery case is the reverse of notifications: it starts not ignoring, so the request
        // page opens and the later answer reflects the state set before returning.
        loc.checkIgnoringBatteryOptimizations(later);
        assertOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pkg));
        assertTrue(later.all().isEmpty());
        power.setIgnoringBatteryOptimizations(pkg, true);
        host.leaveAndComeBack();
        assertEquals(List.of(true), later.all());

        // Once the app is ignoring optimizations, the check answers true immediately and opens no
        // page.
        assertTrue(loc.isIgnoringBatteryOptimizations());
        UniHost.Callback atOnce = host.callback("atOnce");
        loc.checkIgnoringBatteryOptimizations(atOnce);
        assertEquals(List.of(true), atOnce.all());
        assertNull(nextStarted());
    }

    @Test
    public void autoStartOpensTheMakersPageOrTheAppDetails() throws Exception {
        // Config keys are manufacturer names; an entry gives either a package and activity, opened
        // as a component, or an action.
        JSONObject config = json("{\"xiaomi\":{\"package\":\"com.miui.securitycenter\","
                + "\"activity\":\"com.miui.permcenter.autostart.AutoStartManagementActivity\"},"
                + "\"VIVO\":{\"action\":\"com.vivo.permissionmanager.AUTO_START\"}}");
        // Manufacturer "Xiaomi" matches key "xiaomi" and "vivo" matches "VIVO", so matching
        // ignores case. This first call passes the config wrapped in the argument array of
        // host.call.
        ShadowBuild.setManufacturer("Xiaomi");
        host.call(loc, "openAutoStartSetting", new JSONArray(List.of(config)));
        assertEquals(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"), nextStarted().getComponent());
        ShadowBuild.setManufacturer("vivo");
        loc.openAutoStartSetting(config);
        assertEquals("com.vivo.permissionmanager.AUTO_START", nextStarted().getAction());
        // A manufacturer with no entry falls back to the app details page.
        ShadowBuild.setManufacturer("OPPO");
        loc.openAutoStartSetting(config);
        assertOpened(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
    }

    @Test
    public void clientStartsStopsAndTakesOptionsAndKey() throws Exception {
        loc.initLocation();
        // Protocol 1 gives HTTPS and 0 gives HTTP. Both are read from a fresh option object, so
        // the protocol is a setting shared across options rather than held only in the module's
        // option.
        loc.setLocationOption(json("{\"locationProtocol\":1,\"interval\":5000}"));
        assertEquals(AMapLocationClientOption.AMapLocationProtocol.HTTPS, new AMapLocationClientOption().getLocationProtocol());
        loc.setLocationOption(json("{\"locationProtocol\":0}"));
        assertEquals(AMapLocationClientOption.AMapLocationProtocol.HTTP, new AMapLocationClientOption().getLocationProtocol());

        // Both flags are false before startLocation; startLocation and stopLocation then toggle
        // isLocationRunning.
        assertFalse(loc.isLocationRunning());
        assertFalse(loc.isStarted());
        loc.startLocation();
        assertTrue(loc.isLocationRunning());
        loc.stopLocation();
        assertFalse(loc.isLocationRunning());

        // The key set through host.call is read back from the option class's static getter.
        host.call(loc, "setApiKey", new JSONArray(List.of("key-123")));
        assertEquals("key-123", AMapLocationClientOption.getAPIKEY());
        // No fix has been delivered yet, so there is no last known location.
        assertNull(loc.getLastKnownLocation());
    }

    @Test
    public void backgroundLocationPostsItsNotificationChannel() throws Exception {
        loc.initLocation();
        // The notification channel is created with the given id and name at low importance; the
        // title and content are not checked here.
        loc.enableBackgroundLocation(json("{\"channelId\":\"loc\",\"channelName\":\"定位\",\"title\":\"T\",\"content\":\"C\"}"));
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("loc");
        assertEquals("定位", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        loc.disableBackgroundLocation(true);
    }

    @Test
    public void fixAndErrorReachTheCallbackAndTheGlobalEvent() throws Exception {
        loc.initLocation();
        UniHost.Callback listener = host.callback("listener");
        // The listener is registered on the module, while the fix is pushed into the manager
        // singleton as the location client would deliver it.
        loc.setLocationListener(listener);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.908823);
        fix.setLongitude(116.39747);
        GaodeLocManager.getInstance().onLocationChanged(new AMapLocation(fix));
        JSONObject result = listener.lastJson();
        // A fix answers code 0 with the coordinates under data.
        assertEquals(0, result.getIntValue("code"));
        assertEquals(39.908823, result.getJSONObject("data").getDoubleValue("latitude"), 1e-9);
        assertEquals(116.39747, result.getJSONObject("data").getDoubleValue("longitude"), 1e-9);
        UniHost.Event event = host.events().get(host.events().size() - 1);
        // The same fix is also posted as a global onLocationEvent with no ref, and its data
        // arrives as a map.
        assertNull(event.ref);
        assertEquals("onLocationEvent", event.type);
        assertEquals(39.908823, (Double) ((Map<?, ?>) event.params.get("data")).get("latitude"), 1e-9);

        AMapLocation error = new AMapLocation("");
        error.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
        error.setErrorInfo("缺少定位权限");
        GaodeLocManager.getInstance().onLocationChanged(error);
        result = listener.lastJson();
        // The permission error constant arrives as 12 in both code and errorCode, with the error
        // info as msg and no data key.
        assertEquals(12, result.getIntValue("code"));
        assertEquals(error.getErrorInfo(), result.getString("msg"));
        assertEquals(12, result.getIntValue("errorCode"));
        assertFalse(result.containsKey("data"));
        // Both the fix and the error reached the listener, so it stays registered across
        // deliveries.
        assertEquals(2, listener.all().size());
    }
}
