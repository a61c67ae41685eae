/*
 * Shows a ride-navigation screen. After the base activity's setup, it switches the navigator field
 * to travel view, adds a navigation view over the content, and three seconds later requests a ride
 * route between two fixed points; the init and route callbacks only defer to the base class.
 */
package com.velrotor.amap.navi.ride;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.NaviLatLng;
import com.velrotor.amap.navi.base.GaodeNaviBaseActivity;

public class GaodeNaviRideActivity extends GaodeNaviBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //设置骑行模式为true
        mAMapNavi.setIsNaviTravelView(true);
        //指定是骑行的导航模式

        //初始化导航页面
        mAMapNaviView = new AMapNaviView(this, new AMapNaviViewOptions());
        addContentView(mAMapNaviView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // Hands the saved state to the view's own lifecycle.
        mAMapNaviView.onCreate(savedInstanceState);
        mAMapNaviView.setAMapNaviViewListener(this);

        // Posting through the view runs the route request on the UI thread, 3000 ms after onCreate
        // returns.
        mAMapNaviView.postDelayed(new Runnable() {
            @Override
            public void run() {
                //发起骑行路径规划
                mAMapNavi.calculateRideRoute(new NaviLatLng(30.266111, 119.913832),
                        new NaviLatLng(30.276111, 119.923832));
            }
        }, 3000);
    }

    @Override
    public void onInitNaviSuccess() {
        super.onInitNaviSuccess();
    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult aMapCalcRouteResult) {
        super.onCalculateRouteSuccess(aMapCalcRouteResult);
    }
}
