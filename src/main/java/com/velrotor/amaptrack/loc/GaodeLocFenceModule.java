/*
 * Exposes the shared GaodeLocFenceManager and AMap coordinate helpers as uni-app JavaScript
 * methods. Lifecycle, listener, generic add and remove calls forward to the manager. The typed add
 * methods, pause and resume, enable and disable, and getAllGeoFence fetch its GeoFenceClient
 * directly and quietly do nothing when initFence has not run. The coordinate helpers at the end
 * need no client and work before initialisation.
 */
package com.velrotor.amaptrack.loc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class GaodeLocFenceModule extends UniModule {

    @UniJSMethod
    public void initFence(JSONObject obj) {
        // Passes this module's SDK instance, but the manager keeps only the one from the first
        // successful call, so global events go to that instance.
        GaodeLocFenceManager.getInstance().initFence(mUniSDKInstance, obj);
    }

    @UniJSMethod
    public void unInitFence() {
        // Removes all fences and drops the client; later add, pause or query calls become no-ops
        // until initFence runs again.
        GaodeLocFenceManager.getInstance().unInitFence(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void setGeoFenceListener(UniJSCallback callback) {
        GaodeLocFenceManager.getInstance().setGeoFenceListener(callback);
    }

    /**
     * 设置地理围栏触发行为：进入、离开、在围栏内停留预定时间可通过参数指定
     *
     * @param activateAction
     */
    @UniJSMethod
    public void setActivateAction(int activateAction) {
        // The value replaces the whole trigger set and is built by OR-ing GeoFenceClient flags,
        // for example GEOFENCE_IN | GEOFENCE_OUT. It is ignored before initialisation.
        GaodeLocFenceManager.getInstance().setActivateAction(activateAction);
    }

    /**
     * 向地理围栏管理器增加自定义的地理围栏
     *
     * @param obj
     */
    @UniJSMethod
    public void addGeoFence(JSONObject obj) {
        GaodeLocFenceManager.getInstance().addGeoFence(obj);
    }

    /**
     * 向地理围栏管理器增加地点关键字围栏
     *
     * @param keyword 关键字
     * @param poiType 关键字类型
     * @param city 限定城市
     * @param size 查询结果条数上限
     * @param customId 自定义标识
     */
    @UniJSMethod
    public void addKeywordFence(
            String keyword,
            String poiType,
            String city,
            int size,
            String customId
    ) {
        // Takes the search parameters directly instead of through the key-based dispatch in the
        // manager's addGeoFence; with no client the call is dropped.
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        if (geoFenceClient != null) {
            geoFenceClient.addGeoFence(keyword, poiType, city, size, customId);
        }
    }

    /**
     * 向地理围栏管理器增加以point为中心、aroundRadius为半径的周边POI围栏
     *
     * @param keyword POI地点关键字
     * @param poiType POI地点类型
     * @param point 中心点
     * @param aroundRadius 半径
     * @param size 查询结果条数上限
     * @param customId 自定义标识
     */
    @UniJSMethod
    public void addAroundFence(
            String keyword,
            String poiType,
            JSONObject point,
            float aroundRadius,
            int size,
            String customId
    ) {
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        // A null point is rejected here, whereas the manager's JSON route would still pass a
        // DPoint with no coordinates set.
        if (geoFenceClient != null && point != null) {
            DPoint centerPoint = GaodeLocFenceManager.convertToDPoint(point);
            geoFenceClient.addGeoFence(
                    keyword, poiType, centerPoint, aroundRadius, size, customId
            );
        }
    }

    /**
     * 向地理围栏管理器增加行政区划围栏
     *
     * @param keyword 关键字
     * @param customId 自定义标识
     */
    @UniJSMethod
    public void addDistrictFence(String keyword, String customId) {
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        if (geoFenceClient != null) {
            geoFenceClient.addGeoFence(keyword, customId);
        }
    }

    /**
     * 向地理围栏管理器增加一个中心点为point，半径为radius的圆形地理围栏.
     *
     * @param point 中心点
     * @param radius 半径
     * @param customId 自定义标识
     */
    @UniJSMethod
    public void addCircleFence(JSONObject point, float radius, String customId) {
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        if (geoFenceClient != null && point != null) {
            DPoint centerPoint = GaodeLocFenceManager.convertToDPoint(point);
            geoFenceClient.addGeoFence(centerPoint, radius, customId);
        }
    }

    /**
     * 向地理围栏管理器增加一个多边形围栏。
     *
     * @param points 描述多边形围栏的顶点坐标列表。
     * @param customId 自定义标识
     */
    @UniJSMethod
    public void addPolygonFence(JSONArray points, String customId) {
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        // Only a null array is rejected; an empty array still reaches the client as an empty
        // vertex list.
        if (geoFenceClient != null && points != null) {
            List<DPoint> dPointList = GaodeLocFenceManager.convertToDPoints(points);
            geoFenceClient.addGeoFence(dPointList, customId);
        }
    }

    /**
     * 传空时，移除所有已添加的围栏
     * 传customId时，移除指定自定义标识的地理围栏
     * 传fenceId时，移除指定id的地理围栏
     *
     * @param obj
     */
    @UniJSMethod
    public void removeGeoFence(JSONObject obj) {
        GaodeLocFenceManager.getInstance().removeGeoFence(obj);
    }

    /**
     * 获取所有地理围栏
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getAllGeoFence() {
        // Returns null rather than an empty array when there is no client, so JS can tell "not
        // initialised" from "no fences".
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        if (geoFenceClient != null) {
            List<GeoFence> geoFenceList = geoFenceClient.getAllGeoFence();
            return GaodeLocFenceManager.convertGeoFences(geoFenceList);
        }
        return null;
    }

    /**
     * 暂停地理围栏
     */
    @UniJSMethod
    public void pauseGeoFence() {
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        if (geoFenceClient != null) {
            geoFenceClient.pauseGeoFence();
        }
    }

    /**
     * 恢复地理围栏
     */
    @UniJSMethod
    public void resumeGeoFence() {
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        if (geoFenceClient != null) {
            geoFenceClient.resumeGeoFence();
        }
    }

    /**
     * 获取是否暂停地理围栏
     */
    @UniJSMethod(uiThread = false)
    public boolean isPause() {
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        if (geoFenceClient != null) {
            return geoFenceClient.isPause();
        }
        // With no client the fences are reported as paused, so JS sees true before initFence.
        return true;
    }

    /**
     * 设置是否启用地理围栏，为true时，表示启用；为false时，表示禁用
     */
    @UniJSMethod
    public void setGeoFenceAble(String customId, boolean fenceable) {
        GeoFenceClient geoFenceClient = GaodeLocFenceManager.getInstance().getGeoFenceClient();
        if (geoFenceClient != null) {
            // Every fence carrying the given customId is switched, so all fences sharing one id
            // are enabled or disabled together.
            for (GeoFence fence : geoFenceClient.getAllGeoFence()) {
                if (customId.equals(fence.getCustomId())) {
                    geoFenceClient.setGeoFenceAble(fence.getFenceId(), fenceable);
                }
            }
        }
    }

    /**
     * 把用户传入的坐标转换为高德坐标
     *
     * @param coordType 默认GPS坐标
     * @param lat 纬度
     * @param lon 经度
     * @return 转换后的坐标，失败时为null
     */
    @UniJSMethod(uiThread = false)
    public JSONObject convert(int coordType, double lat, double lon) {
        // Any exception during conversion is printed and null is returned. For example, coordType
        // 0 is treated as Baidu input and the result is fastjson's object form of the returned
        // DPoint.
        CoordinateConverter converter = new CoordinateConverter(mUniSDKInstance.getContext());
        JSONObject obj = null;
        try {
            CoordinateConverter.CoordType type = convertToCoordType(coordType);
            converter.from(type);
            // 待转换坐标
            converter.coord(new DPoint(lat, lon));
            obj = (JSONObject) JSON.toJSON(converter.convert());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * 计算两点间的直线距离
     * @param start 第一个点
     * @param end 第二个点
     * @return 两点间的距离
     */
    @UniJSMethod(uiThread = false)
    public float calculateLineDistance(JSONObject start, JSONObject end) {
        // A null start or end becomes a DPoint with no coordinates set via convertToDPoint, so the
        // call returns a distance rather than failing.
        return CoordinateConverter.calculateLineDistance(
                GaodeLocFenceManager.convertToDPoint(start),
                GaodeLocFenceManager.convertToDPoint(end)
        );
    }

    /**
     * 判断坐标点是否在高德地图数据覆盖范围内
     *
     * @param lat 纬度(大于0，北纬；小于0，南纬)
     * @param lon 经度(大于0，东经；小于0，西经)
     * @return true 表示在高德地图覆盖范围内，false 反之
     */
    @UniJSMethod(uiThread = false)
    public boolean isAMapDataAvailable(double lat, double lon) {
        return CoordinateConverter.isAMapDataAvailable(lat, lon);
    }

    /**
     * Codes 0 to 5 select the listed source systems; any other value, such as -1 or 6, falls back
     * to GPS, which matches the documented default.
     */
    private CoordinateConverter.CoordType convertToCoordType(int coordType) {
        if (coordType == 0) {
            return CoordinateConverter.CoordType.BAIDU;
        } else if (coordType == 1) {
            return CoordinateConverter.CoordType.MAPBAR;
        } else if (coordType == 2) {
            return CoordinateConverter.CoordType.MAPABC;
        } else if (coordType == 3) {
            return CoordinateConverter.CoordType.SOSOMAP;
        } else if (coordType == 4) {
            return CoordinateConverter.CoordType.ALIYUN;
        } else if (coordType == 5) {
            return CoordinateConverter.CoordType.GOOGLE;
        }
        return CoordinateConverter.CoordType.GPS;
    }
}
