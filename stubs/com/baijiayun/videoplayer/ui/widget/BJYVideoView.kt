// Stand-in for the Baijiayun SDK's video view with its controls (a renderer, not served): draws nothing;
// its one child is the screen toggle, whose tap reaches the component event listener as -80006.
package com.baijiayun.videoplayer.ui.widget

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.baijiayun.videoplayer.IBJYVideoPlayer
import com.baijiayun.videoplayer.event.BundlePool
import com.baijiayun.videoplayer.render.AspectRatio

class BJYVideoView(context: Context) : FrameLayout(context) {
  var aspectRatio = AspectRatio.AspectRatio_FIT_PARENT
  private var player: IBJYVideoPlayer? = null
  private var listener: ((Int, Bundle?) -> Unit)? = null
  private var landscape = false

  init {
    addView(View(context).apply { setOnClickListener { listener?.invoke(-80006, BundlePool.obtain(!landscape)) } })
  }

  fun initPlayer(player: IBJYVideoPlayer, autoPlay: Boolean, startPosition: Int) { this.player = player }

  fun sendCustomEvent(code: Int, bundle: Bundle?) {
    if (code == -80006) landscape = bundle?.getBoolean(BundlePool.KEY) == true
  }

  fun setComponentEventListener(listener: (Int, Bundle?) -> Unit) { this.listener = listener }

  fun setupOnlineVideoWithId(videoId: Long, token: String) { player?.setupOnlineVideo(videoId, token) }

  fun onDestroy() { player = null }
}
