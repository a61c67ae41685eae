// Stand-in for the uni-app host (io.dcloud): the WeChat payment callback activity, a plain activity here.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public class AbsWXPayCallbackActivity extends Activity {
}
