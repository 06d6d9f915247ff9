// Stand-in for the Flutter engine's messaging API (host program, not served): called members only.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

typealias BinaryReply = (ByteBuffer?) -> Unit

interface BinaryMessenger {
  fun send(channel: String, message: ByteBuffer?, callback: BinaryReply? = null)
  fun setMessageHandler(channel: String, handler: ((ByteBuffer?, BinaryReply) -> Unit)?)
}

interface MessageCodec<T> {
  fun encodeMessage(message: T?): ByteBuffer?
  fun decodeMessage(message: ByteBuffer?): T?
}

/**
 * This codec handles only null, booleans, Int, Long, String, List and Map, while Flutter's codec
 * also covers doubles, BigInteger and byte and number arrays.
 */
open class StandardMessageCodec : MessageCodec<Any> {
  override fun encodeMessage(message: Any?) =
    message?.let { ByteBuffer.wrap(ByteArrayOutputStream().apply { writeValue(this, it) }.toByteArray()) }

  override fun decodeMessage(message: ByteBuffer?) = message?.let {
    readValue(it.order(ByteOrder.LITTLE_ENDIAN)).also { _ -> require(!it.hasRemaining()) { "Message corrupted" } }
  }

  private fun ByteArrayOutputStream.put(value: Long, bytes: Int) = repeat(bytes) { write((value shr 8 * it).toInt()) }

  /**
   * Sizes from 254 to 65535 are written here as 255 plus four bytes, while Flutter writes 254 plus
   * two bytes. Reading a 254 prefix here also takes four bytes.
   */
  private fun ByteArrayOutputStream.size(size: Int) = if (size < 254) write(size) else { write(255); put(size.toLong(), 4) }

  protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    when (value) {
      null -> stream.write(0)
      true -> stream.write(1)
      false -> stream.write(2)
      is Int -> { stream.write(3); stream.put(value.toLong(), 4) }
      is Long -> { stream.write(4); stream.put(value, 8) }
      is String -> value.toByteArray().let { stream.write(7); stream.size(it.size); stream.write(it) }
      is List<*> -> { stream.write(12); stream.size(value.size); value.forEach { writeValue(stream, it) } }
      is Map<*, *> -> { stream.write(13); stream.size(value.size); value.forEach { writeValue(stream, it.key); writeValue(stream, it.value) } }
      else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
    }
  }

  protected fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get(), buffer)

  private fun size(buffer: ByteBuffer) = (buffer.get().toInt() and 0xff).let { if (it < 254) it else buffer.int }

  protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
    0 -> null
    1 -> true
    2 -> false
    3 -> buffer.int
    4 -> buffer.long
    7 -> String(ByteArray(size(buffer)).also { buffer.get(it) })
    12 -> List(size(buffer)) { readValue(buffer) }
    13 -> LinkedHashMap<Any?, Any?>().apply { repeat(size(buffer)) { put(readValue(buffer), readValue(buffer)) } }
    else -> throw IllegalArgumentException("Message corrupted")
  }

  companion object {
    @JvmField val INSTANCE = StandardMessageCodec()
  }
}

class BasicMessageChannel<T>(private val messenger: BinaryMessenger, private val name: String, private val codec: MessageCodec<T>) {
  fun send(message: T?, callback: (T?) -> Unit) = messenger.send(name, codec.encodeMessage(message)) { callback(codec.decodeMessage(it)) }

  fun setMessageHandler(handler: ((T?, (T?) -> Unit) -> Unit)?) = messenger.setMessageHandler(name, handler?.let { h ->
    { message, reply -> h(codec.decodeMessage(message)) { reply(codec.encodeMessage(it)) } }
  })
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String) = (arguments as Map<*, *>?)?.get(key) as T?
}

/** A call goes as [method, arguments], a reply as [result] or [code, message, details]. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  /**
   * Calls and replies are wrapped in lists through this codec, whereas Flutter's
   * StandardMethodCodec writes them unwrapped, with a leading 0 or 1 byte on replies.
   */
  private val codec = StandardMessageCodec.INSTANCE

  fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, codec.encodeMessage(listOf(method, arguments)))

  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler?.let { h ->
    { message, reply ->
      val call = codec.decodeMessage(message) as List<*>
      val result = object : Result {
        override fun success(result: Any?) = reply(codec.encodeMessage(listOf(result)))
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
          reply(codec.encodeMessage(listOf(errorCode, errorMessage, errorDetails)))
        override fun notImplemented() = reply(null)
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
