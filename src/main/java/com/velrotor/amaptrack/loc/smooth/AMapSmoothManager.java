/*
 * Smooths a track given as a JSON array of {latitude, longitude} objects in three stages: drift
 * points are dropped, a simple Kalman filter runs mIntensity passes over latitude and longitude
 * separately, and Douglas-Peucker simplification removes points within mThreshhold meters of the
 * kept polyline. All three stages keep the first and last points. Both noise removal and
 * simplification measure against distanceToSegment, which projects onto a local flat plane in
 * meters. The thresholds live on one process-wide instance, so a setter call changes every later
 * pathOptimize call. calculateLineDistance measures the raw points without any smoothing.
 */
package com.velrotor.amaptrack.loc.smooth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * @Desc: 轨迹平滑单例类：去噪 -> 卡尔曼滤波（intensity 次）-> 抽稀（threshhold 以内）
 */
public class AMapSmoothManager {
    private static AMapSmoothManager instance;
    // 地球半径（米），用于把经纬度就地投影成米
    private static final double EARTH_RADIUS = 6378137.0;
    // 卡尔曼滤波的过程噪声与测量噪声之比：越小越信任预测，单次平滑越强
    private static final double PROCESS_NOISE_RATIO = 1.0;

    // 平滑次数：卡尔曼滤波跑 3 遍，能压住定位抖动又不明显削弯
    private int mIntensity = 3;
    // 抽稀阈值（米）：离简化后折线不到 2 米的点被去掉，约为民用定位的精度
    private float mThreshhold = 2f;
    // 去噪阈值（米）：偏离前后点连线 20 米以上的点视为漂移点，大于常见的定位误差
    private float mNoiseThreshhold = 20f;

    private AMapSmoothManager() {
    }

    public static AMapSmoothManager getInstance() {
        if (null == instance) {
            synchronized (AMapSmoothManager.class) {
                if (null == instance) {
                    instance = new AMapSmoothManager();
                }
            }
        }
        return instance;
    }

    public void setIntensity(int intensity) {
        mIntensity = intensity;
    }

    public void setThreshhold(float threshhold) {
        mThreshhold = threshhold;
    }

    public void setNoiseThreshhold(float noiseThreshhold) {
        mNoiseThreshhold = noiseThreshhold;
    }

    /**
     * 轨迹优化，点为 {latitude, longitude}，少于三个点原样返回
     */
    public JSONArray pathOptimize(JSONArray pointsArr) {
        // With fewer than three points the input array object itself comes back, not a new array
        // of new objects.
        if (pointsArr.size() < 3) {
            return pointsArr;
        }
        List<LatLng> points = removeNoise(toLatLngs(pointsArr));
        // An intensity of zero or less skips filtering entirely, so only noise removal and
        // simplification apply.
        for (int i = 0; i < mIntensity; i++) {
            points = kalmanFilter(points);
        }
        points = reduce(points);
        // The output holds new objects with only latitude and longitude, so any other keys on the
        // input points are lost.
        JSONArray result = new JSONArray();
        for (LatLng point : points) {
            JSONObject obj = new JSONObject();
            obj.put("latitude", point.latitude);
            obj.put("longitude", point.longitude);
            result.add(obj);
        }
        return result;
    }

    /**
     * 轨迹长度（米），各段直线距离之和
     */
    public float calculateLineDistance(JSONArray pointsArr) {
        // An empty or one-point array gives 0, because the loop has no segment to add.
        List<LatLng> points = toLatLngs(pointsArr);
        float distance = 0;
        for (int i = 1; i < points.size(); i++) {
            distance += AMapUtils.calculateLineDistance(points.get(i - 1), points.get(i));
        }
        return distance;
    }

    private List<LatLng> toLatLngs(JSONArray pointsArr) {
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < pointsArr.size(); i++) {
            JSONObject obj = pointsArr.getJSONObject(i);
            // fastjson's getDoubleValue reads a missing key as 0, so such a point lands at
            // latitude or longitude 0 rather than failing.
            points.add(new LatLng(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude")));
        }
        return points;
    }

    /**
     * 去噪：中间点离前一保留点与后一点连线超过去噪阈值则丢弃，首尾保留
     */
    private List<LatLng> removeNoise(List<LatLng> points) {
        List<LatLng> result = new ArrayList<>();
        result.add(points.get(0));
        for (int i = 1; i < points.size() - 1; i++) {
            // The candidate is judged against the last kept point, not the raw previous one, so
            // after a 30 m spike B is dropped between A and C, C is then tested on the line from A
            // to the next point.
            LatLng prev = result.get(result.size() - 1);
            if (distanceToSegment(points.get(i), prev, points.get(i + 1)) <= mNoiseThreshhold) {
                result.add(points.get(i));
            }
        }
        // The last point is appended unconditionally, even when it is itself a drift point, since
        // there is no following point to test it against.
        result.add(points.get(points.size() - 1));
        return result;
    }

    /**
     * 一遍卡尔曼滤波（位置随机游走模型，经纬度各自独立），终点保持原位以免滞后缩短轨迹
     */
    private List<LatLng> kalmanFilter(List<LatLng> points) {
        List<LatLng> result = new ArrayList<>();
        double lat = points.get(0).latitude;
        double lng = points.get(0).longitude;
        // 误差方差以测量噪声为单位，起点的不确定度等于一次测量
        double p = 1.0;
        result.add(points.get(0));
        for (int i = 1; i < points.size() - 1; i++) {
            // With process and measurement noise equal, the gain starts at 2/3 (p goes 1 to 2, k =
            // 2/3, then p = 2/3), then 0.625, and settles near 0.618, where p solves p² + p − 1 =
            // 0; each output point therefore moves about 62% of the way toward its measurement.
            p += PROCESS_NOISE_RATIO;
            double k = p / (p + 1.0);
            lat += k * (points.get(i).latitude - lat);
            lng += k * (points.get(i).longitude - lng);
            p = (1 - k) * p;
            result.add(new LatLng(lat, lng));
        }
        result.add(points.get(points.size() - 1));
        return result;
    }

    /**
     * 抽稀（Douglas-Peucker）：离首尾连线最远的点超过抽稀阈值则保留并分两段递归
     */
    private List<LatLng> reduce(List<LatLng> points) {
        boolean[] keep = new boolean[points.size()];
        keep[0] = true;
        keep[points.size() - 1] = true;
        reduce(points, 0, points.size() - 1, keep);
        List<LatLng> result = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (keep[i]) {
                result.add(points.get(i));
            }
        }
        return result;
    }

    private void reduce(List<LatLng> points, int start, int end, boolean[] keep) {
        int index = -1;
        // Starting max at the threshold means only a point strictly farther than mThreshhold
        // meters is chosen; if none is, index stays -1 and this span keeps just its ends.
        double max = mThreshhold;
        for (int i = start + 1; i < end; i++) {
            double d = distanceToSegment(points.get(i), points.get(start), points.get(end));
            if (d > max) {
                max = d;
                index = i;
            }
        }
        // A chosen index is always greater than start, so this test only checks that some point
        // was chosen.
        if (index > 0) {
            keep[index] = true;
            reduce(points, start, index, keep);
            reduce(points, index, end, keep);
        }
    }

    /**
     * 点到线段的距离（米）：以 a 为原点就地投影成平面米坐标
     */
    private double distanceToSegment(LatLng p, LatLng a, LatLng b) {
        // One degree of latitude is about 111319 m at this radius; longitude differences are
        // shrunk by the cosine of a's latitude, which holds well over the short spans compared
        // here.
        double scale = Math.toRadians(1) * EARTH_RADIUS;
        double cos = Math.cos(Math.toRadians(a.latitude));
        double bx = (b.longitude - a.longitude) * cos * scale;
        double by = (b.latitude - a.latitude) * scale;
        double px = (p.longitude - a.longitude) * cos * scale;
        double py = (p.latitude - a.latitude) * scale;
        double len2 = bx * bx + by * by;
        // Clamping t to [0, 1] gives the distance to the segment rather than the infinite line,
        // and when a and b coincide t is 0, so the result is the distance to a.
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
        return Math.hypot(px - t * bx, py - t * by);
    }
}
