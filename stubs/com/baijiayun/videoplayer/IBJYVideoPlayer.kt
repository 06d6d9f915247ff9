// Stand-in for the Baijiayun video player SDK (a renderer and video cloud, not served): nothing is
// fetched or rendered; setting a video up reports a status and a playing time to the listeners.
package com.baijiayun.videoplayer

import android.content.Context
import com.baijiayun.download.VideoDownloadInfo
import com.baijiayun.videoplayer.widget.BJYPlayerView

enum class PlayerStatus { STATE_PREPARED, STATE_ERROR }

class PlayerError(val code: Int, val message: String)

class IBJYVideoPlayer internal constructor() {
  private val statusListeners = ArrayList<(PlayerStatus) -> Unit>()
  private val timeListeners = ArrayList<(Int, Int) -> Unit>()
  private val errorListeners = ArrayList<(PlayerError) -> Unit>()

  fun addOnPlayerStatusChangeListener(listener: (PlayerStatus) -> Unit) { statusListeners += listener }
  fun addOnPlayingTimeChangeListener(listener: (Int, Int) -> Unit) { timeListeners += listener }
  fun addOnPlayerErrorListener(listener: (PlayerError) -> Unit) { errorListeners += listener }

  fun setupLocalVideoWithDownloadModel(info: VideoDownloadInfo) = prepare(info.videoDuration)

  /** No video cloud answers without a token. */
  internal fun setupOnlineVideo(videoId: Long, token: String) {
    if (token.isNotEmpty()) return prepare(0)
    statusListeners.forEach { it(PlayerStatus.STATE_ERROR) }
    errorListeners.forEach { it(PlayerError(401, "no token for video $videoId")) }
  }

  private fun prepare(duration: Int) {
    statusListeners.forEach { it(PlayerStatus.STATE_PREPARED) }
    timeListeners.forEach { it(0, duration) }
  }
}

object VideoPlayerFactory {
  fun createPlayerView(context: Context) = BJYPlayerView(context)
  fun createPlayer(context: Context) = IBJYVideoPlayer()
}
