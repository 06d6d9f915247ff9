// Stand-in for the Flutter engine (host program, not served): no Dart runs.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.BinaryReply
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.platform.PlatformViewRegistry
import java.nio.ByteBuffer

class FlutterEngine(context: Context) {
  val dartExecutor = DartExecutor()
  val platformViewRegistry = PlatformViewRegistry()
  val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, platformViewRegistry))
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
  val plugins = LinkedHashMap<Class<*>, FlutterPlugin>()
  private var activity: ActivityPluginBinding? = null

  fun add(plugin: FlutterPlugin) {
    if (plugins.putIfAbsent(plugin.javaClass, plugin) != null) return
    plugin.onAttachedToEngine(binding)
    activity?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
  }

  fun attachToActivity(activity: Activity) {
    val binding = ActivityPluginBinding(activity).also { this.activity = it }
    aware().forEach { it.onAttachedToActivity(binding) }
  }

  fun detachFromActivity() {
    activity = null
    aware().forEach { it.onDetachedFromActivity() }
  }

  private fun aware() = plugins.values.filterIsInstance<ActivityAware>()

  /**
   * This only detaches plugins from the engine, whereas Flutter's registry first detaches
   * activity-aware plugins from a still-attached activity.
   */
  fun removeAll() {
    plugins.values.forEach { it.onDetachedFromEngine(binding) }
    plugins.clear()
  }
}

class DartExecutor : BinaryMessenger {
  val handlers = LinkedHashMap<String, (ByteBuffer?, BinaryReply) -> Unit>()
  private val dartHandlers = HashMap<String, (ByteBuffer?) -> ByteBuffer?>()

  /**
   * This answers at once from a handler registered with onDart, or with null. In Flutter, the
   * message goes to Dart and the reply comes later.
   */
  override fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
    val reply = dartHandlers[channel]?.invoke(message)
    callback?.invoke(reply)
  }

  override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, BinaryReply) -> Unit)?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** Dart sends to channel; reply gets null when no handler is set. */
  fun <T> dartSend(channel: String, codec: MessageCodec<T>, message: T?, reply: (T?) -> Unit) {
    var done = false
    handlers[channel]?.invoke(codec.encodeMessage(message)) {
      check(!done) { "Reply already submitted" }
      done = true
      reply(codec.decodeMessage(it))
    } ?: reply(null)
  }

  fun <T> onDart(channel: String, codec: MessageCodec<T>, handler: (T?) -> T?) {
    dartHandlers[channel] = { codec.encodeMessage(handler(codec.decodeMessage(it))) }
  }
}
