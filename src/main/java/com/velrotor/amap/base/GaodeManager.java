/*
 * Process-wide singleton that holds a saved-state Bundle and a list of activity lifecycle
 * listeners. Each onActivity* method forwards its event to every registered listener in
 * registration order. setSavedInstanceState stores the Bundle that views read back through
 * getSavedInstanceState.
 */
package com.velrotor.amap.base;

import android.os.Bundle;

import com.velrotor.amap.util.MD5Util;

import java.util.ArrayList;
import java.util.List;

public class GaodeManager {
    private static GaodeManager instance;
    private Bundle mSavedInstanceState = null;
    private String uuid = null;

    /**
     * Registration order is dispatch order, and the list holds no duplicates because
     * addActivityListener checks contains first.
     */
    private List<OnActivityListener> mActivityListeners = new ArrayList<>();

    public interface OnActivityListener {
        void onActivityStarted();
        void onActivityResumed();
        void onActivityPaused();
        void onActivityStoped();
        void onActivityDestroyed();
        void onActivitySaveInstanceState(Bundle bundle);
    }


    private GaodeManager() {}
    /**
     * Created lazily on the first call and shared by every caller after that.
     */
    public static GaodeManager getInstance() {
        if (instance == null) {
            synchronized (GaodeManager.class) {
                if (instance == null) {
                    instance = new GaodeManager();
                }
            }
        }
        return instance;
    }

    public Bundle getSavedInstanceState() {
        // Null until setSavedInstanceState is called.
        return mSavedInstanceState;
    }

    public String getUuid() {
        return uuid;
    }
    private String generateUuid(String seed) {
        return MD5Util.md5(seed.substring(0, 8) + seed + seed + seed.substring(11));
    }

    public void setSavedInstanceState(Bundle savedInstanceState) {
        this.mSavedInstanceState = savedInstanceState;
    }

    public void addActivityListener(OnActivityListener listener) {
        // contains compares with equals, so a listener already present is not added again and gets
        // each event once.
        if (!mActivityListeners.contains(listener)) {
            mActivityListeners.add(listener);
        }
    }
    public void removeActivityListener(OnActivityListener listener) {
        // Removing a listener that is not in the list does nothing.
        if (mActivityListeners.contains(listener)) {
            mActivityListeners.remove(listener);
        }
    }

    public void onActivityStarted() {
        // Iterates the live list, so a listener must not add or remove listeners from inside this
        // callback or the other non-destroy callbacks.
        for (OnActivityListener listener : mActivityListeners) {
            listener.onActivityStarted();
        }
    }

    public void onActivityResumed() {
        for (OnActivityListener listener : mActivityListeners) {
            listener.onActivityResumed();
        }
    }

    public void onActivityPaused() {
        for (OnActivityListener listener : mActivityListeners) {
            listener.onActivityPaused();
        }
    }

    public void onActivityStoped() {
        for (OnActivityListener listener : mActivityListeners) {
            listener.onActivityStoped();
        }
    }

    public void onActivityDestroyed() {
        // 遍历副本：监听者会在回调中把自己移除
        for (OnActivityListener listener : new ArrayList<>(mActivityListeners)) {
            listener.onActivityDestroyed();
        }
    }

    public void onActivitySaveInstanceState(Bundle bundle) {
        // The same Bundle instance goes to each listener in turn, so later listeners see what
        // earlier ones wrote.
        for (OnActivityListener listener : mActivityListeners) {
            listener.onActivitySaveInstanceState(bundle);
        }
    }

}
