package cn.branetra.cloud_classroom

import android.graphics.Color
import com.baijiayun.flutter.bjy_playbackui_flutter.BjyPlaybackuiFlutterPlugin
import com.selmelia.flutter_baijiayun_android.FlutterBaijiayunAndroidPlugin
import com.selmelia.phone_verification_login.PhoneVerificationLoginPlugin
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun startsWithEveryPlugin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        val plugins = activity.flutterEngine!!.plugins.plugins.keys
        assertEquals(
            setOf(BjyPlaybackuiFlutterPlugin::class.java, FlutterBaijiayunAndroidPlugin::class.java,
                PhoneVerificationLoginPlugin::class.java, EncryptPlugin::class.java),
            plugins
        )
        val login = activity.flutterEngine!!.plugins.get(PhoneVerificationLoginPlugin::class.java) as PhoneVerificationLoginPlugin
        assertSame(activity, login.activity)
    }

    @Test
    fun encryptsWithAesAndRefusesABadKey() {
        val dart = startEngine().dartExecutor
        val key = "0123456789abcdef"
        val aes = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES")) }
        for (text in listOf("hello", "云课堂 lesson 42")) {
            val reply = dart.call("encrypt", listOf("encrypt", mapOf("text" to text, "key" to key))) as List<*>
            assertEquals(text, String(aes.doFinal(Base64.getDecoder().decode(reply[0] as String))))
        }
        val error = dart.call("encrypt", listOf("encrypt", mapOf("text" to "hello", "key" to "12345"))) as List<*>
        assertEquals("encrypt_error", error[0])
    }
}
