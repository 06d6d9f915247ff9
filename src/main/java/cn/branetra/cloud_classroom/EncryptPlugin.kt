/*
 * Gives Dart AES encryption over the "encrypt" method channel. Attaching to an engine registers
 * this object as the channel's handler, and detaching removes it. Each "encrypt" call encrypts the
 * "text" argument with the "key" argument and replies with the cipher text in Base64.
 */
package cn.branetra.cloud_classroom

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class EncryptPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "encrypt").apply { setMethodCallHandler(this@EncryptPlugin) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any other method name gets notImplemented, which Dart sees as a MissingPluginException.
        if (call.method != "encrypt") return result.notImplemented()
        try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            // The key is the UTF-8 bytes of the string, so it must encode to a valid AES key
            // length such as 16 bytes. A 5-byte key like "12345" makes init throw. A missing
            // argument makes !! throw.
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(call.argument<String>("key")!!.toByteArray(), "AES"))
            result.success(Base64.getEncoder().encodeToString(cipher.doFinal(call.argument<String>("text")!!.toByteArray())))
        } catch (e: Exception) {
            // Every failure replies with the error code "encrypt_error" and the exception message,
            // including a missing argument or a bad key.
            result.error("encrypt_error", e.message, null)
        }
    }
}
