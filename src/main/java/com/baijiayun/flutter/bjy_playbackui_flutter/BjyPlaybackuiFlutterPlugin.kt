/*
 * Bridges the video SDK's downloader and player to Dart. On attach it gets a DownloadManager and
 * opens the "bjy_playbackui_flutter" channel for download commands. It also registers a factory
 * that builds a NativePlayerView for each platform view Dart creates, and each view gets its own
 * channel. Download commands read their ids from the call arguments. Every download they start
 * reports back on the shared channel as "onDownloadEvent" calls.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import android.content.Context

import com.baijiayun.download.DownloadManager
import com.baijiayun.videoplayer.VideoPlayerFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformViewFactory

/** Download events go to Dart as "onDownloadEvent"; a player view's channel is "VIEW_TYPE/<viewId>". */
class BjyPlaybackuiFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var downloadManager: DownloadManager

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The manager is set before the handler is registered, so no call can reach onMethodCall
        // while this lateinit field is still unset.
        downloadManager = initDownloadManager(binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, "bjy_playbackui_flutter")
        channel.setMethodCallHandler(this)
        binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, object : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            // args is the creation map Dart sent. A missing videoId makes the String cast throw.
            // token defaults to "". isLandscape and offline are false unless they are exactly
            // true. A missing aspectRatio becomes 1. A null context makes context!! throw.
            override fun create(context: Context?, viewId: Int, args: Any?) = (args as Map<*, *>).let {
                NativePlayerView(
                    context!!, VideoPlayerFactory.createPlayer(context), MethodChannel(binding.binaryMessenger, "$VIEW_TYPE/$viewId"),
                    it["videoId"] as String, it["token"] as String? ?: "", it["isLandscape"] == true, it["offline"] == true,
                    it["aspectRatio"] as Int? ?: 1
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
        val token = call.argument<String>("token")
        // Built anew on each call, but it always forwards to the same channel, so events from
        // every task arrive at Dart as "onDownloadEvent" with the listener's map.
        val callback: (HashMap<String, Any>) -> Unit = { channel.invokeMethod("onDownloadEvent", it) }
        with(downloadManager) {
            // For start, pause and cancelAndDelete, a non-null videoId selects the video task.
            // Otherwise roomId and sessionId select the playback task, and roomId!! throws when
            // both ids are absent. getAllDownloadInfo returns early so that only one reply is
            // sent.
            when (call.method) {
                "getAllDownloadInfo" -> return result.success(getAllDownloadInfo())
                "downloadVideo" -> downloadVideo(videoId!!, token, callback)
                "downloadPlayback" -> downloadPlayback(roomId!!, sessionId, token, callback)
                "start" -> if (videoId != null) start(videoId) else start(roomId!!, sessionId)
                "pause" -> if (videoId != null) pause(videoId) else pause(roomId!!, sessionId)
                "cancelAndDelete" -> if (videoId != null) cancelAndDelete(videoId) else cancelAndDelete(roomId!!, sessionId)
                else -> return result.notImplemented()
            }
        }
        // Replies null as soon as the manager call returns, not when the download ends.
        result.success(null)
    }

    companion object {
        /**
         * Used to register the factory and as the prefix of each view's channel. For example, view
         * 3 talks on "bjy_playbackui_flutter/player_view/3".
         */
        const val VIEW_TYPE = "bjy_playbackui_flutter/player_view"
    }
}
