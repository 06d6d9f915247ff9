package com.selmelia.flutter_baijiayun_android

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.lang.ref.Reference
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * A successful reply is a one-element list.
 */
private fun wrapResult(result: Any?): List<Any?> {
  return listOf(result)
}

/**
 * An error reply always has three elements: code, message and details. Other throwables give their
 * class name, toString and cause with stack trace.
 */
internal fun wrapError(exception: Throwable): List<Any?> {
  return if (exception is BaijiayunError) {
    listOf(
      exception.code,
      exception.message,
      exception.details
    )
  } else {
    listOf(
      exception.javaClass.simpleName,
      exception.toString(),
      "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
  }
}

internal fun createConnectionError(channelName: String): BaijiayunError {
  return BaijiayunError("channel-error",  "Unable to establish connection on channel: '$channelName'.","")
}

class BaijiayunError(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()

open class BaijiayunPigeonCodec : StandardMessageCodec()

private const val PREFIX = "dev.flutter.pigeon.flutter_baijiayun_android."

/** Sets a handler on channel that replies what body returns, wrapped, or clears it when body is null. */
private fun setUpHandler(messenger: BinaryMessenger, channel: String, codec: MessageCodec<Any>, body: ((List<Any?>) -> Any?)?) {
  BasicMessageChannel(messenger, PREFIX + channel, codec).setMessageHandler(body?.let {
    BasicMessageChannel.MessageHandler { message, reply ->
      reply.reply(try { wrapResult(it(message as List<Any?>)) } catch (exception: Throwable) { wrapError(exception) })
    }
  })
}

/** Sends args to Dart on channel; no reply is a connection error, a three-element reply an error. */
private fun sendToDart(messenger: BinaryMessenger, channel: String, codec: MessageCodec<Any>, args: List<Any?>, callback: (Result<Unit>) -> Unit) {
  BasicMessageChannel(messenger, PREFIX + channel, codec).send(args) {
    callback(when {
      it !is List<*> -> Result.failure(createConnectionError(PREFIX + channel))
      it.size > 1 -> Result.failure(BaijiayunError(it[0] as String, it[1] as String?, it[2]))
      else -> Result.success(Unit)
    })
  }
}

/**
 * Maps identifiers to instances shared with Dart. Instances are held weakly, and strongly until Dart
 * removes its strong reference; a collected instance is reported through onFinalize.
 */
class BaijiayunPigeonInstanceManager private constructor(private val finalizationListener: PigeonFinalizationListener) {
  interface PigeonFinalizationListener {
    fun onFinalize(identifier: Long)
  }

  private val identifiers = WeakHashMap<Any, Long>()
  private val weakInstances = HashMap<Long, WeakReference<Any>>()
  private val strongInstances = HashMap<Long, Any>()
  private val referenceQueue = ReferenceQueue<Any>()
  private val weakReferencesToIdentifiers = HashMap<Reference<*>, Long>()
  private val handler = Handler(Looper.getMainLooper())
  private var nextIdentifier = MIN_HOST_CREATED_IDENTIFIER

  init {
    handler.postDelayed(::releaseAllFinalizedInstances, CLEAR_FINALIZED_WEAK_REFERENCES_INTERVAL)
  }

  companion object {
    private const val MIN_HOST_CREATED_IDENTIFIER = 65536L
    private const val CLEAR_FINALIZED_WEAK_REFERENCES_INTERVAL = 3000L

    fun create(finalizationListener: PigeonFinalizationListener) = BaijiayunPigeonInstanceManager(finalizationListener)
  }

  fun remove(identifier: Long): Any? = strongInstances.remove(identifier)

  fun getIdentifierForStrongReference(instance: Any?): Long? {
    val identifier = identifiers[instance ?: return null] ?: return null
    strongInstances[identifier] = instance
    return identifier
  }

  fun addDartCreatedInstance(instance: Any, identifier: Long) = addInstance(instance, identifier)

  fun addHostCreatedInstance(instance: Any): Long {
    require(!containsInstance(instance)) { "Instance of ${instance.javaClass} has already been added." }
    return nextIdentifier++.also { addInstance(instance, it) }
  }

  fun getInstance(identifier: Long): Any? = weakInstances[identifier]?.get()

  fun containsInstance(instance: Any?) = identifiers.containsKey(instance)

  fun clear() {
    identifiers.clear()
    weakInstances.clear()
    strongInstances.clear()
    weakReferencesToIdentifiers.clear()
  }

  private fun releaseAllFinalizedInstances() {
    while (true) {
      val identifier = weakReferencesToIdentifiers.remove(referenceQueue.poll() ?: break) ?: continue
      weakInstances.remove(identifier)
      strongInstances.remove(identifier)
      finalizationListener.onFinalize(identifier)
    }
    handler.postDelayed(::releaseAllFinalizedInstances, CLEAR_FINALIZED_WEAK_REFERENCES_INTERVAL)
  }

  private fun addInstance(instance: Any, identifier: Long) {
    require(identifier >= 0 && !weakInstances.containsKey(identifier)) { "Identifier $identifier is not free." }
    val weakReference = WeakReference(instance, referenceQueue)
    identifiers[instance] = identifier
    weakInstances[identifier] = weakReference
    weakReferencesToIdentifiers[weakReference] = identifier
    strongInstances[identifier] = instance
  }
}

class BaijiayunPigeonInstanceManagerApi(val binaryMessenger: BinaryMessenger) {
  companion object {
    private val codec = BaijiayunPigeonCodec()

    /** Handles Dart's removeStrongReference and clear, or clears the handlers when instanceManager is null. */
    fun setUpMessageHandlers(binaryMessenger: BinaryMessenger, instanceManager: BaijiayunPigeonInstanceManager?) {
      setUpHandler(binaryMessenger, "PigeonInternalInstanceManager.removeStrongReference", codec,
        instanceManager?.let { { args: List<Any?> -> it.remove(args[0] as Long); null } })
      setUpHandler(binaryMessenger, "PigeonInternalInstanceManager.clear", codec,
        instanceManager?.let { { _: List<Any?> -> it.clear(); null } })
    }
  }

  fun removeStrongReference(identifierArg: Long, callback: (Result<Unit>) -> Unit) =
    sendToDart(binaryMessenger, "PigeonInternalInstanceManager.removeStrongReference", codec, listOf(identifierArg), callback)
}

/** The proxy API of one class: Dart's pigeon_defaultConstructor, and pigeon_newInstance to Dart. */
abstract class PigeonProxyApi<T : Any>(val pigeonRegistrar: BaijiayunPigeonProxyApiRegistrar, private val className: String) {
  abstract fun pigeon_defaultConstructor(): T

  fun pigeon_newInstance(pigeon_instanceArg: T, callback: (Result<Unit>) -> Unit) {
    val registrar = pigeonRegistrar
    when {
      registrar.ignoreCallsToDart ->
        callback(Result.failure(BaijiayunError("ignore-calls-error", "Calls to Dart are being ignored.", "")))
      registrar.instanceManager.containsInstance(pigeon_instanceArg) -> callback(Result.success(Unit))
      else -> sendToDart(registrar.binaryMessenger, "$className.pigeon_newInstance", registrar.codec,
        listOf(registrar.instanceManager.addHostCreatedInstance(pigeon_instanceArg)), callback)
    }
  }
}

private fun setUpProxyApi(binaryMessenger: BinaryMessenger, className: String, api: PigeonProxyApi<*>?) =
  setUpHandler(binaryMessenger, "$className.pigeon_defaultConstructor", api?.pigeonRegistrar?.codec ?: BaijiayunPigeonCodec(),
    api?.let { { args: List<Any?> -> it.pigeonRegistrar.instanceManager.addDartCreatedInstance(it.pigeon_defaultConstructor(), args[0] as Long); null } })

abstract class PigeonApiVideoPlayer(pigeonRegistrar: BaijiayunPigeonProxyApiRegistrar) :
  PigeonProxyApi<VideoPlayer>(pigeonRegistrar, "VideoPlayer") {
  companion object {
    fun setUpMessageHandlers(binaryMessenger: BinaryMessenger, api: PigeonApiVideoPlayer?) =
      setUpProxyApi(binaryMessenger, "VideoPlayer", api)
  }
}

abstract class PigeonApiVideoDownloadManager(pigeonRegistrar: BaijiayunPigeonProxyApiRegistrar) :
  PigeonProxyApi<VideoDownloadManager>(pigeonRegistrar, "VideoDownloadManager") {
  companion object {
    fun setUpMessageHandlers(binaryMessenger: BinaryMessenger, api: PigeonApiVideoDownloadManager?) =
      setUpProxyApi(binaryMessenger, "VideoDownloadManager", api)
  }
}
