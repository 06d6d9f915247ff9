package com.baijiayun.flutter.bjy_playbackui_flutter

import android.content.Context

import com.baijiayun.download.DownloadManager
import com.baijiayun.videoplayer.VideoPlayerFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Channel "bjy_playbackui_flutter" runs the download functions and sends their events back as
 * "onDownloadEvent"; views of type VIEW_TYPE are NativePlayerViews, each with its own channel.
 */
class BjyPlaybackuiFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var downloadManager: DownloadManager

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        downloadManager = initDownloadManager(binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, "bjy_playbackui_flutter")
        channel.setMethodCallHandler(this)
        binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
                val params = args as Map<*, *>
                return NativePlayerView(
                    context!!,
                    VideoPlayerFactory.createPlayer(context),
                    MethodChannel(binding.binaryMessenger, "$VIEW_TYPE/$viewId"),
                    params["videoId"] as String,
                    params["token"] as String? ?: "",
                    params["isLandscape"] == true,
                    params["offline"] == true,
                    params["aspectRatio"] as Int? ?: 1
                )
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val videoId = call.argument<String>("videoId")
        val roomId = call.argument<String>("roomId")
        val sessionId = call.argument<String>("sessionId")
        val callback: (HashMap<String, Any>) -> Unit = { channel.invokeMethod("onDownloadEvent", it) }
        when (call.method) {
            "getAllDownloadInfo" -> return result.success(downloadManager.getAllDownloadInfo())
            "downloadVideo" -> downloadManager.downloadVideo(videoId!!, call.argument("token"), callback)
            "downloadPlayback" -> downloadManager.downloadPlayback(roomId!!, sessionId, call.argument("token"), callback)
            "start" -> if (videoId != null) downloadManager.start(videoId) else downloadManager.start(roomId!!, sessionId)
            "pause" -> if (videoId != null) downloadManager.pause(videoId) else downloadManager.pause(roomId!!, sessionId)
            "cancelAndDelete" ->
                if (videoId != null) downloadManager.cancelAndDelete(videoId) else downloadManager.cancelAndDelete(roomId!!, sessionId)
            else -> return result.notImplemented()
        }
        result.success(null)
    }

    companion object {
        const val VIEW_TYPE = "bjy_playbackui_flutter/player_view"
    }
}
