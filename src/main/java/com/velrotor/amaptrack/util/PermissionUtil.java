/*
 * Checks and requests Android location permissions through one shared instance, and reports the
 * outcome through a callback. checkLocationPermission and checkAlwaysLocationPermission look at
 * the current grants and ask the system only for what is missing, under a fixed request code. When
 * nothing is missing they call the listener at once. Otherwise they store the listener, and it is
 * called only after the host activity passes its own onRequestPermissionsResult call to this
 * object's method. Only one listener is held, so each new request replaces the one stored before
 * it.
 */
package com.velrotor.amaptrack.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限相关：定位、储存...
 *
 */
public class PermissionUtil {
    private static PermissionUtil instance;
    /**
     * onRequestPermissionsResult compares against this code, so results from permission requests
     * made elsewhere with other codes are ignored.
     */
    private static final int PERMISSION_REQ_ID = 39;  //权限请求ID
    /**
     * Set only when a system request is actually launched. A second request made before the first
     * answer arrives overwrites it, so only the latest caller is notified.
     */
    private OnPermissionListener mPermissionListener;
    public interface OnPermissionListener {
        /**
         *
         * @param granted  是否成功
         * @param msg  异常描述
         */
        void onCompleted(boolean granted, String msg);
    }

    private PermissionUtil() {}

    public static PermissionUtil getInstance() {
        // Created lazily on the first call. The second null check inside the lock stops two
        // threads that both passed the outer check from each building an instance.
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    //是否打开定位系统服务
    public boolean locationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider is enough, so the result is false only when both GPS and network
        // location are switched off.
        return gps || network;
    }

    //打开定位服务
    public void openLocationSetting(Context context){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * 检查定位权限
     */
    public void checkLocationPermission(Activity activity, OnPermissionListener listener) {
        // With no activity nothing can be checked or requested, so the listener is told the
        // permission is granted and nothing is stored.
        if (activity == null) {
            if (listener != null) {
                listener.onCompleted(true, "");
            }
            return;
        }
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Any missing entry triggers one system request for exactly those permissions. The answer
        // arrives later in onRequestPermissionsResult, not here.
        if(permissions.size() > 0){
            mPermissionListener = listener;
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_REQ_ID);
        }else{
            if (listener != null) {
                listener.onCompleted(true, "");
            }
        }
    }

    /**
     * 是否已经获取定位权限
     */
    public boolean grantedLocation(Activity activity){
        boolean grantedFine = ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ;
        boolean grantedCoarse = ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ;
        // Both must be held. For example, fine granted but coarse denied gives false, even though
        // checkLocationPermission would then request only coarse.
        return grantedFine && grantedCoarse;
    }

    /**
     * 检查后台定位权限；android version >= 10 时调用
     */
    public void checkAlwaysLocationPermission(Activity activity, OnPermissionListener listener){
        // Before Android 10 background location is not a separate permission, so this case, like a
        // null activity, reports granted without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || activity == null) {
            if (listener != null) {
                listener.onCompleted(true, "");
            }
            return;
        }
        List<String> permissions = new ArrayList<>();
        //后台定位权限
        if (ActivityCompat.checkSelfPermission(activity,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if(permissions.size() > 0){
            mPermissionListener = listener;
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), PERMISSION_REQ_ID);
        }else{
            if (listener != null) {
                listener.onCompleted(true, "");
            }
        }
    }

    /**
     * 是否已经获取后台定位权限
     */
    public boolean grantedAlwaysLocation(Activity activity){
        // Below Android 10 the permission does not exist separately, so it counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }else{
            return ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 返回回来的权限结果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array or a different request code leaves the stored listener uncalled.
        if (requestCode == PERMISSION_REQ_ID && grantResults != null && grantResults.length > 0) {
            //遍历权限
            for (int i = 0; i < grantResults.length; i++) {
                // The first refusal ends the loop. For example, results [granted, denied] for
                // [fine, coarse] report false with the location message, and later entries are not
                // examined.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (mPermissionListener != null) {
                        mPermissionListener.onCompleted(false, getPermissionMsg(permissions[i]));
                    }
                    return;
                }
            }
            if (mPermissionListener != null) {
                mPermissionListener.onCompleted(true, "");
            }
        }
    }

    /**
     * Turns a permission name into the message passed to the listener on refusal. Several entries
     * cover permissions that this class never requests.
     */
    private String getPermissionMsg(String permission){
        if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            return "存储卡写权限被禁止啦！";
        }else if(permission.equals(Manifest.permission.CAMERA)){
            return "相机权限被禁止啦！";
        }else if(permission.equals(Manifest.permission.RECORD_AUDIO)){
            return "麦克风权限被禁止啦！";
        }else if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
            return  "存储卡读权限被禁止啦！";
        }else if(permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
            return  "定位权限被禁止啦！";
        }else if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
            return "定位权限被禁止啦！";
        }else if(permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
            return "后台定位权限被禁止啦！";
        }else if(permission.equals(Manifest.permission.BLUETOOTH)){
            return "蓝牙权限被禁止啦！";
        }else{
            // Any permission not listed above yields an empty message.
            return "";
        }
    }

}
