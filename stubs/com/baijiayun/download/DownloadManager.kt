// Stand-in for the Baijiayun downloader (a video cloud client, not served): fetches nothing.
package com.baijiayun.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.baijiayun.download.constant.DownloadType
import com.baijiayun.download.constant.TaskStatus
import io.reactivex.Observable

enum class VideoDefinition(val type: Int) { SD(0) }

class VideoDownloadInfo(val videoId: Long, val roomId: Long, val sessionId: Long) {
  val definition = VideoDefinition.SD
  val videoDuration = 0
}

interface DownloadListener {
  fun onProgress(task: DownloadTask)
  fun onPaused(task: DownloadTask)
  fun onFinish(task: DownloadTask)
  fun onDeleted(task: DownloadTask)
}

class DownloadTask(val downloadType: DownloadType, val videoDownloadInfo: VideoDownloadInfo) {
  var taskStatus = TaskStatus.New
  val totalLength = 1L shl 20
  var downloadedLength = 0L
  private var listener: DownloadListener? = null
  private val handler = Handler(Looper.getMainLooper())

  fun setDownloadListener(listener: DownloadListener) { this.listener = listener }

  fun start() {
    if (taskStatus != TaskStatus.New && taskStatus != TaskStatus.Pause) return
    taskStatus = TaskStatus.Downloading
    handler.postDelayed(::step, 100)
  }

  /**
   * Each step adds half of the fixed 1 MiB length every 100 ms, so a task finishes after two steps
   * without transferring anything. The real downloader fetches the file instead.
   */
  private fun step() {
    if (taskStatus != TaskStatus.Downloading) return
    downloadedLength += totalLength / 2
    if (downloadedLength < totalLength) handler.postDelayed(::step, 100) else taskStatus = TaskStatus.Finish
    listener?.run { if (taskStatus == TaskStatus.Finish) onFinish(this@DownloadTask) else onProgress(this@DownloadTask) }
  }

  fun pause() {
    if (taskStatus != TaskStatus.Downloading) return
    taskStatus = TaskStatus.Pause
    handler.post { listener?.onPaused(this) }
  }

  fun deleteFiles() {
    taskStatus = TaskStatus.Cancel
    handler.post { listener?.onDeleted(this) }
  }
}

class DownloadManager private constructor() {
  private val tasks = LinkedHashMap<String, DownloadTask>()
  private var folder = ""

  fun setTargetFolder(path: String) = synchronized(tasks) {
    if (path != folder) tasks.clear()
    folder = path
  }

  fun loadDownloadInfo() {}

  fun getAllTasks() = synchronized(tasks) { tasks.values.filter { it.taskStatus != TaskStatus.Cancel } }

  fun newVideoDownloadTask(key: String, videoId: Long, token: String?, extra: String) =
    newTask(key, token, DownloadType.VIDEO, VideoDownloadInfo(videoId, 0, 0))

  fun newPlaybackDownloadTask(key: String, roomId: Long, sessionId: Long, token: String?, extra: String) =
    newTask(key, token, DownloadType.PLAYBACK, VideoDownloadInfo(0, roomId, sessionId))

  private fun newTask(key: String, token: String?, type: DownloadType, info: VideoDownloadInfo) = Observable.fromCallable {
    require(!token.isNullOrEmpty()) { "no token: the video cloud refuses $key" }
    synchronized(tasks) { tasks[key]?.takeIf { it.taskStatus != TaskStatus.Cancel } ?: DownloadTask(type, info).also { tasks[key] = it } }
  }

  fun getTaskByVideoId(videoId: Long) = getAllTasks().find { it.downloadType == DownloadType.VIDEO && it.videoDownloadInfo.videoId == videoId }

  fun getTaskByRoom(roomId: Long, sessionId: Long) = getAllTasks().find {
    it.downloadType == DownloadType.PLAYBACK && it.videoDownloadInfo.roomId == roomId && it.videoDownloadInfo.sessionId == sessionId
  }

  companion object {
    private var instance: DownloadManager? = null

    @JvmStatic
    fun getInstance(context: Context) = instance ?: DownloadManager().also { instance = it }
  }
}
