/*
 * Base FrameLayout for map views that registers itself with the shared GaodeManager when built,
 * gets activity lifecycle callbacks through empty hooks that subclasses can override, and
 * unregisters when the destroyed callback arrives. It also keeps ancestor views from taking its
 * touch gestures, and it exposes the manager's saved Bundle and a dp-to-pixel helper.
 */
package com.velrotor.amap.base;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GaodeBaseView extends FrameLayout implements GaodeManager.OnActivityListener {

    public GaodeBaseView(Context context) {
        this(context, null);
    }
    public GaodeBaseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public GaodeBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor chains here, so each instance is registered exactly once; the manager
        // ignores duplicates.
        GaodeManager.getInstance().addActivityListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches it, so those events never fall through to views behind
        // it.
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any action other than ACTION_UP, including ACTION_CANCEL, keeps parents from
        // intercepting.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // 释放拦截
            requestDisallowInterceptTouchEvent(false);
        } else {
            // 禁止父View拦截
            requestDisallowInterceptTouchEvent(true);
        }
        return false; // 自身不拦截，事件继续传给子View
    }

    public Bundle getSavedInstanceState() {
        return GaodeManager.getInstance().getSavedInstanceState();
    }

    public int dp2px(float dpValue) {
        // The float result is truncated, so 10dp at density 2.75 gives 27.5 and returns 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onActivityStarted() {

    }

    @Override
    public void onActivityResumed() {

    }

    @Override
    public void onActivityPaused() {

    }

    @Override
    public void onActivityStoped() {

    }

    @Override
    public void onActivityDestroyed() {
        // Without this, the singleton keeps a reference to the view after the activity is gone.
        GaodeManager.getInstance().removeActivityListener(this);
    }

    @Override
    public void onActivitySaveInstanceState(Bundle bundle) {

    }
}
