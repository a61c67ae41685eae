/*
 * Exposes the Gaode track SDK to uni-app JavaScript, mostly as annotated methods that each turn
 * one JS call into one client call. Every client call goes to the client held by the
 * GaodeTrackManager singleton, so init or initTrack must run first. Before that, and after
 * unInitTrack, getAMapTrackClient returns null. Asynchronous requests pass the manager as their
 * listener, so their results reach JS through the callback given to setOnTrackListener rather than
 * as return values. A private helper builds a status notification from the app's own icon and
 * label.
 */
package com.velrotor.amaptrack.track;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.track.AMapTrackClient;
import com.amap.api.track.TrackParam;
import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTrackRequest;
import com.amap.api.track.query.model.DistanceRequest;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.LatestPointRequest;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTrackRequest;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class GaodeTrackModule extends UniModule {

    @UniJSMethod
    public void updatePrivacyShow(boolean isContains,boolean isShow){
        // These static calls record the privacy dialog state and the user's consent. They use no
        // client, so they do not depend on init.
        AMapTrackClient.updatePrivacyShow(mUniSDKInstance.getContext(), isContains, isShow);
    }

    @UniJSMethod
    public void updatePrivacyAgree(boolean isAgree){
        AMapTrackClient.updatePrivacyAgree(mUniSDKInstance.getContext(), isAgree);
    }

    @UniJSMethod
    public void init(long sid){
        // Passes the module context unchanged and no config, so every setting stays at the
        // client's default. initTrack below passes the application context instead.
        GaodeTrackManager.getInstance().initTrack(sid, mUniSDKInstance.getContext(),null);
    }

    @UniJSMethod
    public void initTrack(long sid,JSONObject data){
        // The manager reads gatherInterval together with packInterval, plus cacheSize,
        // locationMode and protocolType from data, and skips any key that is absent.
        GaodeTrackManager.getInstance().initTrack(sid, mUniSDKInstance.getContext().getApplicationContext(),data);
    }

    @UniJSMethod
    public void unInitTrack(){
        GaodeTrackManager.getInstance().unInitTrack();
    }

    @UniJSMethod
    public void setCustomAttribute(Map<String, String> attrs){
        // The map given here is what the SDK later receives from onTrackAttributeCallback.
        GaodeTrackManager.getInstance().setCustomAttribute(attrs);
    }

    @UniJSMethod
    public void addTerminal(long sid,String name){
        AddTerminalRequest request = new AddTerminalRequest(name, sid);
        // Creates a terminal named name under service sid. The outcome reaches JS as
        // onCreateTerminalCallback.
        getAMapTrackClient().addTerminal(request, GaodeTrackManager.getInstance());
    }

    @UniJSMethod
    public void addTrack(long sid,long tmid){
        AddTrackRequest request = new AddTrackRequest(sid, tmid);
        // The outcome reaches JS as onAddTrackCallback.
        getAMapTrackClient().addTrack(request, GaodeTrackManager.getInstance());
    }

    /**
     * Marked uiThread = false, so the value is handed straight back to the JS caller.
     */
    @UniJSMethod(uiThread = false)
    public long getTrackId(){
        return getAMapTrackClient().getTrackId();
    }

    @UniJSMethod(uiThread = false)
    public String getVersion(){
        return AMapTrackClient.getVersion();
    }

    @UniJSMethod
    public void queryDistance(long sid ,long tmid,long startTime,long endTime,long coord,int page,int size,int d8h){
        // Arguments go to the request constructor positionally, so the JS caller must use exactly
        // this order. The result arrives as onDistanceCallback.
        DistanceRequest request = new DistanceRequest(sid,tmid,startTime,endTime,coord,page,size,d8h);
        getAMapTrackClient().queryDistance(request,GaodeTrackManager.getInstance());
    }

    @UniJSMethod
    public void queryHistoryTrack(long sid,long tmid,long start,long end,int page,int size,int coord,int distance,int point,int d8h,String text){
        // Same positional rule; the result arrives as onHistoryTrackCallback.
        HistoryTrackRequest request = new HistoryTrackRequest(sid, tmid, start, end, page, size, coord, distance, point,d8h,text);
        getAMapTrackClient().queryHistoryTrack(request, GaodeTrackManager.getInstance());
    }

    @UniJSMethod
    public void queryLatestPoint(long sid,long tmid,long page,int coord,String text){
        LatestPointRequest request = new LatestPointRequest(sid, tmid, page,coord,text);
        getAMapTrackClient().queryLatestPoint(request, GaodeTrackManager.getInstance());
    }

    @UniJSMethod
    public void queryTerminal(long sid,String text){
        QueryTerminalRequest request = new QueryTerminalRequest(sid,text);
        getAMapTrackClient().queryTerminal(request,GaodeTrackManager.getInstance());
    }

    @UniJSMethod
    public void queryTerminalTrack(long sid,long tmid,long start,long end,long page,int size,int coord,int distance,int point,int d8h,int pointPage,int pointSize,int direction,int extra){
        // Fourteen positional values feed the request, and the result arrives as
        // onQueryTrackCallback.
        QueryTrackRequest request = new QueryTrackRequest(sid, tmid, start, end, page, size, coord, distance,point,d8h,pointPage,pointSize,direction,extra);
        getAMapTrackClient().queryTerminalTrack(request,GaodeTrackManager.getInstance());
    }

    @UniJSMethod
    public void setCacheSize(int size){
        // These setters change only the current client. An initTrack with a new sid builds a
        // client without them unless they are passed again in its data.
        getAMapTrackClient().setCacheSize(size);
    }

    @UniJSMethod
    public void setInterval(int gatherInterval,int packInterval){
        getAMapTrackClient().setInterval(gatherInterval, packInterval);
    }

    @UniJSMethod
    public void setLocationMode(int mode){
        getAMapTrackClient().setLocationMode(mode);
    }

    @UniJSMethod
    public void setOnTrackListener(UniJSCallback callback){
        GaodeTrackManager.getInstance().setOnTrackListener(callback);
    }

    @UniJSMethod
    public void setProtocolType(int protocolType){
        getAMapTrackClient().setProtocolType(protocolType);
    }

    @UniJSMethod
    public void setTrackId(long tmid){
        getAMapTrackClient().setTrackId(tmid);
    }

    @UniJSMethod
    public void startGather(){
        // Start and stop outcomes for gathering and tracking reach JS as the matching onStart or
        // onStop callbacks.
        getAMapTrackClient().startGather(GaodeTrackManager.getInstance());
    }

    @UniJSMethod
    public void startTrack(long sid,long tmid,long trackId){
        // TrackParam takes the service and terminal ids in its constructor, and the track id is
        // set on it separately. stopTrack builds it the same way.
        TrackParam trackParam = new TrackParam(sid, tmid);
        trackParam.setTrackId(trackId);
        getAMapTrackClient().startTrack(trackParam, GaodeTrackManager.getInstance());
    }

    @UniJSMethod
    public void stopGather(){
        getAMapTrackClient().stopGather(GaodeTrackManager.getInstance());
    }

    @UniJSMethod
    public void stopTrack(long sid,long tmid,long trackId){
        TrackParam trackParam = new TrackParam(sid, tmid);
        trackParam.setTrackId(trackId);
        getAMapTrackClient().stopTrack(trackParam, GaodeTrackManager.getInstance());
    }

    private AMapTrackClient getAMapTrackClient(){
        // Returns the manager's current client, which is null before init and after unInitTrack.
        // Every delegating method above then throws on dereference.
        return GaodeTrackManager.getInstance().getMapTrackClient();
    }

    private Notification createNotification(Context context) {
        Notification.Builder builder = null;
        // From API 26 a notification needs a channel, so the channel is registered before the
        // builder refers to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "CHANNEL_ID_SERVICE_RUNNING",
                    "app service", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context.getApplicationContext(), "CHANNEL_ID_SERVICE_RUNNING");
        } else {
            builder = new Notification.Builder(context.getApplicationContext());
        }
        Intent nfIntent = new Intent(context, PandoraEntryActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing entry activity on top of the stack instead
        // of stacking a new copy.
        nfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // These are fallbacks used if the package lookup below throws: icon 0 and the fixed label.
        int appIcon = 0;
        CharSequence text = "应用";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appIcon = packageInfo.applicationInfo.icon;
            int labelRes = packageInfo.applicationInfo.labelRes;
            text = context.getResources().getString(labelRes);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The PendingIntent uses request code 0 and flags 0, and tapping the notification fires
        // nfIntent.
        builder.setContentIntent(PendingIntent.getActivity(context, 0,
                        nfIntent, 0)) // 设置PendingIntent
                .setSmallIcon(appIcon)
                .setContentTitle(text) // 设置下拉列表里的标题
                .setContentText("猎鹰sdk运行中");
        return builder.build();
    }
}
