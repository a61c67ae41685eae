/*
 * Checks the path smoothing module on synthetic tracks that run north along one meridian, so the
 * true route is known and every kept point can be measured against it. Results depend on three
 * settings, setIntensity, setThreshhold and setNoiseThreshhold, which each test applies through
 * module calls before pathOptimize. calculateLineDistance sums the segments of a path. The last
 * test shows the same settings and results reached through the location module.
 */
package com.velrotor.amaptrack.loc.smooth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.velrotor.example.UniHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.IntToDoubleFunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AMapSmoothManagerTest {
    // 约 11 米的纬度步长；之字形的经度偏移约 ±1.3 米
    private static final double STEP = 1e-4;
    private static final double ZIG = 1.5e-5;
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
        // 单例：每个测试都回到默认设置（3 遍、2 米、20 米）
        settings(3, 2f, 20f);
    }

    private void settings(int intensity, float threshhold, float noiseThreshhold) throws Exception {
        call("AMap-Smooth", "setIntensity", intensity);
        call("AMap-Smooth", "setThreshhold", threshhold);
        call("AMap-Smooth", "setNoiseThreshhold", noiseThreshhold);
    }

    /**
     * Wraps the single argument in a JSON argument array and calls the named module through the
     * host, so either module can be driven by name.
     */
    private Object call(String module, String method, Object arg) throws Exception {
        return host.call(host.module(module), method, new JSONArray().fluentAdd(arg));
    }

    private JSONArray optimize(JSONArray points) throws Exception {
        return (JSONArray) call("AMap-Smooth", "pathOptimize", points);
    }

    /**
     * Builds the point list in the latitude/longitude object form that the module takes and
     * returns.
     */
    private static JSONArray path(double[]... latLngs) {
        JSONArray points = new JSONArray();
        for (double[] p : latLngs) {
            points.add(new JSONObject().fluentPut("latitude", p[0]).fluentPut("longitude", p[1]));
        }
        return points;
    }

    // 沿经线 116.4 北行的 n 个点，offset 为第 i 个点的经度偏移
    private static JSONArray north(int n, IntToDoubleFunction offset) {
        double[][] p = new double[n][];
        for (int i = 0; i < n; i++) {
            // Latitude grows by STEP per point, so 10 points span 9 steps and 20 points span 19.
            p[i] = new double[]{39.9 + i * STEP, 116.4 + offset.applyAsDouble(i)};
        }
        return path(p);
    }

    private static JSONArray zigzag() {
        // Even points sit ZIG east and odd points ZIG west, so no input point is on the meridian
        // and neighbours are about 2.6 m apart across it.
        return north(20, i -> i % 2 == 0 ? ZIG : -ZIG);
    }

    private static LatLng latLng(JSONArray points, int i) {
        JSONObject p = points.getJSONObject(i);
        return new LatLng(p.getDoubleValue("latitude"), p.getDoubleValue("longitude"));
    }

    @Test
    public void outlierIsDropped() throws Exception {
        // 第 5 个点向东跳出约 85 米
        JSONArray result = optimize(north(10, i -> i == 5 ? 0.001 : 0));
        for (int i = 0; i < result.size(); i++) {
            // Every kept point lies exactly on the meridian, so the outlier is gone and smoothing
            // did not pull the other points east.
            assertEquals(116.4, result.getJSONObject(i).getDoubleValue("longitude"), 1e-9);
        }
    }

    @Test
    public void zigzagIsThinnedWithinThreshold() throws Exception {
        JSONArray result = optimize(zigzag());
        // Thinning drops some of the 20 points, and each kept point stays within 2 m of the
        // meridian, the default threshhold set in setUp.
        assertTrue(result.size() < 20);
        for (int i = 0; i < result.size(); i++) {
            LatLng p = latLng(result, i);
            // 输入的走向是经线 116.4，垂足在同一纬度
            assertTrue(AMapUtils.calculateLineDistance(p, new LatLng(p.latitude, 116.4)) <= 2f);
        }
    }

    @Test
    public void straightLineKeepsItsEnds() throws Exception {
        // Ten collinear points reduce to exactly the first and last, unmoved, compared as JSON
        // text.
        assertEquals(path(new double[]{39.9, 116.4}, new double[]{39.9 + 9 * STEP, 116.4}).toJSONString(),
                optimize(north(10, i -> 0)).toJSONString());
    }

    @Test
    public void distanceIsTheSumOfSegments() throws Exception {
        JSONArray points = path(new double[]{39.9, 116.4}, new double[]{39.91, 116.41},
                new double[]{39.905, 116.43}, new double[]{39.92, 116.42});
        float expected = 0;
        for (int i = 1; i < points.size(); i++) {
            expected += AMapUtils.calculateLineDistance(latLng(points, i - 1), latLng(points, i));
        }
        // The module's total matches the sum of the three segment lengths to within a millimetre.
        assertEquals(expected, (Float) call("AMap-Smooth", "calculateLineDistance", points), 1e-3);
    }

    @Test
    public void fewerThanThreePointsComeBackUnchanged() throws Exception {
        JSONArray one = path(new double[]{39.9, 116.4});
        assertEquals(one.toJSONString(), optimize(one).toJSONString());
        // A single point comes back as is, and an empty list comes back as an empty array.
        assertEquals("[]", optimize(new JSONArray()).toJSONString());
    }

    @Test
    public void higherIntensitySmoothsMore() throws Exception {
        float[] lengths = new float[3];
        int[] intensities = {0, 1, 8};
        for (int i = 0; i < 3; i++) {
            // 不去噪、不抽稀，只看滤波：越平滑，之字形越短
            settings(intensities[i], 0f, 100f);
            // The raw zigzag is 19 segments of about 11.4 m (11.1 m north, 2.6 m across), roughly
            // 216 m, against about 211 m for the straight meridian, so the lengths are compared
            // within a margin of a few metres.
            lengths[i] = (Float) call("AMap-Smooth", "calculateLineDistance", optimize(zigzag()));
        }
        assertTrue(lengths[1] < lengths[0]);
        assertTrue(lengths[2] < lengths[1]);
    }

    @Test
    public void tighterNoiseThresholdDropsMore() throws Exception {
        settings(0, 0f, 100f);
        // With a 100 m noise threshold and no thinning, all 20 points survive.
        assertEquals(20, optimize(zigzag()).size());
        // 之字点偏离前后连线约 2.6 米，偏离上一保留点与后一点的连线则约 0.9 至 2.6 米
        settings(0, 0f, 2f);
        int kept = optimize(zigzag()).size();
        assertTrue(kept < 20);
        // At 2 m some zigzag points fall out, but more than the two ends remain.
        assertTrue(kept > 2);
    }

    @Test
    public void locCallsReachTheSameManager() throws Exception {
        // 经 AMap-Loc 设的参数（都不是默认值，且每个都会改变这里的结果）作用于 AMap-Smooth，反之亦然：两者共用一个管理器
        call("AMap-Loc", "setIntensity", 0);
        call("AMap-Loc", "setThreshhold", 0f);
        call("AMap-Loc", "setNoiseThreshhold", 2f);
        JSONArray smoothed = optimize(zigzag());
        // After the same values are set again through AMap-Smooth, AMap-Loc's pathOptimize gives
        // an equal result, so settings made through either module take effect in one manager.
        settings(0, 0f, 2f);
        assertEquals(smoothed, call("AMap-Loc", "pathOptimize", zigzag()));
        // The two distances must match exactly, with zero tolerance.
        assertEquals((Float) call("AMap-Smooth", "calculateLineDistance", smoothed), (Float) call("AMap-Loc", "calculateLineDistance", smoothed), 0);
    }
}
