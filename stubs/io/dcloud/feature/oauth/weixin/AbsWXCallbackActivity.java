// Stand-in for the uni-app host (io.dcloud): the WeChat sign-in callback activity, a plain activity here.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
