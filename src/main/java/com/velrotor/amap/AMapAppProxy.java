package com.velrotor.amap;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velrotor.amap.base.GaodeManager;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class AMapAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        AMapPlugin.initPlugin(application);
        // 应用的 Activity 生命周期驱动 GaodeManager（导航视图的 resume/pause）
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                GaodeManager.getInstance().setSavedInstanceState(savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                GaodeManager.getInstance().onActivityStarted();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                GaodeManager.getInstance().onActivityResumed();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                GaodeManager.getInstance().onActivityPaused();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                GaodeManager.getInstance().onActivityStoped();
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                GaodeManager.getInstance().onActivitySaveInstanceState(outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                GaodeManager.getInstance().onActivityDestroyed();
            }
        });
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
