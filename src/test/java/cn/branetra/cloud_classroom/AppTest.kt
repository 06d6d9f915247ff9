/*
 * Checks the running app. MainActivity must start with a transparent status bar and exactly four
 * plugins in a fixed order. The phone login plugin must hold that activity. The "encrypt" channel
 * must return AES cipher text that decrypts back to the input.
 */
package cn.branetra.cloud_classroom

import android.graphics.Color
import com.selmelia.phone_verification_login.PhoneVerificationLoginPlugin
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsWithEveryPlugin() {
    val activity = startApp()
    assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
    val plugins = activity.flutterEngine!!.plugins.plugins
    assertEquals(listOf("BjyPlaybackuiFlutterPlugin", "FlutterBaijiayunAndroidPlugin", "PhoneVerificationLoginPlugin", "EncryptPlugin"),
      plugins.keys.map { it.simpleName })
    assertSame(activity, (plugins[PhoneVerificationLoginPlugin::class.java] as PhoneVerificationLoginPlugin).activity)
  }

  @Test
  fun encryptsWithAesAndRefusesABadKey() {
    val key = "0123456789abcdef"
    // "AES" alone means AES/ECB/PKCS5Padding in the JVM's default provider, so it decrypts what
    // the plugin wrote.
    val aes = Cipher.getInstance("AES").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES")) }
    // Sends the method-call list [method, arguments]. The first reply element is the result on
    // success, or the error code on failure.
    fun encrypt(text: String, key: String) = (startEngine().dartExecutor.call("encrypt", listOf("encrypt", mapOf("text" to text, "key" to key))) as List<*>)[0]
    // The second text contains non-ASCII characters, so the UTF-8 round trip is tested too.
    for (text in listOf("hello", "云课堂 42")) assertEquals(text, String(aes.doFinal(Base64.getDecoder().decode(encrypt(text, key) as String))))
    // A 5-byte key is not a valid AES length, so the reply carries the error code.
    assertEquals("encrypt_error", encrypt("hello", "12345"))
  }
}
