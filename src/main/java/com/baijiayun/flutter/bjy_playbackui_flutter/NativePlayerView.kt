/*
 * Embeds a BJYVideoView into Flutter as a platform view and bridges it to a MethodChannel. On
 * construction it sets the aspect ratio, binds the given player, sends the initial orientation to
 * the view, and registers listeners that forward orientation toggles, player status, playing time
 * and errors to Dart. It then plays either a finished local download found by video id or an
 * online video by id and token. dispose destroys the view.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View

import com.baijiayun.download.DownloadManager
import com.baijiayun.download.constant.TaskStatus
import com.baijiayun.videoplayer.IBJYVideoPlayer
import com.baijiayun.videoplayer.event.BundlePool
import com.baijiayun.videoplayer.render.AspectRatio
import com.baijiayun.videoplayer.ui.widget.BJYVideoView

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.File

class NativePlayerView(
    context: Context,
    videoPlayer: IBJYVideoPlayer,
    methodChannel: MethodChannel,
    videoId: String,
    token: String,
    isLandscape: Boolean,
    offline: Boolean,
    aspectRatio: Int = 1
) : PlatformView {
    /**
     * Created per platform view, returned from getView and destroyed in dispose.
     */
    private val videoPlayerView: BJYVideoView = BJYVideoView(context)
    // 是否横屏
    private var isLandscape: Boolean = isLandscape
    override fun getView(): View? {
        return videoPlayerView
    }

    override fun dispose() {
        Log.e("NativePlayerView", "dispose")
        videoPlayerView.onDestroy()
    }

    /**
     * aspectRatio 0 selects fill, and every other value, including the default 1, selects fit.
     */
    init {
        // 视频画面比例
        if (aspectRatio == 0) { // 填充父布局，视频可能拉伸、裁剪
            videoPlayerView.aspectRatio = AspectRatio.AspectRatio_FILL_PARENT
        } else { // 适应父布局，按视频原始比例显示
            videoPlayerView.aspectRatio = AspectRatio.AspectRatio_FIT_PARENT
        }
        // 绑定播放器
        videoPlayerView.initPlayer(videoPlayer, true, 0)
        // 隐藏播放器状态提示（缓冲中等）
        videoPlayerView.sendCustomEvent(-80037, BundlePool.obtain(false))
        // 设置初始横屏
        videoPlayerView.sendCustomEvent(
            -80006,
            BundlePool.obtain(this.isLandscape)
        )
        // 监听播放器UI内状态
        videoPlayerView.setComponentEventListener { eventCode: Int, bundle: Bundle? ->
            when (eventCode) {
                // 切换横竖屏
                -80006 -> {
                    // The flag is flipped locally and not read from the bundle, so starting in
                    // portrait (false), the first toggle sends true to Dart and the next sends
                    // false.
                    this.isLandscape = !this.isLandscape
                    Log.e("zrw", "isLandscape: ${this.isLandscape}")
                    methodChannel.invokeMethod("onToggleScreen", this.isLandscape)
                }
            }
        }
        // 监听播放器内状态
        videoPlayer.addOnPlayerStatusChangeListener { status ->
            methodChannel.invokeMethod("onPlayerStatus", status.name)
        }
        // 监听播放进度
        videoPlayer.addOnPlayingTimeChangeListener { currentTime: Int, duration: Int ->
            methodChannel.invokeMethod(
                "onPlayingTime",
                mutableMapOf(
                    "currentTime" to currentTime,
                    "duration" to duration
                )
            )
        }
        // 监听播放错误
        videoPlayer.addOnPlayerErrorListener { e ->
            methodChannel.invokeMethod(
                "onError",
                mutableMapOf(
                    "code" to e.code.toString(),
                    "message" to e.message
                )
            )
        }
        // 设置播放视频
        if (offline) { // 离线播放
            // Repeats the folder and loading steps of initDownloadManager so this lookup sees the
            // tasks that DownloadModule recorded.
            val downloadManager = DownloadManager.getInstance(context)
            downloadManager.setTargetFolder(File(context.filesDir, "download").absolutePath)
            downloadManager.loadDownloadInfo()
            // videoId has to be numeric in both branches, since toLong throws otherwise.
            val downloadTask = downloadManager.getTaskByVideoId(videoId.toLong())

            // Only a task in Finish state is played; a missing or unfinished download sends
            // onError with code "-1" to Dart and nothing is set up for playback.
            if (downloadTask == null || downloadTask.taskStatus != TaskStatus.Finish) {
                methodChannel.invokeMethod(
                    "onError",
                    mutableMapOf(
                        "code" to "-1",
                        "message" to "no local video info or not finish"
                    )
                )
                Log.e("NativePlayerView", "downloadTask is null or not finish")
            } else {
                // Local playback is set on the player with the task's saved video info, while
                // online playback is set on the view.
                videoPlayer.setupLocalVideoWithDownloadModel(downloadTask.videoDownloadInfo)
            }
        } else { // 在线播放
            videoPlayerView.setupOnlineVideoWithId(videoId.toLong(), token)
        }
    }
}
