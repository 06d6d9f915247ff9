/*
 * Owns the codec and instance manager shared by every api on one messenger, and registers or
 * clears their message handlers. The instance manager is built in init with a listener that asks
 * Dart to drop its strong reference once a host object is collected. setUp installs the handlers
 * and tearDown replaces each of them with null.
 */
package com.selmelia.flutter_baijiayun_android

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

abstract class BaijiayunPigeonProxyApiRegistrar(
  val binaryMessenger: BinaryMessenger
) {

  private var _codec: MessageCodec<Any>? = null

  /**
   * Built on first read and reused afterwards, so every api on this registrar encodes through the
   * same codec and instance manager.
   */
  val codec: MessageCodec<Any>
    get() {
      if (_codec == null) {
          _codec = BaijiayunPigeonProxyApiBaseCodec(this)
      }
      return _codec!!
    }
    

  val instanceManager: BaijiayunPigeonInstanceManager
  
  init {
    val api = BaijiayunPigeonInstanceManagerApi(binaryMessenger)
    instanceManager = BaijiayunPigeonInstanceManager.create(
      object : BaijiayunPigeonInstanceManager.PigeonFinalizationListener {
        // Called from the instance manager's periodic poll on the main looper. A failed send is
        // only logged.
        override fun onFinalize(identifier: Long) {
          api.removeStrongReference(identifier) {
            if (it.isFailure) {
              Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
            }
          }
        }
      },
    )
  }

  /**
   * When true, pigeon_newInstance fails with "ignore-calls-error" without registering or sending
   * the object.
   */
  var ignoreCallsToDart = false

  abstract fun getPigeonApiVideoDownloadManager(): PigeonApiVideoDownloadManager

  abstract fun getPigeonApiVideoPlayer(): PigeonApiVideoPlayer

  fun setUp() {
    BaijiayunPigeonInstanceManagerApi.setUpMessageHandlers(binaryMessenger, instanceManager)
    PigeonApiVideoPlayer.setUpMessageHandlers(binaryMessenger, getPigeonApiVideoPlayer())
    PigeonApiVideoDownloadManager.setUpMessageHandlers(binaryMessenger, getPigeonApiVideoDownloadManager())

  }

  fun tearDown() {
    BaijiayunPigeonInstanceManagerApi.setUpMessageHandlers(binaryMessenger, null)
    PigeonApiVideoPlayer.setUpMessageHandlers(binaryMessenger, null)
    PigeonApiVideoDownloadManager.setUpMessageHandlers(binaryMessenger, null)

  }
}
