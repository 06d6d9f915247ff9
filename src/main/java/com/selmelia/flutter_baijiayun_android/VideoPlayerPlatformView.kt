/*
 * Wraps a player view from VideoPlayerFactory so Flutter can embed it as a platform view. getView
 * always returns the one instance created at construction.
 */
package com.selmelia.flutter_baijiayun_android

import android.content.Context
import android.view.View

import com.baijiayun.videoplayer.VideoPlayerFactory
import com.baijiayun.videoplayer.widget.BJYPlayerView

import io.flutter.plugin.platform.PlatformView

class VideoPlayerPlatformView(val context: Context) : PlatformView {
    val playerView: BJYPlayerView = VideoPlayerFactory.createPlayerView(context)


    override fun getView(): View {
        return playerView
    }

    override fun dispose() {

    }
}
