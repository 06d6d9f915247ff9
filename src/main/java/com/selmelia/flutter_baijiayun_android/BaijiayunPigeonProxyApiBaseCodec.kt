/*
 * Encodes and decodes Flutter channel values so that tracked host objects travel as identifiers
 * instead of as data. On write, a VideoPlayer or VideoDownloadManager is first offered to its
 * api's pigeon_newInstance, which registers it and announces it to Dart if it is new. Standard
 * values then go to the superclass, and a registered object is written as tag 128 followed by its
 * identifier. On read, tag 128 turns an identifier back into the instance.
 */
package com.selmelia.flutter_baijiayun_android

class BaijiayunPigeonProxyApiBaseCodec(val registrar: BaijiayunPigeonProxyApiRegistrar) : BaijiayunPigeonCodec() {
  override fun readValueOfType(type: kotlin.Byte, buffer: java.nio.ByteBuffer): Any? {
    return when (type) {
      128.toByte() -> {
        // The identifier comes from readValue. getInstance yields null if the identifier is
        // unknown or its object has been collected.
        return (registrar.instanceManager.getInstance((readValue(buffer) as Long)))
      }
      else -> super.readValueOfType(type, buffer)
    }
  }

  override fun writeValue(stream: java.io.ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is com.selmelia.flutter_baijiayun_android.VideoPlayer -> {
        // When ignoreCallsToDart is false, this call adds a new object to the instance manager
        // before the second when runs, so containsInstance can match it there. The empty callback
        // discards Dart's reply.
        registrar.getPigeonApiVideoPlayer().pigeon_newInstance(value) {}
      }
      is com.selmelia.flutter_baijiayun_android.VideoDownloadManager -> {
        registrar.getPigeonApiVideoDownloadManager().pigeon_newInstance(value) {}
      }
    }
    when {
      value is Boolean -> super.writeValue(stream, value)
      value is ByteArray -> super.writeValue(stream, value)
      value is Double -> super.writeValue(stream, value)
      value is DoubleArray -> super.writeValue(stream, value)
      value is FloatArray -> super.writeValue(stream, value)
      value is Int -> super.writeValue(stream, value)
      value is IntArray -> super.writeValue(stream, value)
      value is List<*> -> super.writeValue(stream, value)
      value is Long -> super.writeValue(stream, value)
      value is LongArray -> super.writeValue(stream, value)
      value is Map<*, *> -> super.writeValue(stream, value)
      value is String -> super.writeValue(stream, value)
      value == null -> super.writeValue(stream, value)
      registrar.instanceManager.containsInstance(value) -> {
        // 128 is the same tag readValueOfType checks. getIdentifierForStrongReference also pins
        // the object in the strong map until Dart releases it.
        stream.write(128)
        writeValue(stream, registrar.instanceManager.getIdentifierForStrongReference(value))
      }
      else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass.name}'")
    }
  }
}
