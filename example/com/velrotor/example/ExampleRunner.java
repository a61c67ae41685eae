/*
 * Runs a JSON script of host steps against the plug-ins under Robolectric. It reads the script
 * file, starts a printing UniHost, then runs each step in order. A step is a module or component
 * method call, a simulated GPS fix, an answer to the open permission dialog, a pause and resume,
 * or a wait. Modules and components live in the host, so later steps reuse those that earlier
 * steps created.
 */
package com.velrotor.example;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a page's script of plug-in calls on the host (see README):
 * mvn -q test -Dtest=ExampleRunner -Dscript=example/demo.json
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        // A relative path resolves against the working directory; the default is used when no
        // -Dscript is given.
        String script = System.getProperty("script", "example/demo.json");
        // The file must hold a JSON array whose elements are objects.
        JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8));
        UniHost host = UniHost.start().printing();
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            // The checks run in a fixed order, so a step with both "module" and "component" keys
            // runs as a module call, and a step with no known key is skipped.
            if (step.containsKey("module")) {
                host.call(host.module(step.getString("module")), step.getString("method"), step.getJSONArray("args"));
            } else if (step.containsKey("component")) {
                // Components are kept by ref, so a second step with the same ref reuses the first
                // component even if it names another type.
                host.call(host.component(step.getString("component"), step.getString("ref")),
                        step.getString("method"), step.getJSONArray("args"));
            } else if (step.containsKey("gps")) {
                JSONObject gps = step.getJSONObject("gps");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                // A missing latitude or longitude reads as 0.0.
                location.setLatitude(gps.getDoubleValue("latitude"));
                location.setLongitude(gps.getDoubleValue("longitude"));
                location.setTime(System.currentTimeMillis());
                LocationManager manager = (LocationManager) host.activity().getSystemService(Context.LOCATION_SERVICE);
                // The shadow hands this fix to the location listeners registered on the activity's
                // LocationManager.
                shadowOf(manager).simulateLocation(location);
            } else if (step.containsKey("permissions")) {
                // Only the exact string "grant" grants; any other value or a missing one denies.
                // An earlier call must have requested permissions, because the host answers the
                // last request.
                host.answerPermissions("grant".equals(step.getString("permissions")));
            } else if (step.containsKey("leaveAndComeBack")) {
                host.leaveAndComeBack();
            } else if (step.containsKey("wait")) {
                // the SDKs' own threads run in real time, the main looper on its clock: both go on together
                for (long waited = 0; waited < step.getLongValue("wait"); waited += 50) {
                    // The wait runs in 50 ms ticks, rounded up: wait 120 gives ticks at 0, 50 and
                    // 100, so 150 ms pass. Wait 0 gives no tick.
                    Thread.sleep(50);
                    // This advances the main looper's clock by the same 50 ms and runs the
                    // messages that fall due.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                }
            }
        }
    }
}
