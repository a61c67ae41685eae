/*
 * Registers all plugin modules with the uni-app engine when the Application is created;
 * sub-processes register nothing.
 */
package com.velrotor.amaptrack;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class AMapTrackAppProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        AMapTrackPlugin.initPlugin(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
