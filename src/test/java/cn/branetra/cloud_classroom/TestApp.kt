package cn.branetra.cloud_classroom

import android.os.Looper
import io.flutter.embedding.engine.DartExecutor
import io.flutter.plugin.common.StandardMessageCodec.Companion.INSTANCE
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun startEngine() = startApp().flutterEngine!!

/** Dart sends message on channel; the getter gives the reply, null till then. */
fun DartExecutor.ask(channel: String, message: Any?): () -> Any? {
  var reply: Any? = null
  dartSend(channel, INSTANCE, message) { reply = it }
  return { reply }
}

fun DartExecutor.call(channel: String, message: Any?) = ask(channel, message)()

fun DartExecutor.record(channel: String) = ArrayList<Any?>().also { sent -> onDart(channel, INSTANCE) { sent += it; listOf(null) } }

/** Lets other threads post to the main looper; its clock stands. */
fun settle() = repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }

/** The README's start: launches MainActivity as Android does and prints what registered. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() = with(startEngine()) {
    println("plugins: ${plugins.plugins.keys.map { it.simpleName }}")
    println("channels: ${dartExecutor.handlers.keys}")
    println("platform views: ${platformViewRegistry.factories.keys}")
  }
}
