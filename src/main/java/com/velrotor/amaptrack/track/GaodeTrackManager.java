/*
 * Holds the single shared Gaode track client and relays its query responses and lifecycle events
 * to one uni-app JavaScript callback. initTrack builds and configures the client for a service id.
 * setOnTrackListener stores the JS callback and registers this object as the client's track
 * listener. The module passes this same object as the listener on each request, so results return
 * through the onXxx methods. Each method wraps its result as a type/data object in
 * onKeepAliveCallback, and the custom attributes kept here are handed back when the SDK asks for
 * them.
 */
package com.velrotor.amaptrack.track;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.track.AMapTrackClient;
import com.amap.api.track.OnCustomAttributeListener;
import com.amap.api.track.OnTrackLifecycleListener;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.AddTrackResponse;
import com.amap.api.track.query.model.DistanceResponse;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.ParamErrorResponse;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackResponse;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class GaodeTrackManager implements OnTrackListener, OnTrackLifecycleListener, OnCustomAttributeListener {

    /**
     * Created lazily by getInstance under a class lock. The module and the SDK share this one
     * object, so they also share one client and one JS callback.
     */
    private static GaodeTrackManager instance;
        //高德轨迹实例
    private AMapTrackClient mMapTrackClient = null;
    /**
     * Receives every forwarded event. While it is null, onKeepAliveCallback drops events without
     * sending them anywhere.
     */
    private UniJSCallback mTrackCallback = null;
    /**
     * Returned as-is to the SDK whenever it asks for track attributes. setCustomAttribute replaces
     * it wholesale.
     */
    private Map<String,String> mCustomAttribute = new HashMap<>();

    /**
     * Service id the current client was built for. -1 means none, and unInitTrack restores that
     * value.
     */
    private  long mSid = -1;

    private GaodeTrackManager() {
    }

    public static GaodeTrackManager getInstance() {
        if (instance == null) {
            synchronized (GaodeTrackManager.class) {
                if (instance == null) {
                    instance = new GaodeTrackManager();
                }
            }
        }
        return instance;
    }

    /**
     * A fresh client is built only when sid differs from the stored one, so a repeat call with the
     * same sid keeps the existing client and its settings. A sid of -1 equals the reset value and
     * builds nothing.
     */
    public void initTrack(long sid,Context ctx, JSONObject data){
        if(mSid != sid){
            try {
                mMapTrackClient = new AMapTrackClient(ctx);
                mMapTrackClient.setOnCustomAttributeListener(this);
                if(data != null){
                    // Both keys must be present: a data object holding only gatherInterval leaves
                    // the interval untouched.
                    if(data.containsKey("gatherInterval") && data.containsKey("packInterval")){
                        mMapTrackClient.setInterval(data.getIntValue("gatherInterval"), data.getIntValue("packInterval"));
                    }
                    if(data.containsKey("cacheSize")){
                        mMapTrackClient.setCacheSize(data.getIntValue("cacheSize"));
                    }
                    if(data.containsKey("locationMode")){
                        mMapTrackClient.setLocationMode(data.getIntValue("locationMode"));
                    }
                    if(data.containsKey("protocolType")){
                        mMapTrackClient.setProtocolType(data.getIntValue("protocolType"));
                    }
                }
                mSid = sid; // 配置完成后才记下sid，失败时可重新初始化
            }catch (Exception e){
                // Only printed. mSid keeps its old value, so a later call with the same sid
                // retries, while mMapTrackClient may already hold the new, partly configured
                // client.
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the client and resets mSid so the next initTrack builds anew. The JS callback stays
     * stored.
     */
    public void unInitTrack(){
        mMapTrackClient = null;
        mSid = -1;
    }

    public AMapTrackClient getMapTrackClient(){
        return mMapTrackClient;
    }

    /**
     * Needs a built client, since it dereferences it. After any re-initialisation it must be
     * called again, because the new client has no track listener.
     */
    public void setOnTrackListener(UniJSCallback callback){
        mTrackCallback = callback;
        mMapTrackClient.setOnTrackListener(this);
    }

    public void setCustomAttribute(Map<String,String> data){
        mCustomAttribute = data;
    }

    /**
     * Sends type plus data, and omits data when it is null. invokeAndKeepAlive keeps the same JS
     * function usable for every later event.
     */
    private void onKeepAliveCallback(String type, Object data){
        if(mTrackCallback != null){
            JSONObject retJson = new JSONObject();
            retJson.put("type", type);
            if(data != null){
                retJson.put("data", data);
            }
            mTrackCallback.invokeAndKeepAlive(retJson);
        }
    }

    @Override
    public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {
        // JSON.toJSON turns each response bean into fastjson objects, so JS receives its fields as
        // plain JSON.
        onKeepAliveCallback("onQueryTerminalCallback", JSON.toJSON(queryTerminalResponse));
    }

    @Override
    public void onCreateTerminalCallback(AddTerminalResponse addTerminalResponse) {
        onKeepAliveCallback("onCreateTerminalCallback", JSON.toJSON(addTerminalResponse));
    }

    @Override
    public void onDistanceCallback(DistanceResponse distanceResponse) {
        onKeepAliveCallback("onDistanceCallback", JSON.toJSON(distanceResponse));
    }

    @Override
    public void onLatestPointCallback(LatestPointResponse latestPointResponse) {
        onKeepAliveCallback("onLatestPointCallback",JSON.toJSON(latestPointResponse) );
    }

    @Override
    public void onHistoryTrackCallback(HistoryTrackResponse historyTrackResponse) {
        onKeepAliveCallback("onHistoryTrackCallback",JSON.toJSON(historyTrackResponse) );
    }

    @Override
    public void onQueryTrackCallback(QueryTrackResponse queryTrackResponse) {
        onKeepAliveCallback("onQueryTrackCallback",JSON.toJSON(queryTrackResponse) );
    }

    @Override
    public void onAddTrackCallback(AddTrackResponse addTrackResponse) {
        onKeepAliveCallback("onAddTrackCallback",JSON.toJSON(addTrackResponse) );
    }

    @Override
    public void onParamErrorCallback(ParamErrorResponse paramErrorResponse) {
        onKeepAliveCallback("onParamErrorCallback",JSON.toJSON(paramErrorResponse) );
    }

    @Override
    public void onBindServiceCallback(int status, String msg) {
        // Lifecycle events carry only a status code and a message, so they are wrapped into an
        // object with those two keys.
        JSONObject obj = new JSONObject();
        obj.put("status", status);
        obj.put("msg", msg);
        onKeepAliveCallback("onBindServiceCallback",obj );
    }

    @Override
    public void onStartGatherCallback(int status, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("status", status);
        obj.put("msg", msg);
        onKeepAliveCallback("onStartGatherCallback",obj );
    }

    @Override
    public void onStartTrackCallback(int status, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("status", status);
        obj.put("msg", msg);
        onKeepAliveCallback("onStartTrackCallback",obj );
    }

    @Override
    public void onStopGatherCallback(int status, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("status", status);
        obj.put("msg", msg);
        onKeepAliveCallback("onStopGatherCallback",obj );
    }

    @Override
    public void onStopTrackCallback(int status, String msg) {
        JSONObject obj = new JSONObject();
        obj.put("status", status);
        obj.put("msg", msg);
        onKeepAliveCallback("onStopTrackCallback",obj );
    }

    @Override
    public Map<String, String> onTrackAttributeCallback() {
        // JS is told with no data, and the SDK gets whatever setCustomAttribute last stored, not
        // any reply from JS.
        onKeepAliveCallback("onTrackAttributeCallback",null );
        return mCustomAttribute;
    }
}
