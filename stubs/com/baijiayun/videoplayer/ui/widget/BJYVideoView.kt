// Stand-in for the Baijiayun SDK's video view (a renderer, not served): its child is the screen toggle.
package com.baijiayun.videoplayer.ui.widget

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.baijiayun.videoplayer.IBJYVideoPlayer
import com.baijiayun.videoplayer.PlayerError
import com.baijiayun.videoplayer.render.AspectRatio

class BJYVideoView(context: Context) : FrameLayout(context) {
  var aspectRatio = AspectRatio.AspectRatio_FIT_PARENT
  private var player: IBJYVideoPlayer? = null
  private var listener: ((Int, Bundle?) -> Unit)? = null

  init {
    addView(View(context).apply { setOnClickListener { listener?.invoke(-80006, null) } })
  }

  fun initPlayer(player: IBJYVideoPlayer, autoPlay: Boolean, startPosition: Int) { this.player = player }

  fun sendCustomEvent(code: Int, bundle: Bundle?) {}

  fun setComponentEventListener(listener: (Int, Bundle?) -> Unit) { this.listener = listener }

  /**
   * Here only an empty token fails, and nothing is loaded, unlike the real view, which loads the
   * video online.
   */
  fun setupOnlineVideoWithId(videoId: Long, token: String) =
    player?.setup(0, if (token.isEmpty()) PlayerError(401, "no token for video $videoId") else null)

  fun onDestroy() { player = null }
}
