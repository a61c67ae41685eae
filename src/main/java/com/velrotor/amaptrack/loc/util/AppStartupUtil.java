/*
 * Opens the manufacturer's auto-start settings page, chosen by matching Build.MANUFACTURER against
 * keys in a caller-supplied config, and falls back to the app details page.
 */
package com.velrotor.amaptrack.loc.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

/**
 * 打开手机厂商的自启动设置页
 * config: 以厂商名(Build.MANUFACTURER，不区分大小写)为键，值为 {"package": 包名, "activity": 类名} 或 {"action": 意图动作}，如
 * {"xiaomi": {"package": "com.miui.securitycenter", "activity": "com.miui.permcenter.autostart.AutoStartManagementActivity"},
 *  "vivo": {"action": "..."}}
 * 无匹配厂商或该页面打不开时，打开本应用的详情设置页
 */
public class AppStartupUtil {

    public static void openAutoStartSetting(Context context, JSONObject config) {
        JSONObject page = null;
        if (config != null) {
            // The first key equal to the manufacturer, ignoring case, wins, so keys differing only
            // in case after it are never used.
            for (String maker : config.keySet()) {
                if (maker.equalsIgnoreCase(Build.MANUFACTURER)) {
                    page = config.getJSONObject(maker);
                    break;
                }
            }
        }
        if (page == null) {
            AppCheckerUtil.goSelfSetting(context);
            return;
        }
        Intent intent = new Intent();
        // When an entry has both "action" and package/activity, the action is used and the
        // component is ignored.
        if (page.containsKey("action")) {
            intent.setAction(page.getString("action"));
        } else {
            intent.setComponent(new ComponentName(page.getString("package"), page.getString("activity")));
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            AppCheckerUtil.goSelfSetting(context);
        }
    }
}
