// Stand-in for the uni-app host (io.dcloud): a page's callback, handed to a plug-in method by the bridge.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
