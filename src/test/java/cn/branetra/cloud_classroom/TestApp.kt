package cn.branetra.cloud_classroom

import android.os.Looper
import io.flutter.embedding.engine.DartExecutor
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does and hands back its engine. */
fun startEngine(): FlutterEngine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!

/** Dart's call on channel; null until the platform replies. */
fun DartExecutor.call(channel: String, message: Any?): Any? {
    var reply: Any? = null
    dartSend(channel, StandardMessageCodec.INSTANCE, message) { reply = it }
    return reply
}

/** Records on the Dart side what the platform sends on channel. */
fun DartExecutor.record(channel: String) =
    ArrayList<Any?>().also { sent -> onDart(channel, StandardMessageCodec.INSTANCE) { sent += it; listOf(null) } }

/** Lets background threads hand their work to the main looper, without moving its clock. */
fun settle() = repeat(40) {
    Thread.sleep(5)
    shadowOf(Looper.getMainLooper()).idle()
}
