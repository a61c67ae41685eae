/*
 * Computes route distances and durations between coordinates through the AMap distance search
 * service for a uni-app plugin, handing results back as fastjson objects. A single process-wide
 * instance is created lazily from a context. Asynchronous requests each get their own search
 * object whose listener stores the request's callback in a shared field and then runs the common
 * result handler. The synchronous total-distance method instead reuses the instance's own search
 * object for one blocking query per consecutive pair of points. Incoming JSON points and queries
 * are converted to AMap types by the shared converter methods.
 */
package com.velrotor.amap.map.distancesearch;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DistanceItem;
import com.amap.api.services.route.DistanceResult;
import com.amap.api.services.route.DistanceSearch;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 高德地图-计算路线距离搜索
 */
public class DistanceSearchManager implements DistanceSearch.OnDistanceSearchListener {

    /**
     * Built once by getInstance with double-checked locking; the context passed to later calls is
     * ignored.
     */
    private static DistanceSearchManager instance;
    private DistanceSearch mDistanceSearch = null;
    private UniJSCallback mDistanceSearchCallback = null; // 正在回调的请求的回调函数
    private Context mContext = null;

    private DistanceSearchManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to a
        // shorter-lived context such as an activity.
        mContext = context.getApplicationContext();
        try {
            // If this throws, mDistanceSearch stays null and calculateRouteTotalDistance then
            // returns zero totals instead of querying.
            mDistanceSearch = new DistanceSearch(context);
            mDistanceSearch.setDistanceSearchListener(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取实例
     */
    public static DistanceSearchManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DistanceSearchManager.class) {
                if (instance == null) {
                    instance = new DistanceSearchManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 异步计算多个起点到终点的路线距离
     */
    public void calculateRouteDistance(JSONObject query, final UniJSCallback uniJSCallback) {
        try {
            // 每个请求一个搜索对象，结果回到各自的回调
            DistanceSearch distanceSearch = new DistanceSearch(mContext);
            distanceSearch.setDistanceSearchListener(new DistanceSearch.OnDistanceSearchListener() {
                @Override
                public void onDistanceSearched(DistanceResult distanceResult, int errorCode) {
                    // The shared field is set immediately before forwarding, so the common handler
                    // reports to the callback of the request that produced this result.
                    mDistanceSearchCallback = uniJSCallback;
                    DistanceSearchManager.this.onDistanceSearched(distanceResult, errorCode);
                }
            });
            distanceSearch.calculateRouteDistanceAsyn(convertToDistanceQuery(query));
        } catch (AMapException e) {
            e.printStackTrace();
            // A failure to create or start the search is still reported through the caller's
            // callback, with a null result and the exception's error code.
            mDistanceSearchCallback = uniJSCallback;
            onDistanceSearched(null, e.getErrorCode());
        }
    }

    /**
     * 计算路线总距离
     *
     * @param points 路线坐标集合（从第一个点开始距离，从0取算，例：0到1，1到2，2到3...）
     * @param type   距离测量类型
     */
    public JSONObject calculateRouteTotalDistance(JSONArray points, int type) {
        float totalRouteDistance = 0; // 路线总距离，单位米
        float totalRouteDuration = 0; // 路线总耗时，单位秒
        // Fewer than two points, or no search object, skips the loop and yields totals of 0.
        if (mDistanceSearch != null && points != null && points.size() >= 2) {
            DistanceResult distanceResult;
            List<LatLonPoint> latLonPointList;
            DistanceItem distanceItem;
            // Each pass measures one leg from point i to point i+1, so 3 points give 2 blocking
            // queries: 0 to 1 and 1 to 2.
            for (int i = 0; i < points.size() - 1; i++) {
                DistanceSearch.DistanceQuery distanceQuery = new DistanceSearch.DistanceQuery();
                latLonPointList = new ArrayList<>();
                latLonPointList.add(convertToLatLonPoint(points.getJSONObject(i)));
                distanceQuery.setOrigins(latLonPointList);
                distanceQuery.setDestination(convertToLatLonPoint(points.getJSONObject(i + 1)));
                distanceQuery.setType(type);
                try {
                    distanceResult = mDistanceSearch.calculateRouteDistance(distanceQuery);
                    if (distanceResult != null) {
                        List<DistanceItem> distanceResultList = distanceResult.getDistanceResults();
                        // A leg that comes back with no items adds nothing to either total, and
                        // the loop moves on to the next leg.
                        if (distanceResultList != null && distanceResultList.size() > 0) {
                            // Each query has a single origin, so only the first item is read.
                            distanceItem = distanceResultList.get(0);
                            totalRouteDistance += distanceItem.getDistance();  // 路线总距离，单位米
                            totalRouteDuration += distanceItem.getDuration();  // 路线总耗时，单位秒
                        }
                    }
                } catch (AMapException e) {
                    e.printStackTrace();
                    JSONObject error = new JSONObject(); // 有一段失败时不返回不完整的总数
                    error.put("errorCode", e.getErrorCode());
                    return error;
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("totalDistance", totalRouteDistance); // 路线总距离，单位米
        jsonObject.put("totalDuration", totalRouteDuration); // 路线总耗时，单位秒
        return jsonObject;
    }

    /**
     * 对象转DistanceQuery对象
     */
    public DistanceSearch.DistanceQuery convertToDistanceQuery(JSONObject distanceQueryJsonObject) {
        // Keys absent from the JSON leave the query's defaults in place; a null object returns a
        // query with all defaults.
        DistanceSearch.DistanceQuery distanceQuery = new DistanceSearch.DistanceQuery();
        if (distanceQueryJsonObject != null) {
            if (distanceQueryJsonObject.containsKey("origins")) {
                distanceQuery.setOrigins(convertToLatLonPoints(distanceQueryJsonObject.getJSONArray("origins")));
            }
            if (distanceQueryJsonObject.containsKey("destination")) {
                distanceQuery.setDestination(convertToLatLonPoint(distanceQueryJsonObject.getJSONObject("destination")));
            }
            if (distanceQueryJsonObject.containsKey("type")) {
                distanceQuery.setType(distanceQueryJsonObject.getIntValue("type"));
            }
        }
        return distanceQuery;
    }

    /**
     * 对象转LatLonPoint对象
     */
    public LatLonPoint convertToLatLonPoint(JSONObject latLonPointJsonObject) {
        // A null object, or a missing coordinate key, gives 0.0 for that value, because fastjson's
        // getDoubleValue returns 0 for absent keys.
        double latitude = 0.0;
        double longitude = 0.0;
        if (latLonPointJsonObject != null) {
            latitude = latLonPointJsonObject.getDoubleValue("latitude");
            longitude = latLonPointJsonObject.getDoubleValue("longitude");
        }
        return new LatLonPoint(latitude, longitude);
    }

    /**
     * 坐标数组对象转LatLonPoint集合
     */
    public List<LatLonPoint> convertToLatLonPoints(JSONArray latLonPointJsonArray) {
        List<LatLonPoint> latLonPointList = new ArrayList<>();
        // A null or empty array yields an empty list, never null.
        if (latLonPointJsonArray != null && latLonPointJsonArray.size() > 0) {
            for (int i = 0; i < latLonPointJsonArray.size(); i++) {
                latLonPointList.add(convertToLatLonPoint(latLonPointJsonArray.getJSONObject(i)));
            }
        }
        return latLonPointList;
    }

    /**
     * 回调接口-计算路线距离返回结果
     */
    @Override
    public void onDistanceSearched(DistanceResult distanceResult, int errorCode) {
        // Nothing is sent if no callback has been stored yet.
        if (mDistanceSearchCallback != null) {
            JSONObject jsonObject = new JSONObject();
            // errorCode is always present; distanceResults is added only on success with a
            // non-null result.
            jsonObject.put("errorCode", errorCode);
            if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                if (distanceResult != null) {
                    List<DistanceItem> distanceItems = distanceResult.getDistanceResults();
                    // JSON.toJSON turns the list of DistanceItem beans into a JSON array built
                    // from their properties.
                    jsonObject.put("distanceResults", JSON.toJSON(distanceItems));
                }
            }
            // invoke delivers a one-shot callback, unlike the keep-alive calls used for offline
            // map events.
            mDistanceSearchCallback.invoke(jsonObject);
        }
    }
}
