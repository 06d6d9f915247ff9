/*
 * Adds no code of its own; payment callback handling is inherited from AbsWXPayCallbackActivity.
 */
package cn.alnotia.woniu101.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
