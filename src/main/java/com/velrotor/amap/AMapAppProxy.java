/*
 * Hook class the host creates at app start, before any page exists. On create it registers the
 * plug-in's modules and components by name. It then forwards every lifecycle event of
 * PandoraEntryActivity, subclasses included, to the GaodeManager singleton in Android's order.
 * Other activities' events are ignored. Nothing is done when a sub-process starts.
 */
package com.velrotor.amap;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.velrotor.amap.base.GaodeManager;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.UniAppHookProxy;

public class AMapAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        // Registration must finish before a page asks for a module or component by name; otherwise
        // UniHost.module and UniHost.component find nothing and throw.
        AMapPlugin.initPlugin(application);
        // 应用的 Activity 生命周期驱动 GaodeManager（导航视图的 resume/pause）
        // 只转交宿主页面所在的 Activity（PandoraEntryActivity）：插件自己的页面和微信的 Activity 不应结束页面上的导航视图
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof PandoraEntryActivity) {
                    // The saved state goes over first, because created comes before started and
                    // resumed. It is null on a fresh start and is passed on as it is.
                    GaodeManager.getInstance().setSavedInstanceState(savedInstanceState);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (activity instanceof PandoraEntryActivity) {
                    GaodeManager.getInstance().onActivityStarted();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof PandoraEntryActivity) {
                    // Resume and pause can repeat many times between one create and destroy, for
                    // example when the user opens settings and comes back.
                    GaodeManager.getInstance().onActivityResumed();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity instanceof PandoraEntryActivity) {
                    GaodeManager.getInstance().onActivityPaused();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity instanceof PandoraEntryActivity) {
                    GaodeManager.getInstance().onActivityStoped();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                if (activity instanceof PandoraEntryActivity) {
                    // Android calls this while the activity is stopping; outState is the bundle
                    // the system keeps for a later re-creation.
                    GaodeManager.getInstance().onActivitySaveInstanceState(outState);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof PandoraEntryActivity) {
                    GaodeManager.getInstance().onActivityDestroyed();
                }
            }
        });
    }

    /**
     * A sub-process gets neither registrations nor lifecycle forwarding.
     */
    @Override
    public void onSubProcessCreate(Application application) {

    }
}
