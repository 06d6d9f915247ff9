// Stand-in for the Baijiayun player SDK (a renderer and video cloud, not served): plays nothing.
package com.baijiayun.videoplayer

import android.content.Context
import com.baijiayun.download.VideoDownloadInfo
import com.baijiayun.videoplayer.widget.BJYPlayerView

enum class PlayerStatus { STATE_PREPARED, STATE_ERROR }

class PlayerError(val code: Int, val message: String)

class IBJYVideoPlayer {
  private var status: (PlayerStatus) -> Unit = {}
  private var time: (Int, Int) -> Unit = { _, _ -> }
  private var error: (PlayerError) -> Unit = {}

  fun addOnPlayerStatusChangeListener(listener: (PlayerStatus) -> Unit) { status = listener }
  fun addOnPlayingTimeChangeListener(listener: (Int, Int) -> Unit) { time = listener }
  fun addOnPlayerErrorListener(listener: (PlayerError) -> Unit) { error = listener }

  /**
   * Reports prepared with duration 0 at once and plays nothing, whereas the real player opens the
   * downloaded video.
   */
  fun setupLocalVideoWithDownloadModel(info: VideoDownloadInfo) = setup(info.videoDuration, null)

  internal fun setup(duration: Int, e: PlayerError?) {
    status(if (e == null) PlayerStatus.STATE_PREPARED else PlayerStatus.STATE_ERROR)
    if (e == null) time(0, duration) else error(e)
  }
}

object VideoPlayerFactory {
  fun createPlayerView(context: Context) = BJYPlayerView(context)
  fun createPlayer(context: Context) = IBJYVideoPlayer()
}
