/*
 * Wires up the Pigeon proxy API for the video player and download manager. On attach, a
 * ProxyApiRegistrar is set up on the engine's messenger. A view factory is registered that looks
 * players up in the registrar's instance manager. The registrar is kept until detach tears it
 * down. When Dart constructs a VideoPlayer or VideoDownloadManager, the overrides here build the
 * Kotlin object that Dart's identifier then refers to.
 */
package com.selmelia.flutter_baijiayun_android

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView

class VideoPlayer(context: Context) {
  /**
   * The view is created along with the player, so repeated lookups for one player return the same
   * view.
   */
  private val platformView = VideoPlayerPlatformView(context)

  fun getPlatformView(): PlatformView? = platformView
}

class VideoDownloadManager

class ProxyApiRegistrar(binaryMessenger: BinaryMessenger, val context: Context) : BaijiayunPigeonProxyApiRegistrar(binaryMessenger) {
  override fun getPigeonApiVideoPlayer() = object : PigeonApiVideoPlayer(this@ProxyApiRegistrar) {
    // Uses the application context from the plugin binding, not an activity.
    override fun pigeon_defaultConstructor() = VideoPlayer(context)
  }

  override fun getPigeonApiVideoDownloadManager() = object : PigeonApiVideoDownloadManager(this@ProxyApiRegistrar) {
    override fun pigeon_defaultConstructor() = VideoDownloadManager()
  }
}

class FlutterBaijiayunAndroidPlugin : FlutterPlugin {
  var registrar: ProxyApiRegistrar? = null
    private set

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val registrar = ProxyApiRegistrar(binding.binaryMessenger, binding.applicationContext)
    registrar.setUp()
    // A view's creation argument is a player's identifier in this instance manager. An unknown
    // identifier makes the factory throw IllegalStateException.
    binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, FlutterViewFactory(registrar.instanceManager))
    // Stored only after setUp has returned, so the field stays null if setUp throws.
    this.registrar = registrar
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    registrar?.tearDown()
    registrar = null
  }

  companion object {
    const val VIEW_TYPE = "flutter_baijiayun_android/video_player"
  }
}
