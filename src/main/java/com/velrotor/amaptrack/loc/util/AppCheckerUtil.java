/*
 * Checks whether the app may post notifications and is exempt from battery optimization, and opens
 * the system pages where the user can change either. The check methods on the shared instance
 * answer at once when already allowed. Otherwise they store the listener and open a settings page.
 * The host must call onResume when the user returns, which answers each stored listener once with
 * the state read then. Only one pending listener of each kind is held, so a second check before
 * onResume replaces the first.
 */
package com.velrotor.amaptrack.loc.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * 通知、电池优化白名单检查，以及应用设置页
 */
public class AppCheckerUtil {
    private static AppCheckerUtil instance;
    private OnResultListener mNotifyListener;   //等待从通知设置页返回
    private OnResultListener mBatteryListener;  //等待从电池优化请求返回

    public interface OnResultListener {
        void onResult(boolean granted);
    }

    private AppCheckerUtil() {}

    public static AppCheckerUtil getInstance() {
        if (instance == null) {
            synchronized (AppCheckerUtil.class) {
                if (instance == null) {
                    instance = new AppCheckerUtil();
                }
            }
        }
        return instance;
    }

    //是否允许通知
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    //打开本应用的通知设置
    public static void goNotifySetting(Context context) {
        // The per-app notification settings action exists only from Android 8.0, so older versions
        // get the app details page instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            goSelfSetting(context);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent);
    }

    //已允许通知时立即回调，否则打开设置页，回到应用(onResume)时回调
    public void checkNotificationsEnabled(Context context, OnResultListener listener) {
        if (areNotificationsEnabled(context)) {
            if (listener != null) {
                listener.onResult(true);
            }
            return;
        }
        mNotifyListener = listener;
        goNotifySetting(context);
    }

    //是否在电池优化白名单内 (android >= 6.0)
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    //请求加入电池优化白名单 (android >= 6.0)
    public static void requestIgnoreBatteryOptimizations(Context context) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The system dialog needs a package: URI naming this app to know which app to exempt.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    //已在白名单时立即回调，否则发起请求，回到应用(onResume)时回调
    public void checkIgnoringBatteryOptimizations(Context context, OnResultListener listener) {
        // Battery optimization (Doze) starts with Android 6.0, so on older versions the check
        // reports granted without opening anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isIgnoringBatteryOptimizations(context)) {
            if (listener != null) {
                listener.onResult(true);
            }
            return;
        }
        mBatteryListener = listener;
        requestIgnoreBatteryOptimizations(context);
    }

    //打开本应用的详情设置页
    public static void goSelfSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    //页面恢复时，回调等待中的检查
    public void onResume(Context context) {
        if (mNotifyListener != null) {
            // The field is cleared before the callback runs, so a listener that starts a new check
            // can store its replacement without it being wiped afterwards.
            OnResultListener listener = mNotifyListener;
            mNotifyListener = null;
            listener.onResult(areNotificationsEnabled(context));
        }
        if (mBatteryListener != null) {
            OnResultListener listener = mBatteryListener;
            mBatteryListener = null;
            listener.onResult(isIgnoringBatteryOptimizations(context));
        }
    }
}
