/*
 * Moves a Marker along a path on the main thread. It precomputes evenly spaced nodes and steps
 * through them every 32 ms with a Handler that reposts this Runnable. setPoint, setPoints and
 * setPathPoints stop any movement, reset the state and build mSportNodes through
 * calculateMovePoints and then calculateMoveNodes. startSmoothMove starts the loop from
 * mCurrentIndex, and stopMove cancels it. On each tick the marker is moved, optionally rotated, an
 * optional trail polyline grows, an optional follow line is redrawn and the step listener is told
 * when a node starts a later segment of the input path. The step length DISTANCE is in degrees,
 * and is either derived from a duration or set from a velocity.
 */
package com.velrotor.amap.map.overlay.marker;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动标记点
 */

public class AMapMoveMarker implements Runnable {
    /**
     * 每一步移动的距离（经纬度）
     */
    private double DISTANCE = 0.00005;
    /**
     * 间隔时间 毫秒
     */
    private final static int TIME_INTERVAL = 32;

    // 标记点
    private Marker mMarker;
    // 轨迹点集合
    private List<GDSportNode> mSportNodes = null;
    // 路线
    private Polyline mPolyline = null;
    /**
     * These are the nodes walked so far, which feed mPolyline. setPoints, setPathPoints and
     * setMoveProgress reset them, but setPoint does not, so single-target moves keep adding to the
     * same trail.
     */
    private List<LatLng> mPolylinePoints = null;
    // 跟随路线
    private Polyline mFollowPolyline = null;
    private LatLng mFollowPoint = null;
    /**
     * The handler is bound to the main looper, so run() always executes on the main thread
     * whatever thread starts the movement.
     */
    private Handler mHandler = null;
    // 当前轨迹点
    private int mCurrentIndex = 0;

    /**
     * 是否允许旋转
     */
    public boolean enableRotate = true;

    /**
     * 步骤监听
     */
    public OnStepListener stepListener = null;

    public AMapMoveMarker(Marker marker) {
        mMarker = marker;
        mSportNodes = new ArrayList<>();
        mPolylinePoints = new ArrayList<>();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置路线
     *
     * @param polyline
     */
    public void setPolyline(Polyline polyline) {
        mPolyline = polyline;
    }

    /**
     * 设置跟随路线
     *
     * @param polyline
     */
    public void setFollowPolyline(Polyline polyline) {
        mFollowPolyline = polyline;
    }

    /**
     * 设置跟踪点
     *
     * @param point
     */
    public void setFollowPoint(LatLng point) {
        // The follow line is redrawn at once from the marker's current position, but only if
        // setFollowPolyline was called first. Otherwise the line is drawn only by later run()
        // ticks.
        mFollowPoint = point;
        // 刷新跟随线路
        if (mFollowPolyline != null && mFollowPoint != null && mMarker != null) {
            List<LatLng> points = new ArrayList<>();
            points.add(mFollowPoint);
            points.add(mMarker.getPosition());
            mFollowPolyline.setPoints(points);
        }
    }

    /**
     * 设置移动位置
     *
     * @param point
     * @param duration 持续时间 秒
     */
    public void setPoint(LatLng point, int duration) {
        // The path goes from the marker's current position to the target. If either the marker or
        // the point is null, the list stays short and nothing changes.
        List<LatLng> points = new ArrayList<>();
        if (mMarker != null && point != null) {
            points.add(mMarker.getPosition());
            points.add(point);
        }
        if (points.size() >= 2) {
            stopMove();
            mSportNodes.clear();
            mCurrentIndex = 0;
            // This only builds the nodes. The marker does not move until startSmoothMove is
            // called.
            calculateMovePoints(points, duration);
        }
    }

    /**
     * 设置轨迹
     *
     * @param points
     * @param duration 持续时间 秒
     */
    public void setPoints(List<LatLng> points, int duration) {
        stopMove();
        mSportNodes.clear();
        mPolylinePoints.clear();
        mCurrentIndex = 0;
        if (points != null && points.size() >= 2) {
            calculateMovePoints(points, duration);
        }
    }

    /**
     * 设置路径
     *
     * @param points
     * @param velocity 每一步移动的距离，单位为百万分之一度
     */
    public void setPathPoints(List<LatLng> points, int velocity) {
        stopMove();
        mSportNodes.clear();
        mPolylinePoints.clear();
        mCurrentIndex = 0;
        if (points != null && points.size() >= 2) {
            if (velocity > 0) {
                // For example, a velocity of 50 gives 50 / 1000000 = 0.00005 degrees per tick,
                // which equals the default. The value stays in the field for later calls that pass
                // no duration.
                DISTANCE = velocity / 1000000f;
            }
            // Passing -1 keeps DISTANCE as it is instead of deriving it from a duration.
            calculateMovePoints(points, -1);
        }
    }

    /**
     * 开始平滑移动
     */
    public void startSmoothMove() {
        // Removing any pending callback first means that repeated starts cannot stack two loops,
        // which would double the speed. Movement resumes from mCurrentIndex, not from the first
        // node.
        stopMove();
        mHandler.post(this);
    }

    /**
     * 停止移动
     */
    public void stopMove() {
        mHandler.removeCallbacks(this);
    }

    /**
     * 设置移动进度 0-100
     */
    public void setMoveProgress(int progress) {
        if (mSportNodes.size() > 1) {
            // progress is clamped to 0 to 100 and scaled over the last index. For example, with
            // 101 nodes and progress 50, the index is 0.5 × 100 = 50. The marker itself moves only
            // on the next run() tick.
            mCurrentIndex = (int) (Math.max(Math.min(progress, 100), 0) / 100f * (mSportNodes.size() - 1));
        } else {
            mCurrentIndex = 0;
        }
        mPolylinePoints.clear();
        // The trail is rebuilt from the nodes before the new index, so the next tick continues it
        // without a gap.
        for (int i = 0; i < mCurrentIndex; i++) {
            GDSportNode node = mSportNodes.get(i);
            mPolylinePoints.add(node.latLng);
        }
    }

    @Override
    public void run() {
        // When the index passes the last node, the loop ends, and a later startSmoothMove does
        // nothing until a new path or progress resets the index.
        if (mCurrentIndex < mSportNodes.size()) {
            GDSportNode node = mSportNodes.get(mCurrentIndex);
            // 标记点移动
            mMarker.setPosition(node.latLng);
            if (enableRotate) {
                mMarker.setRotateAngle(node.rotate);
            }
            // 刷新路线
            if (mPolyline != null) {
                mPolylinePoints.add(node.latLng);
                // A polyline needs two points, so the first tick after a reset only records its
                // point.
                if (mPolylinePoints.size() >= 2) {
                    mPolyline.setPoints(mPolylinePoints);
                }
            }
            // 刷新跟随线路
            if (mFollowPolyline != null && mFollowPoint != null) {
                List<LatLng> points = new ArrayList<>();
                points.add(mFollowPoint);
                points.add(node.latLng);
                mFollowPolyline.setPoints(points);
            }
            // 步骤监听
            if (node.index > 0 && stepListener != null) {
                // Only nodes with index > 0 reach the listener. Interpolated nodes keep -1 and the
                // first input point has 0, so calls happen at the start of each later segment and
                // at the final point.
                stepListener.onMoveMarkerStep(mMarker, node.index);
            }
            // 下一步
            mCurrentIndex++;
            // Reposting itself keeps the loop going one node per 32 ms until the nodes run out or
            // stopMove is called.
            mHandler.postDelayed(this, TIME_INTERVAL);
        } else {
            mHandler.removeCallbacks(this);
        }
    }

    /**
     * 计算距离
     *
     * @param latLng1
     * @param latLng2
     * @return
     */
    private double calculateDistance(LatLng latLng1, LatLng latLng2) {
        // This is a flat Euclidean distance in degrees, with no scaling for latitude. It returns 0
        // when either point is null.
        double distance = 0;
        if (latLng1 != null && latLng2 != null) {
            double b = latLng2.latitude - latLng1.latitude;
            double l = latLng2.longitude - latLng1.longitude;
            distance = Math.sqrt(b * b + l * l);
        }
        return distance;
    }

    /**
     * 计算移动节点
     *
     * @param points
     * @param duration 持续时间 秒
     */
    private void calculateMovePoints(List<LatLng> points, int duration) {
        List<GDSportNode> sportNodes = new ArrayList<>();
        double totalDistance = 0;
        // One node is made per segment start, holding that segment's heading and length. The last
        // input point is added with the final heading and a distance of 0.
        for (int i = 0; i < points.size() - 1; i++) {
            LatLng tempPoint = points.get(i);
            LatLng nextPoint = points.get(i + 1);
            float rotate = (float) getAngle(tempPoint, nextPoint);
            float subDistance = (float) calculateDistance(tempPoint, nextPoint);
            totalDistance += subDistance;
            sportNodes.add(new GDSportNode(tempPoint, rotate, subDistance));
            if (i == points.size() - 2) {
                sportNodes.add(new GDSportNode(nextPoint, rotate));
            }
        }
        // 合法数据
        if (totalDistance > 0 && sportNodes.size() > 0) {
            if (duration > 0) {
                // This turns the duration in seconds into a number of ticks using integer math.
                // For example, a duration of 2 gives (2000 − 1) / 32 + 1 = 62 + 1 = 63 ticks, and
                // so DISTANCE is the total distance divided by 63.
                DISTANCE = totalDistance / ((duration * 1000 - 1) / TIME_INTERVAL + 1);
            }
            calculateMoveNodes(sportNodes);
        }
    }

    /**
     * 计算移动节点
     *
     * @param tempNodes
     */
    private void calculateMoveNodes(List<GDSportNode> tempNodes) {
        for (int i = 0; i < tempNodes.size() - 1; i++) {
            GDSportNode tempNode = tempNodes.get(i);
            int nextIndex = i + 1;
            GDSportNode nextNode = tempNodes.get(nextIndex);
            // For example, a segment of 0.0001 with DISTANCE 0.00005 gives 2 steps, at the start
            // and at the halfway point. A zero-length segment gives 0 steps, so it adds no nodes
            // and its index never reaches the listener.
            int count = (int) Math.ceil(tempNode.distance / DISTANCE);
            double subLat = (nextNode.latLng.latitude - tempNode.latLng.latitude) / count;
            double subLng = (nextNode.latLng.longitude - tempNode.latLng.longitude) / count;
            for (int j = 0; j < count; j++) {
                LatLng latLng = new LatLng(tempNode.latLng.latitude + subLat * j, tempNode.latLng.longitude + subLng * j);
                GDSportNode node = new GDSportNode(latLng, tempNode.rotate);
                if (j == 0) {
                    // Only the first interpolated node of segment i carries index i, and all the
                    // others stay at -1.
                    node.index = i;
                }
                mSportNodes.add(node);
            }
            if (nextIndex == tempNodes.size() - 1) {
                // The final input point is added once, after the last segment, with index equal to
                // the number of segments.
                nextNode.index = nextIndex;
                mSportNodes.add(nextNode);
            }
        }
    }

    /**
     * 获取角度
     *
     * @param latLngFrom
     * @param latLngTo
     * @return
     */
    private double getAngle(LatLng latLngFrom, LatLng latLngTo) {
        // The angle is in degrees, with 0 when moving north, 180 south, -90 east and 90 west. For
        // example, (0,0) to (1,1) gives slope 1, no offset, and 45 − 90 = −45. (0,0) to (−1,−1)
        // gives slope 1 with a 180 offset, so 45 + 180 − 90 = 135.
        double slope = getSlope(latLngFrom, latLngTo);
        if (slope == Double.MAX_VALUE) {
            if (latLngTo.latitude > latLngFrom.latitude) {
                return 0;
            } else {
                return 180;
            }
        }
        if (slope == 0) {
            if (latLngTo.longitude > latLngFrom.longitude) {
                return -90;
            } else {
                return 90;
            }
        }
        float deltAngle = 0;
        if ((latLngTo.latitude - latLngFrom.latitude) * slope < 0) {
            deltAngle = 180;
        }
        double radio = Math.atan(slope);
        return 180 * (radio / Math.PI) + deltAngle - 90;
    }

    /**
     * 获取斜率
     *
     * @param latLngFrom
     * @param latLngTo
     * @return
     */
    private double getSlope(LatLng latLngFrom, LatLng latLngTo) {
        // Equal longitudes return the sentinel instead of dividing by zero, and getAngle checks
        // for it. Two identical points also land here and give 180.
        if (latLngTo.longitude == latLngFrom.longitude) {
            return Double.MAX_VALUE;
        }
        return (latLngTo.latitude - latLngFrom.latitude) / (latLngTo.longitude - latLngFrom.longitude);
    }

    /**
     * A node holds a position and a heading in degrees, plus a segment length that only path-start
     * nodes fill in. index stays at -1 except on nodes that begin an input segment or end the
     * path.
     */
    static class GDSportNode {

        public LatLng latLng;
        public float rotate;
        public float distance;

        // 步骤监听
        public int index = -1;

        public GDSportNode() {

        }

        public GDSportNode(LatLng latLng, float rotate) {
            this.latLng = latLng;
            this.rotate = rotate;
        }

        public GDSportNode(LatLng latLng, float rotate, float distance) {
            this.latLng = latLng;
            this.rotate = rotate;
            this.distance = distance;
        }
    }

    /**
     * 步骤监听
     */
    public interface OnStepListener {
        /**
         * marker移动的步骤回调
         *
         * @param marker
         * @param index
         */
        void onMoveMarkerStep(Marker marker, int index);
    }
}
