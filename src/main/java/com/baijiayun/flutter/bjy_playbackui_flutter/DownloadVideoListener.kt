/*
 * Turns each download task callback into one flat map and hands it to the callback given at
 * construction. "event" names the callback, and "keepAlive" tells Dart whether more events may
 * follow. Task and state fields are added before the map is sent.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import com.baijiayun.download.DownloadListener
import com.baijiayun.download.DownloadTask

/** keepAlive turns false once the task finished or was deleted. */
class DownloadVideoListener(private val callback: ((HashMap<String, Any>) -> Unit)?) : DownloadListener {
    private fun send(task: DownloadTask, event: String, keepAlive: Boolean = true) {
        val map = hashMapOf<String, Any>("event" to event, "keepAlive" to keepAlive)
        fillTask(map, task)
        fillState(map, task, event)
        // With a null callback the map is built but goes nowhere.
        callback?.invoke(map)
    }

    override fun onProgress(task: DownloadTask) = send(task, "onProgress")
    override fun onPaused(task: DownloadTask) = send(task, "onPaused")
    override fun onFinish(task: DownloadTask) = send(task, "onFinish", false)
    override fun onDeleted(task: DownloadTask) = send(task, "onDeleted", false)
}

/**
 * Playback downloads report through this same class under a second name.
 */
typealias DownloadPlaybackListener = DownloadVideoListener
