/*
 * Collects route plan details from the shared AMap navigation instance and returns them once, as a
 * JSON array, to a JS callback. getNaviPaths looks up each requested route id and gives every path
 * it finds a JSON object backed by a synchronized map. It then hands the found paths to a
 * background thread. That thread fills the basic fields for each path itself and submits one pool
 * task per optional field asked for in dataFields. When the pool has finished, it posts a message
 * so that onNaviPathsCallback runs on the main looper. A non-null mNaviPathsCallback marks a
 * request in flight, and calls that arrive meanwhile are dropped.
 */
package com.velrotor.amap.navi.path;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviLink;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviStep;
import com.velrotor.amap.navi.GaodeNaviManager;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A single shared instance, because request state lives in its fields.
 */
public class GaodeNaviPathManager {
    private static GaodeNaviPathManager instance;
    /**
     * Kept so the result array follows the caller's id order rather than map order.
     */
    private int[] mRouteIds = null; // 规划路线id
    /**
     * Keyed by the route id as a string, and written by several pool threads at once.
     */
    private JSONObject mNaviPaths = new JSONObject(); // 导航路径方案
    /**
     * Non-null only while a request is running. It is cleared after the single invoke.
     */
    private UniJSCallback mNaviPathsCallback = null; // 导航路径方案回调
    /**
     * Built for each request on the worker thread, then shut down and set to null when that
     * request ends.
     */
    private ExecutorService mExecutorService = null; // 线程池
    /**
     * Bound to the main looper, so the final invoke runs on the main thread. The message content
     * is ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            onNaviPathsCallback();
            return false;
        }
    });

    private GaodeNaviPathManager() {
        // do nothing
    }

    public static GaodeNaviPathManager getInstance() {
        if (instance == null) {
            synchronized (GaodeNaviPathManager.class) {
                if (instance == null) {
                    instance = new GaodeNaviPathManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取导航路径方案
     *
     * @param context           Context
     * @param routeIds          路径id数组
     * @param dataFields        需要额外获取的数据字段。不传的话只返回基本字段。
     *                          {
     *                          "number": int, // 线程池大小
     *                          "customDataConfig": boolean, // 是否自定义steps返回数据
     *                          "allCameras": boolean, // 电子眼
     *                          "coordList": boolean, // 坐标点
     *                          "forbiddenInfos": boolean, // 禁行信息
     *                          "lightList": boolean, // 红绿灯
     *                          "limitInfos": boolean, // 限行信息
     *                          "naviGuideList": boolean, // 导航导览数据列表
     *                          "steps": boolean, // 每一step的导航信息
     *                          "trafficIncidentInfo": boolean, // 交通事件信息
     *                          "trafficStatuses": boolean // 路况信息
     *                          }
     * @param naviPathsCallback 导航路径方案回调
     */
    public void getNaviPaths(Context context, int[] routeIds, JSONObject dataFields, UniJSCallback naviPathsCallback) {
        // A second request is dropped, not queued, and its callback is never invoked.
        if (mNaviPathsCallback != null) {
            // 方法未调用完，不能进行下一次方法调用
            return;
        }
        mNaviPathsCallback = naviPathsCallback;
        // Clears the previous request's results so that no stale ids appear.
        mNaviPaths.clear();
        mRouteIds = routeIds;
        // A null or empty id array gets an immediate callback with an empty array.
        if (routeIds == null || routeIds.length <= 0) {
            onNaviPathsCallback();
            return;
        }

        AMapNaviPath naviPath;
        Map<Integer, AMapNaviPath> paths = new HashMap<>();
        for (int routeId : routeIds) {
            naviPath = getNaviPath(context, routeId);
            if (naviPath != null) {
                // 导航路径方案，会被线程池中多个线程同时写入
                mNaviPaths.put(String.valueOf(routeId), new JSONObject(Collections.synchronizedMap(new HashMap<String, Object>())));
                paths.put(routeId, naviPath);
            }
        }
        // If none of the ids matched a path, the callback fires at once with one null per
        // requested id.
        if (paths.size() > 0) {
            getNaviPathsInThread(paths, dataFields);
        } else {
            onNaviPathsCallback();
        }
    }

    private void getNaviPathsInThread(Map<Integer, AMapNaviPath> paths, JSONObject dataFields) {
        // A separate thread does the submitting and waiting, so the caller's thread is never
        // blocked by awaitTermination.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mExecutorService == null) {
                    // Sets the pool size. A positive "number" is used as given, and zero or a
                    // negative value becomes 2, so {"number":0} gives 2 threads. When "number" is
                    // missing or dataFields is null, the processor count is used.
                    int core = 0;
                    if (dataFields != null && dataFields.containsKey("number")) {
                        core = dataFields.getIntValue("number");
                        if (core <= 0) {
                            core = 2;
                        }
                    } else {
                        core = Runtime.getRuntime().availableProcessors();
                    }
                    mExecutorService = Executors.newFixedThreadPool(core);
                }
                for (Integer routeId : paths.keySet()) {
                    AMapNaviPath path = paths.get(routeId);
                    // Basic fields are filled on this worker thread, while optional fields are
                    // queued to the pool.
                    getNaviPathInThread(routeId, path, dataFields);
                }
                if (mExecutorService != null) {
                    try {
                        // shutdown lets queued tasks finish, and the near-unbounded wait blocks
                        // until all of them are done.
                        mExecutorService.shutdown();
                        mExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Set to null so the next request builds a fresh pool sized from its own
                    // dataFields.
                    mExecutorService = null;
                }
                // Posted only after every task has ended, so the callback sees fully filled path
                // objects.
                mHandler.sendEmptyMessage(1);
            }
        }).start();
    }

    private void getNaviPathInThread(int routeId, AMapNaviPath path, JSONObject dataFields) {
        // customDataConfig affects only how steps are built.
        boolean isCustomDataConfig = dataFields != null && dataFields.getBooleanValue("customDataConfig");
        // This object is the one created in getNaviPaths for this id, and it is shared by every
        // task queued below.
        final JSONObject pathObj = mNaviPaths.getJSONObject(String.valueOf(routeId));
        // routeId
        pathObj.put("routeId", routeId);
        // getAllLength()
        pathObj.put("allLength", path.getAllLength());
        // getAllTime()
        pathObj.put("allTime", path.getAllTime());
        // getBoundsForPath()
        pathObj.put("boundsForPath", JSON.toJSON(path.getBoundsForPath()));
        // getCenterForPath()
        pathObj.put("centerForPath", JSON.toJSON(path.getCenterForPath()));
        // getCityAdcodeList()
        pathObj.put("cityAdcodeList", path.getCityAdcodeList());
        // getEndPoint()
        pathObj.put("endPoint", JSON.toJSON(path.getEndPoint()));
        // getLabels()
        pathObj.put("labels", path.getLabels());
        // getMainRoadInfo()
        pathObj.put("mainRoadInfo", path.getMainRoadInfo());
        // getPathid()
        pathObj.put("pathid", path.getPathid());
        // getRestrictionInfo()
        pathObj.put("restrictionInfo", JSON.toJSON(path.getRestrictionInfo()));
        // getRouteType()
        pathObj.put("routeType", path.getRouteType());
        // getStartPoint()
        pathObj.put("startPoint", JSON.toJSON(path.getStartPoint()));
        // getStepsCount()
        pathObj.put("stepsCount", path.getStepsCount());
        // getTollCost()
        pathObj.put("tollCost", path.getTollCost());
        // getTrafficLightCount()
        pathObj.put("trafficLightCount", path.getTrafficLightCount());
        // getWayPointIndex()
        pathObj.put("wayPointIndex", path.getWayPointIndex());
        // getWayPoint()
        pathObj.put("wayPoint", JSON.toJSON(path.getWayPoint()));

        // Without dataFields, only the basic fields above are returned.
        if (dataFields == null) {
            return;
        }

        if (dataFields.getBooleanValue("allCameras")) {
            // One task per optional field. Tasks for the same path write different keys, so they
            // can run in parallel.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // getAllCameras()
                    pathObj.put("allCameras", JSON.toJSON(path.getAllCameras()));
                }
            });
        }

        if (dataFields.getBooleanValue("coordList")) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // getCoordList()
                    pathObj.put("coordList", JSON.toJSON(path.getCoordList()));
                }
            });
        }

        if (dataFields.getBooleanValue("forbiddenInfos")) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // getForbiddenInfos()
                    pathObj.put("forbiddenInfos", JSON.toJSON(path.getForbiddenInfos()));
                }
            });
        }

        if (dataFields.getBooleanValue("lightList")) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // getLightList()
                    pathObj.put("lightList", JSON.toJSON(path.getLightList()));
                }
            });
        }

        if (dataFields.getBooleanValue("limitInfos")) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // getLimitInfos()
                    pathObj.put("limitInfos", JSON.toJSON(path.getLimitInfos()));
                }
            });
        }

        if (dataFields.getBooleanValue("naviGuideList")) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // getNaviGuideList()
                    pathObj.put("naviGuideList", JSON.toJSON(path.getNaviGuideList()));
                }
            });
        }

        if (dataFields.getBooleanValue("steps")) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // getSteps()
                    if (isCustomDataConfig) {
                        JSONArray stepArray = new JSONArray();
                        JSONObject linkObj, stepObj;
                        JSONArray linkArray;
                        List<AMapNaviStep> steps = path.getSteps();
                        // A null step list gives an empty array, and a step with null links gets
                        // no "links" key.
                        if (steps != null) {
                            for (AMapNaviStep step : steps) {
                                stepObj = new JSONObject();
                                stepObj.put("time", step.getTime());
                                stepObj.put("length", step.getLength());
                                stepObj.put("trafficLightCount", step.getTrafficLightCount());
                                List<AMapNaviLink> links = step.getLinks();
                                if (links != null) {
                                    linkArray = new JSONArray();
                                    for (AMapNaviLink link : links) {
                                        linkObj = new JSONObject();
                                        linkObj.put("linkType", link.getLinkType());
                                        linkObj.put("length", link.getLength());
                                        linkObj.put("roadClass", link.getRoadClass());
                                        linkObj.put("time", link.getTime());
                                        linkObj.put("trafficStatus", link.getTrafficStatus());
                                        linkObj.put("roadType", link.getRoadType());
                                        linkObj.put("coords", JSON.toJSON(link.getCoords()));

                                        linkArray.add(linkObj);
                                    }
                                    stepObj.put("links", linkArray);
                                }
                                stepArray.add(stepObj);
                            }
                        }
                        pathObj.put("steps", stepArray);
                    } else {
                        pathObj.put("steps", JSON.toJSON(path.getSteps()));
                    }
                }
            });
        }

        if (dataFields.getBooleanValue("trafficIncidentInfo")) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // getTrafficIncidentInfo()
                    pathObj.put("trafficIncidentInfo", JSON.toJSON(path.getTrafficIncidentInfo()));
                }
            });
        }

        if (dataFields.getBooleanValue("trafficStatuses")) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // getTrafficStatuses()
                    pathObj.put("trafficStatuses", JSON.toJSON(path.getTrafficStatuses()));
                }
            });
        }
    }

    private AMapNaviPath getNaviPath(Context context, int routeId) {
        AMapNaviPath path = null;
        // Paths come from the shared navigation manager's instance. If it returns null, the lookup
        // gives null.
        AMapNavi aMapNavi = GaodeNaviManager.getInstance().getAMapNavi(context);
        if (aMapNavi != null) {
            Map<Integer, AMapNaviPath> naviPaths = aMapNavi.getNaviPaths();
            // Null when routeId is not among the currently planned paths. Such ids are skipped by
            // the caller.
            path = naviPaths.get(routeId);
        }
        return path;
    }

    private void onNaviPathsCallback() {
        if (mNaviPathsCallback != null) {
            JSONArray arrays = new JSONArray();
            if (mRouteIds != null) {
                for (int id : mRouteIds) {
                    // Ids with no path give null entries. A request for [12, 13] where only 12
                    // exists returns [{...}, null].
                    arrays.add(mNaviPaths.getJSONObject(String.valueOf(id)));
                }
            }
            // A one-shot invoke. Clearing the field afterwards is what allows the next
            // getNaviPaths call to run.
            mNaviPathsCallback.invoke(arrays);
            mNaviPathsCallback = null;
        }
    }
}
