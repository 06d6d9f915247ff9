/*
 * Drives the phone login plugin through its Pigeon channels the way Dart would, setting the SIM
 * operator through Robolectric's TelephonyManager shadow. It checks the login page the plugin
 * hands to RichAuth and the replies getCompleteNumber gives. The cases are success, choosing
 * another way, back press, no operator, and an engine without an activity.
 */
package com.selmelia.phone_verification_login

import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import cn.branetra.cloud_classroom.ask
import cn.branetra.cloud_classroom.startEngine
import com.rich.oauth.core.RichAuth
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneLoginTest {
  private val context = RuntimeEnvironment.getApplication()
  private val auth = RichAuth.getInstance()

  /**
   * Looks inside the content view the plugin gave RichAuth.login. Throws when no page is open.
   */
  private fun <T : View> page(id: Int) = auth.page!!.authContentView!!.findViewById<T>(id)

  private fun FlutterEngine.api(method: String, arg: Any? = null) =
    dartExecutor.ask("dev.flutter.pigeon.PhoneVerificationLoginApi.$method", arg?.let { listOf(it) })

  /** init and updateConfig with the SIM of operator, then getCompleteNumber: later, its token or error. */
  private fun FlutterEngine.number(operator: String): () -> Any? {
    shadowOf(context.getSystemService(TelephonyManager::class.java)!!).setSimOperator(operator)
    assertEquals(listOf(null), api("init", mapOf("appId" to "app7", "appKey" to "key"))())
    api("updateConfig", mapOf("privacyUrl" to "https://example.org", "primaryColor" to 0xFF2196F3))
    val reply = api("getCompleteNumber")
    // The getter gives null until a reply arrives, the token map's value on success, and otherwise
    // the second element, which is the error message.
    return { (reply() as List<*>?)?.let { (it[0] as? Map<*, *>)?.get("token") ?: it[1] } }
  }

  @Test
  fun configShowsTheSimOperatorAndBackArrowCloses() {
    val engine = startEngine()
    // The two operators must put different service lines on the page.
    for ((operator, line) in listOf("46000" to "中国移动提供认证服务", "46001" to "中国联通提供认证服务")) {
      engine.number(operator)
      assertEquals(line, page<TextView>(R.id.cmcc_ouath_state_text).text)
    }
    // Clicking the page's return arrow closes the page.
    page<View>(R.id.cmcc_ouath_navi_return).performClick()
    assertNull(auth.page)
  }

  @Test
  fun getCompleteNumberRepliesTokenOrErrors() {
    val engine = startEngine()
    val token = engine.number("46003")
    // The token joins appId, operator type and a random part with dashes, so appId app7 with
    // operator 3 starts with "app7-3-".
    auth.pressLoginButton(context)
    assertTrue(token().toString().startsWith("app7-3-"))
    auth.pressBack()
    engine.number("46003")
    // closeLoginWindow alone must close a page that is open.
    engine.api("closeLoginWindow")
    assertNull(auth.page)

    val otherWay = engine.number("46003")
    page<View>(R.id.cmcc_ouath_other_way).performClick()
    auth.pressBack()
    // Choosing another way and then backing out, or just backing out, both end in error
    // phone_login_1003.
    assertEquals("phone_login_1003", otherWay())
    val back = engine.number("46003")
    auth.pressBack()
    assertEquals("phone_login_1003", back())
    // An empty SIM operator gives phone_login_1000. So does an engine built here that has no
    // activity.
    assertEquals("phone_login_1000", engine.number("")())
    assertEquals("phone_login_1000", FlutterEngine(context).apply { plugins.add(PhoneVerificationLoginPlugin()) }.number("46000")())
  }
}
