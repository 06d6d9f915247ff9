// Stand-in for the Flutter engine (host program, not served): no Dart runs; DartExecutor's Dart side
// is played by whoever drives the app, as the README's example and the tests do.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.platform.PlatformViewRegistry
import java.nio.ByteBuffer

class FlutterEngine(context: Context) {
  val dartExecutor = DartExecutor()
  val platformViewRegistry = PlatformViewRegistry()
  val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, platformViewRegistry))
}

/** Attaches each added plugin to the engine, and to the activity while one is attached. */
class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
  val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()
  private var activity: ActivityPluginBinding? = null

  fun add(plugin: FlutterPlugin) {
    if (plugins.putIfAbsent(plugin.javaClass, plugin) != null) return
    plugin.onAttachedToEngine(binding)
    activity?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
  }

  fun get(pluginClass: Class<out FlutterPlugin>) = plugins[pluginClass]

  fun attachToActivity(activity: Activity?) {
    val binding = activity?.let { ActivityPluginBinding(it) }
    plugins.values.filterIsInstance<ActivityAware>().forEach {
      if (binding == null) it.onDetachedFromActivity() else it.onAttachedToActivity(binding)
    }
    this.activity = binding
  }

  fun removeAll() {
    plugins.values.forEach { it.onDetachedFromEngine(binding) }
    plugins.clear()
  }
}

/** The platform's messenger; dartSend and onDart are the Dart side of it. */
class DartExecutor : BinaryMessenger {
  val handlers = LinkedHashMap<String, BinaryMessenger.BinaryMessageHandler>()
  private val dartHandlers = HashMap<String, (ByteBuffer?) -> ByteBuffer?>()

  override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
    val reply = dartHandlers[channel]?.invoke(message)
    callback?.reply(reply)
  }

  override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** Sends a message from Dart to the handler set on channel; reply gets its answer, null when none is set. */
  fun <T> dartSend(channel: String, codec: MessageCodec<T>, message: T?, reply: (T?) -> Unit = {}) {
    val handler = handlers[channel] ?: return reply(null)
    var done = false
    handler.onMessage(codec.encodeMessage(message)) {
      check(!done) { "Reply already submitted" }
      done = true
      reply(codec.decodeMessage(it))
    }
  }

  /** Sets Dart's handler for what the platform sends on channel. */
  fun <T> onDart(channel: String, codec: MessageCodec<T>, handler: (T?) -> Any?) {
    @Suppress("UNCHECKED_CAST")
    dartHandlers[channel] = { codec.encodeMessage(handler(codec.decodeMessage(it)) as T?) }
  }
}
