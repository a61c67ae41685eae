package melvarel.com.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
