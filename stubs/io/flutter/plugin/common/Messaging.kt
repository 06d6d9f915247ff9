// Stand-in for the Flutter engine's messaging API (host program, not served): the members this app
// calls, carrying encoded messages between the platform side and the Dart side of DartExecutor.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface BinaryMessenger {
  fun send(channel: String, message: ByteBuffer?, callback: BinaryReply? = null)
  fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

  fun interface BinaryReply { fun reply(reply: ByteBuffer?) }
  fun interface BinaryMessageHandler { fun onMessage(message: ByteBuffer?, reply: BinaryReply) }
}

interface MessageCodec<T> {
  fun encodeMessage(message: T?): ByteBuffer?
  fun decodeMessage(message: ByteBuffer?): T?
}

/** Flutter's standard encoding: a type byte, then the value little-endian, sizes in one byte or 255 + four. */
open class StandardMessageCodec : MessageCodec<Any> {
  override fun encodeMessage(message: Any?): ByteBuffer? {
    if (message == null) return null
    val stream = ByteArrayOutputStream()
    writeValue(stream, message)
    return ByteBuffer.wrap(stream.toByteArray())
  }

  override fun decodeMessage(message: ByteBuffer?): Any? {
    if (message == null) return null
    val value = readValue(message.order(ByteOrder.LITTLE_ENDIAN))
    require(!message.hasRemaining()) { "Message corrupted" }
    return value
  }

  private fun ByteArrayOutputStream.put(value: Long, bytes: Int) = repeat(bytes) { write((value shr 8 * it).toInt()) }

  private fun ByteArrayOutputStream.size(size: Int) = if (size < 254) write(size) else { write(255); put(size.toLong(), 4) }

  protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      null -> stream.write(0)
      true -> stream.write(1)
      false -> stream.write(2)
      is Int -> { stream.write(3); stream.put(value.toLong(), 4) }
      is Long -> { stream.write(4); stream.put(value, 8) }
      is Double -> { stream.write(6); stream.put(value.toRawBits(), 8) }
      is String -> { stream.write(7); writeBytes(stream, value.toByteArray()) }
      is ByteArray -> { stream.write(8); writeBytes(stream, value) }
      is List<*> -> { stream.write(12); stream.size(value.size); value.forEach { writeValue(stream, it) } }
      is Map<*, *> -> { stream.write(13); stream.size(value.size); value.forEach { writeValue(stream, it.key); writeValue(stream, it.value) } }
      else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
    }
  }

  private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) { stream.size(bytes.size); stream.write(bytes) }

  protected fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get(), buffer)

  private fun readBytes(buffer: ByteBuffer) = ByteArray(readSize(buffer)).also { buffer.get(it) }

  private fun readSize(buffer: ByteBuffer) = (buffer.get().toInt() and 0xff).let { if (it < 254) it else buffer.int }

  protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
    0 -> null
    1 -> true
    2 -> false
    3 -> buffer.int
    4 -> buffer.long
    6 -> buffer.double
    7 -> String(readBytes(buffer))
    8 -> readBytes(buffer)
    12 -> List(readSize(buffer)) { readValue(buffer) }
    13 -> LinkedHashMap<Any?, Any?>().apply { repeat(readSize(buffer)) { put(readValue(buffer), readValue(buffer)) } }
    else -> throw IllegalArgumentException("Message corrupted")
  }

  companion object {
    @JvmField val INSTANCE = StandardMessageCodec()
  }
}

class BasicMessageChannel<T>(private val messenger: BinaryMessenger, private val name: String, private val codec: MessageCodec<T>) {
  fun send(message: T?, callback: Reply<T>? = null) =
    messenger.send(name, codec.encodeMessage(message)) { callback?.reply(codec.decodeMessage(it)) }

  fun setMessageHandler(handler: MessageHandler<T>?) = messenger.setMessageHandler(name, handler?.let { h ->
    BinaryMessenger.BinaryMessageHandler { message, reply -> h.onMessage(codec.decodeMessage(message)) { reply.reply(codec.encodeMessage(it)) } }
  })

  fun interface Reply<T> { fun reply(reply: T?) }
  fun interface MessageHandler<T> { fun onMessage(message: T?, reply: Reply<T>) }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

/** A call travels as [method, arguments]; its reply as [result], [code, message, details], or nothing when not implemented. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  private val codec = StandardMessageCodec.INSTANCE

  fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, codec.encodeMessage(listOf(method, arguments)))

  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler?.let { h ->
    BinaryMessenger.BinaryMessageHandler { message, reply ->
      val call = codec.decodeMessage(message) as List<*>
      val result = object : Result {
        override fun success(result: Any?) = reply.reply(codec.encodeMessage(listOf(result)))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
          reply.reply(codec.encodeMessage(listOf(errorCode, errorMessage, errorDetails)))
        override fun notImplemented() = reply.reply(null)
      }
      try {
        h.onMethodCall(MethodCall(call[0] as String, call[1]), result)
      } catch (e: RuntimeException) {
        result.error("error", e.message, null)
      }
    }
  })

  interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
  }

  fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }
}
