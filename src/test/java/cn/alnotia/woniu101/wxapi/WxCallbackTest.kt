/*
 * Robolectric checks of the two wxapi callback activities. Each must be exported and must finish
 * as soon as it is set up with an intent carrying a base-response error code. The login activity
 * must store the response in AbsWXCallbackActivity.response, and the payment activity must leave
 * AbsWXPayCallbackActivity.paid false.
 */
package cn.alnotia.woniu101.wxapi

import android.content.Intent
import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity
import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class WxCallbackTest {
  private fun open(type: Class<out android.app.Activity>) {
    val intent = Intent().setClassName("cn.alnotia.woniu101", type.name).putExtra("_wxapi_baseresp_errcode", 0)
    // Resolving the explicit class name reads the manifest entry. Exported means other apps may
    // start the activity.
    assertTrue(RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo.exported)
    // setup runs create, start and resume, so isFinishing shows the activity closed itself during
    // those steps.
    assertTrue(Robolectric.buildActivity(type, intent).setup().get().isFinishing)
  }

  @Test
  fun loginCallbackHandsTheResponseOn() {
    open(WXEntryActivity::class.java)
    assertEquals(0, AbsWXCallbackActivity.response!!.getInt("_wxapi_baseresp_errcode"))
  }

  @Test
  fun payCallbackAnswersUnpaid() {
    open(WXPayEntryActivity::class.java)
    assertEquals(false, AbsWXPayCallbackActivity.paid)
  }
}
