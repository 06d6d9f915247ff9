package com.baijiayun.flutter.bjy_playbackui_flutter

import com.baijiayun.download.DownloadListener
import com.baijiayun.download.DownloadTask

/**
 * Hands each download event to callback as a map with event, keepAlive (false once the task finished,
 * failed or was deleted), and the task and state that fillTask and fillState put.
 */
class DownloadVideoListener(private val callback: ((HashMap<String, Any>) -> Unit)?) : DownloadListener {
    private fun send(task: DownloadTask, event: String, keepAlive: Boolean = true, errorMsg: String? = null) {
        val map = hashMapOf<String, Any>("event" to event, "keepAlive" to keepAlive)
        errorMsg?.let { map["errorMsg"] = it }
        fillTask(map, task)
        fillState(map, task, event)
        callback?.invoke(map)
    }

    override fun onProgress(task: DownloadTask) = send(task, "onProgress")
    override fun onPaused(task: DownloadTask) = send(task, "onPaused")
    override fun onFinish(task: DownloadTask) = send(task, "onFinish", false)
    override fun onDeleted(task: DownloadTask) = send(task, "onDeleted", false)
    override fun onError(task: DownloadTask, e: Exception) = send(task, "onError", false, e.message)
}

/** A playback download reports its events the same way. */
typealias DownloadPlaybackListener = DownloadVideoListener
