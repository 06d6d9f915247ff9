/*
 * Provides the messaging core: reply wrapping, handler setup, sends to Dart, an instance manager
 * keyed by long identifiers that Dart shares, and the proxy api base. Dart-created objects arrive
 * through pigeon_defaultConstructor with an identifier Dart chose. Host-created objects get
 * identifiers from 65536 upward and are announced through pigeon_newInstance. The manager holds
 * objects weakly, pins them strongly while Dart uses them, and reports collected ones every 3
 * seconds.
 */
package com.selmelia.flutter_baijiayun_android

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * A success reply is one element and an error reply is three (code, message, details). sendToDart
 * tells them apart by size.
 */
private fun wrapResult(result: Any?): List<Any?> {
  return listOf(result)
}

internal fun wrapError(exception: Throwable): List<Any?> {
  return if (exception is BaijiayunError) {
    listOf(
      exception.code,
      exception.message,
      exception.details
    )
  } else {
    // For other exceptions, the class simple name becomes the code and the cause and stack trace
    // go into details.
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

class BaijiayunError(val code: String, override val message: String? = null, val details: Any? = null) : Throwable()

open class BaijiayunPigeonCodec : StandardMessageCodec()

private const val PREFIX = "dev.flutter.pigeon.flutter_baijiayun_android."

private fun setUpHandler(messenger: BinaryMessenger, channel: String, codec: MessageCodec<Any>, body: ((List<Any?>) -> Unit)?) =
  BasicMessageChannel(messenger, PREFIX + channel, codec).setMessageHandler(body?.let {
    { message: Any?, reply: (Any?) -> Unit ->
      reply(try { it(message as List<Any?>); wrapResult(null) } catch (exception: Throwable) { wrapError(exception) })
    }
  })

private fun sendToDart(messenger: BinaryMessenger, channel: String, codec: MessageCodec<Any>, args: List<Any?>, callback: (Result<Unit>) -> Unit) =
  BasicMessageChannel(messenger, PREFIX + channel, codec).send(args) {
    callback(when {
      // A reply that is not a list, such as null when Dart has no handler on the channel, is
      // reported as channel-error.
      it !is List<*> -> Result.failure(createConnectionError(PREFIX + channel))
      it.size > 1 -> Result.failure(BaijiayunError(it[0] as String, it[1] as String?, it[2]))
      else -> Result.success(Unit)
    })
  }

class BaijiayunPigeonInstanceManager private constructor(private val finalizationListener: PigeonFinalizationListener) {
  interface PigeonFinalizationListener {
    fun onFinalize(identifier: Long)
  }

  /**
   * Keeps the identifier so that a cleared reference taken from the queue can be traced back to
   * its map entry.
   */
  private class Ref(instance: Any, val identifier: Long, queue: ReferenceQueue<Any>) : WeakReference<Any>(instance, queue)

  /**
   * As a WeakHashMap, it compares keys with equals, so equal objects share one identifier.
   */
  private val identifiers = WeakHashMap<Any, Long>()
  private val weakInstances = HashMap<Long, Ref>()
  /**
   * Pins objects while Dart may still use them. remove drops only this pin, and the weak entry
   * stays until the object is collected.
   */
  private val strongInstances = HashMap<Long, Any>()
  private val referenceQueue = ReferenceQueue<Any>()
  private val handler = Handler(Looper.getMainLooper())
  /**
   * For example, the first host object gets 65536 and the next gets 65537.
   */
  private var nextIdentifier = 65536L

  init {
    releaseAllFinalizedInstances()
  }

  companion object {
    fun create(finalizationListener: PigeonFinalizationListener) = BaijiayunPigeonInstanceManager(finalizationListener)
  }

  fun remove(identifier: Long) = strongInstances.remove(identifier)

  fun getIdentifierForStrongReference(instance: Any?): Long? {
    // Returns null for a null or unregistered instance. Otherwise it pins the instance again.
    val identifier = identifiers[instance ?: return null] ?: return null
    strongInstances[identifier] = instance
    return identifier
  }

  fun addDartCreatedInstance(instance: Any, identifier: Long) {
    // A failed require throws IllegalArgumentException, which setUpHandler returns to Dart as an
    // error reply.
    require(identifier >= 0 && !weakInstances.containsKey(identifier)) { "Identifier $identifier is taken." }
    identifiers[instance] = identifier
    weakInstances[identifier] = Ref(instance, identifier, referenceQueue)
    strongInstances[identifier] = instance
  }

  fun addHostCreatedInstance(instance: Any) = nextIdentifier++.also { addDartCreatedInstance(instance, it) }

  fun getInstance(identifier: Long) = weakInstances[identifier]?.get()

  fun containsInstance(instance: Any?) = identifiers.containsKey(instance)

  /**
   * The listener is not notified. References already queued then fail the remove check, so they
   * produce no onFinalize.
   */
  fun clear() {
    identifiers.clear()
    weakInstances.clear()
    strongInstances.clear()
  }

  private fun releaseAllFinalizedInstances() {
    while (true) {
      val ref = referenceQueue.poll() as Ref? ?: break
      // The two-argument remove succeeds only if this exact Ref is still mapped, so a reference
      // orphaned by clear is skipped.
      if (weakInstances.remove(ref.identifier, ref)) finalizationListener.onFinalize(ref.identifier)
    }
    // Reschedules itself every 3000 ms on the main looper, with no stop.
    handler.postDelayed(::releaseAllFinalizedInstances, 3000)
  }
}

class BaijiayunPigeonInstanceManagerApi(val binaryMessenger: BinaryMessenger) {
  companion object {
    private val codec = BaijiayunPigeonCodec()

    fun setUpMessageHandlers(binaryMessenger: BinaryMessenger, instanceManager: BaijiayunPigeonInstanceManager?) {
      setUpHandler(binaryMessenger, "PigeonInternalInstanceManager.removeStrongReference", codec,
        instanceManager?.let { { args -> it.remove(args[0] as Long) } })
      setUpHandler(binaryMessenger, "PigeonInternalInstanceManager.clear", codec, instanceManager?.let { { _ -> it.clear() } })
    }
  }

  fun removeStrongReference(identifierArg: Long, callback: (Result<Unit>) -> Unit) =
    sendToDart(binaryMessenger, "PigeonInternalInstanceManager.removeStrongReference", codec, listOf(identifierArg), callback)
}

abstract class PigeonProxyApi<T : Any>(val pigeonRegistrar: BaijiayunPigeonProxyApiRegistrar, private val className: String) {
  abstract fun pigeon_defaultConstructor(): T

  fun pigeon_newInstance(pigeon_instanceArg: T, callback: (Result<Unit>) -> Unit) = with(pigeonRegistrar) {
    when {
      ignoreCallsToDart -> callback(Result.failure(BaijiayunError("ignore-calls-error", "Calls to Dart are being ignored.", "")))
      // An object that is already known succeeds at once without a message to Dart.
      instanceManager.containsInstance(pigeon_instanceArg) -> callback(Result.success(Unit))
      else -> sendToDart(binaryMessenger, "$className.pigeon_newInstance", codec,
        listOf(instanceManager.addHostCreatedInstance(pigeon_instanceArg)), callback)
    }
  }
}

private fun setUpProxyApi(binaryMessenger: BinaryMessenger, className: String, api: PigeonProxyApi<*>?) =
  setUpHandler(binaryMessenger, "$className.pigeon_defaultConstructor", api?.pigeonRegistrar?.codec ?: BaijiayunPigeonCodec(),
    api?.let { { args -> it.pigeonRegistrar.instanceManager.addDartCreatedInstance(it.pigeon_defaultConstructor(), args[0] as Long) } })

abstract class PigeonApiVideoPlayer(registrar: BaijiayunPigeonProxyApiRegistrar) : PigeonProxyApi<VideoPlayer>(registrar, "VideoPlayer") {
  companion object {
    fun setUpMessageHandlers(binaryMessenger: BinaryMessenger, api: PigeonApiVideoPlayer?) = setUpProxyApi(binaryMessenger, "VideoPlayer", api)
  }
}

abstract class PigeonApiVideoDownloadManager(registrar: BaijiayunPigeonProxyApiRegistrar) :
  PigeonProxyApi<VideoDownloadManager>(registrar, "VideoDownloadManager") {
  companion object {
    fun setUpMessageHandlers(binaryMessenger: BinaryMessenger, api: PigeonApiVideoDownloadManager?) =
      setUpProxyApi(binaryMessenger, "VideoDownloadManager", api)
  }
}
