// Stand-in for the Baijiayun downloader (a video cloud client, not served): no cloud is reached and
// no media is fetched. A task made with a token runs in steps on the main looper, reporting progress,
// pause, finish and delete, and keeps its record in the target folder.
package com.baijiayun.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.baijiayun.download.constant.DownloadType
import com.baijiayun.download.constant.TaskStatus
import io.reactivex.Observable
import java.io.File
import java.io.IOException
import java.util.Properties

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
  fun onError(task: DownloadTask, e: Exception)
}

class DownloadTask internal constructor(
  private val manager: DownloadManager,
  private val record: File,
  val downloadType: DownloadType,
  val videoDownloadInfo: VideoDownloadInfo,
  var taskStatus: TaskStatus = TaskStatus.New,
  var downloadedLength: Long = 0
) {
  /** The stand-in's nominal media size, fetched in two steps. */
  val totalLength = 1L shl 20
  private var listener: DownloadListener? = null
  private val handler = Handler(Looper.getMainLooper())

  fun setDownloadListener(listener: DownloadListener) { this.listener = listener }

  fun start() {
    if (taskStatus == TaskStatus.Finish || taskStatus == TaskStatus.Downloading || taskStatus == TaskStatus.Cancel) return
    taskStatus = TaskStatus.Downloading
    handler.postDelayed(::step, STEP_MILLIS)
  }

  private fun step() {
    if (taskStatus != TaskStatus.Downloading) return
    downloadedLength = minOf(totalLength, downloadedLength + totalLength / 2)
    if (downloadedLength == totalLength) taskStatus = TaskStatus.Finish
    try {
      save()
    } catch (e: IOException) {
      taskStatus = TaskStatus.Error
      return listener?.onError(this, e) ?: Unit
    }
    if (taskStatus == TaskStatus.Finish) return listener?.onFinish(this) ?: Unit
    listener?.onProgress(this)
    handler.postDelayed(::step, STEP_MILLIS)
  }

  fun pause() {
    if (taskStatus != TaskStatus.Downloading) return
    taskStatus = TaskStatus.Pause
    save()
    handler.post { listener?.onPaused(this) }
  }

  fun deleteFiles() {
    manager.tasks.values.remove(this)
    record.delete()
    taskStatus = TaskStatus.Cancel
    handler.post { listener?.onDeleted(this) }
  }

  private fun save() = record.outputStream().use {
    Properties().apply {
      setProperty("type", downloadType.name)
      setProperty("videoId", "${videoDownloadInfo.videoId}")
      setProperty("roomId", "${videoDownloadInfo.roomId}")
      setProperty("sessionId", "${videoDownloadInfo.sessionId}")
      setProperty("status", taskStatus.name)
      setProperty("downloaded", "$downloadedLength")
    }.store(it, null)
  }

  internal companion object {
    const val STEP_MILLIS = 100L

    fun load(manager: DownloadManager, record: File) = Properties().run {
      record.inputStream().use { load(it) }
      DownloadTask(manager, record, DownloadType.valueOf(getProperty("type")),
        VideoDownloadInfo(getProperty("videoId").toLong(), getProperty("roomId").toLong(), getProperty("sessionId").toLong()),
        TaskStatus.valueOf(getProperty("status")), getProperty("downloaded").toLong())
    }
  }
}

class DownloadManager private constructor() {
  internal val tasks = LinkedHashMap<String, DownloadTask>()
  private var folder = File(".")

  fun setTargetFolder(path: String) { folder = File(path).apply { mkdirs() } }

  /** Replaces the tasks with those whose records are in the target folder. */
  fun loadDownloadInfo() = synchronized(tasks) {
    tasks.clear()
    folder.listFiles { file -> file.name.endsWith(".task") }?.forEach { tasks[it.name.removeSuffix(".task")] = DownloadTask.load(this, it) }
  }

  fun getAllTasks() = synchronized(tasks) { tasks.values.toList() }

  fun newVideoDownloadTask(key: String, videoId: Long, token: String?, extra: String) =
    newTask(key, token, DownloadType.VIDEO, VideoDownloadInfo(videoId, 0, 0))

  fun newPlaybackDownloadTask(key: String, roomId: Long, sessionId: Long, token: String?, extra: String) =
    newTask(key, token, DownloadType.PLAYBACK, VideoDownloadInfo(0, roomId, sessionId))

  private fun newTask(key: String, token: String?, type: DownloadType, info: VideoDownloadInfo) = Observable.fromCallable {
    require(!token.isNullOrEmpty()) { "no token: the video cloud refuses the task $key" }
    synchronized(tasks) { tasks.getOrPut(key) { DownloadTask(this, File(folder, "$key.task"), type, info) } }
  }

  fun getTaskByVideoId(videoId: Long) =
    getAllTasks().find { it.downloadType == DownloadType.VIDEO && it.videoDownloadInfo.videoId == videoId }

  fun getTaskByRoom(roomId: Long, sessionId: Long) = getAllTasks().find {
    it.downloadType == DownloadType.PLAYBACK && it.videoDownloadInfo.roomId == roomId && it.videoDownloadInfo.sessionId == sessionId
  }

  companion object {
    private var instance: DownloadManager? = null

    @JvmStatic
    fun getInstance(context: Context) = instance ?: DownloadManager().also { instance = it }
  }
}
