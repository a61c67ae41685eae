// Stand-in for the uni-app host (io.dcloud): the hook a plug-in names as "hooksClass" in dcloud_uniplugins.json.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
