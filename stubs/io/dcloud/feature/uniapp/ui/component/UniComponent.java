// Stand-in for the uni-app host (io.dcloud): the base of a plug-in component. The host creates its view
// with createViewImpl and hands its events to the page.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {
    public UniSDKInstance mUniSDKInstance;
    private final AbsComponentData mComponentData;
    private T mHost;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
        mComponentData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    public void createViewImpl() {
        mHost = initComponentHostView(getContext());
    }

    public T getHostView() {
        return mHost;
    }

    public Context getContext() {
        return mUniSDKInstance.getContext();
    }

    public String getRef() {
        return mComponentData == null ? null : mComponentData.getRef();
    }

    public void fireEvent(String type) {
        fireEvent(type, null);
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(getRef(), type, params);
    }

    public void onActivityDestroy() {
    }

    public void destroy() {
    }
}
