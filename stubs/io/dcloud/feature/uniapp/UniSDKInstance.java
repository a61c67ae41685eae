// Stand-in for the uni-app host (io.dcloud): the instance of a uni-app page.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance extends AbsSDKInstance {
    public UniSDKInstance(Context context) {
        super(context);
    }
}
