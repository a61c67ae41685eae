/*
 * Builds the notification for the foreground service used by background location, with channel id,
 * channel name, title and text each taken from options when the key is present and a default
 * otherwise. On Android O and later it also creates the notification channel before building;
 * earlier versions build without a channel.
 */
package com.velrotor.amaptrack.loc.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

/**
 * 后台定位的前台服务通知
 * options: channelId、channelName、title、content，均可省略
 */
public class NotificationUtil {

    public static Notification buildNotification(Context context, JSONObject options) {
        // A null options object is replaced by an empty one, so every key below falls back to its
        // default.
        if (options == null) {
            options = new JSONObject();
        }
        // containsKey, not a null check, picks the option: a key present with a null value passes
        // null on rather than the default.
        String channelId = options.containsKey("channelId") ? options.getString("channelId") : "CHANNEL_ID_LOCATION";
        String channelName = options.containsKey("channelName") ? options.getString("channelName") : "location service";
        Notification.Builder builder;
        // From Android O a notification needs a channel, so the channel is created here at low
        // importance before the builder is tied to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context.getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(context.getApplicationContext());
        }
        // The title defaults to the app's label, read from the application info through the
        // package manager.
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (options.containsKey("title")) {
            title = options.getString("title");
        }
        // The small icon is the app's own icon, and the text defaults to a fixed line when content
        // is absent.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(options.containsKey("content") ? options.getString("content") : "正在后台定位");
        return builder.build();
    }
}
