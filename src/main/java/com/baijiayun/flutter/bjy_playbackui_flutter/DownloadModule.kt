/*
 * Wraps the BJY DownloadManager for a Flutter plugin: initDownloadManager points it at a folder
 * under the app's files directory and loads saved tasks, then extension functions create video or
 * playback download tasks, control existing tasks and flatten task data into string-keyed maps for
 * Dart. Task creation runs on the IO scheduler and delivers to the main thread, where the task is
 * started and given a listener that forwards events to the caller's callback. Videos are addressed
 * by a numeric video id, playbacks by room id plus session id, with an empty session id read as 0.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import android.content.Context
import android.text.TextUtils

import com.baijiayun.bjyutils.log.LPLogger
import com.baijiayun.download.DownloadManager
import com.baijiayun.download.DownloadTask
import com.baijiayun.download.constant.DownloadType

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

private const val TAG = "DownloadModule"

fun initDownloadManager(context: Context): DownloadManager {
    val downloadManager = DownloadManager.getInstance(context)
    downloadManager?.apply {
        // NativePlayerView sets the same folder for offline playback, so both must agree for
        // finished downloads to be found.
        setTargetFolder(File(context.filesDir, "download").absolutePath)
        loadDownloadInfo()
        LPLogger.e(TAG, "下载模块初始化 $this")
    }
    return downloadManager
}

fun DownloadManager.getAllDownloadInfo(): MutableList<HashMap<String, Any>> {
    return getAllTasks().map {
        hashMapOf<String, Any>().apply {
            // type is 0 for DownloadType.VIDEO and 1 for every other type; ids are sent as
            // strings, e.g. videoId 123 becomes "123", and definition is a string here while
            // fillTask puts the raw type value.
            put("type", if (it.downloadType == DownloadType.VIDEO) 0 else 1)
            with(it.videoDownloadInfo) {
                put("videoId", videoId.toString())
                put("roomId", roomId.toString())
                put("sessionId", sessionId.toString())
            }
            put("status", it.taskStatus.type)
            put("downloadedLength", it.downloadedLength)
            put("totalLength", it.totalLength)
            put("definition", it.videoDownloadInfo.definition.type.toString())
            put("duration", it.videoDownloadInfo.videoDuration)
        }
    }.toMutableList()
}

/**
 * The task key is "video_" plus the id, e.g. "42" gives "video_42"; videoId.toLong() runs before
 * the Rx chain is built, so a non-numeric id throws here instead of reaching the error callback.
 * The returned Disposable lets the caller drop the subscription.
 */
fun DownloadManager.downloadVideo(
    videoId: String,
    token: String?,
    callback: ((HashMap<String, Any>) -> Unit)? = null
): Disposable = newVideoDownloadTask("video_$videoId", videoId.toLong(), token, "")
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe({
        // The task is started before its listener is attached, and DownloadVideoListener turns
        // later task events into callback maps.
        it.start()
        it.setDownloadListener(DownloadVideoListener(callback))
    }, { e ->
        LPLogger.d(TAG, "downloadVideo: throwable=$e")
        // 回调Flutter
        @Suppress("UNCHECKED_CAST")
        val data = HashMap<String, Any?>(3)
            .apply {
                // No task exists on this path, so the callback gets a single map with keepAlive
                // false and the throwable's message as errorMsg.
                put("keepAlive", false)
                put("event", "onError")
                put("errorMsg", e.message)
            } as HashMap<String, Any>
        callback?.invoke(data)
    })

fun DownloadManager.downloadPlayback(
    roomId: String,
    sessionId: String?,
    token: String?,
    callback: ((HashMap<String, Any>) -> Unit)? = null
): Disposable {
    // A null or empty sessionId becomes 0, e.g. roomId "100" with no session gives key
    // "playback_100_0"; a non-numeric roomId or sessionId throws NumberFormatException.
    val sid = if (TextUtils.isEmpty(sessionId)) 0L else sessionId!!.toLong()
    LPLogger.e(TAG, "downloadPlayback roomId=${roomId}, sessionId=${sid}, $this")
    return newPlaybackDownloadTask("playback_${roomId}_$sid", roomId.toLong(), sid, token, "")
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            it.start()
            it.setDownloadListener(DownloadPlaybackListener(callback))
        }) { e ->
            LPLogger.d(TAG, "downloadPlayback: throwable=$e")
            // 回调Flutter
            @Suppress("UNCHECKED_CAST")
            val data = HashMap<String, Any?>(3)
                .apply {
                    put("event", "onError")
                    put("errorMsg", e.message)
                    put("keepAlive", false)
                } as HashMap<String, Any>
            callback?.invoke(data)
        }
}

/**
 * When no task matches, the safe call makes this do nothing, as in the pause and cancelAndDelete
 * overloads; the id still has to parse as a Long.
 */
fun DownloadManager.start(videoId: String) {
    this.getTaskByVideoId(videoId.toLong())?.start()
}

/**
 * Reads sessionId the same way as downloadPlayback, so the lookup reaches the task that call
 * created.
 */
fun DownloadManager.start(roomId: String, sessionId: String?) {
    val sid = if (TextUtils.isEmpty(sessionId)) 0L else sessionId!!.toLong()
    this.getTaskByRoom(roomId.toLong(), sid)?.start()
}

fun DownloadManager.pause(videoId: String) {
    this.getTaskByVideoId(videoId.toLong())?.pause()
}

fun DownloadManager.pause(roomId: String, sessionId: String?) {
    val sid = if (TextUtils.isEmpty(sessionId)) 0L else sessionId!!.toLong()
    this.getTaskByRoom(roomId.toLong(), sid)?.pause()
}

/**
 * Both cancelAndDelete overloads only call deleteFiles on the task found.
 */
fun DownloadManager.cancelAndDelete(videoId: String) {
    getTaskByVideoId(videoId.toLong())?.deleteFiles()
}

fun DownloadManager.cancelAndDelete(roomId: String, sessionId: String?) {
    val sid = if (TextUtils.isEmpty(sessionId)) 0L else sessionId!!.toLong()
    this.getTaskByRoom(roomId.toLong(), sid)?.deleteFiles()
}

/**
 * Puts a snapshot of the task under map["task"], replacing any earlier entry there.
 */
internal fun fillTask(
    map: HashMap<String, Any>,
    downloadTask: DownloadTask
) {
    val task = hashMapOf<String, Any>()
    with(task) {
        put("videoId", downloadTask.videoDownloadInfo.videoId.toString())
        put("roomId", downloadTask.videoDownloadInfo.roomId.toString())
        put("sessionId", downloadTask.videoDownloadInfo.sessionId.toString())
        put("status", downloadTask.taskStatus.type)
        put("definition", downloadTask.videoDownloadInfo.definition.type)
        put("duration", downloadTask.videoDownloadInfo.videoDuration)
    }
    map["task"] = task

}

/**
 * Puts the event name and current downloaded and total lengths under map["state"], so one map can
 * carry both a task snapshot and a progress state.
 */
internal fun fillState(
    map: HashMap<String, Any>,
    downloadTask: DownloadTask,
    event: String
) {
    val state = hashMapOf<String, Any>()
    with(state) {
        put("event", event)
        put("downloadedLength", downloadTask.downloadedLength)
        put("totalLength", downloadTask.totalLength)
    }
    map["state"] = state

}
