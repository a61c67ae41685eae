// Stand-in for the uni-app host (io.dcloud): the page instance that plug-ins talk to.
// Events go to the page, that is, to the receiver that the host (the example or a test) has set.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class AbsSDKInstance {

    /** The page: receives component events (with the component's ref) and global events (ref null). */
    public interface EventReceiver {
        void onEvent(String ref, String type, Map<String, Object> params);
    }

    private final Context mContext;
    private EventReceiver mEventReceiver;

    public AbsSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setEventReceiver(EventReceiver receiver) {
        mEventReceiver = receiver;
    }

    public void fireEvent(String ref, String type, Map<String, Object> params) {
        if (mEventReceiver != null) {
            mEventReceiver.onEvent(ref, type, params);
        }
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        fireEvent(null, eventName, params);
    }
}
