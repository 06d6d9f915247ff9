/*
 * Robolectric tests of the playback plugin. Player views are created through the registered
 * factory, and what each view sends to Dart is recorded. Downloads are driven through the plugin
 * channel while the main looper runs their delayed steps, and the listed tasks are then checked.
 */
package com.baijiayun.flutter.bjy_playbackui_flutter

import android.os.Looper
import android.view.ViewGroup
import cn.branetra.cloud_classroom.*
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackUiTest {
  /**
   * Lazy, and JUnit makes a new instance per test, so each test starts its own app on first use.
   */
  private val engine by lazy { startEngine() }

  /** Flutter builds a player view, the user taps its screen toggle twice: what it sends Dart. */
  private fun view(id: Int, videoId: String, token: String = "t", offline: Boolean = false): List<Any?> {
    // Recording starts before the view exists, so events sent during creation are captured too.
    val sent = engine.dartExecutor.record("${BjyPlaybackuiFlutterPlugin.VIEW_TYPE}/$id")
    val args = mapOf("videoId" to videoId, "token" to token, "isLandscape" to false, "offline" to offline, "aspectRatio" to 0)
    val factory = engine.platformViewRegistry.factories[BjyPlaybackuiFlutterPlugin.VIEW_TYPE]!!
    (factory.create(RuntimeEnvironment.getApplication(), id, args).getView() as ViewGroup).getChildAt(0).run { performClick(); performClick() }
    return sent
  }

  /**
   * Returns the first reply element, which is the result or the error code.
   */
  private fun call(method: String, vararg args: Pair<String, String?>) =
    (engine.dartExecutor.call("bjy_playbackui_flutter", listOf(method, mapOf(*args))) as List<*>)[0]

  private fun download(vararg videoIds: String) = videoIds.forEach { call("downloadVideo", "videoId" to it, "token" to "t") }

  private fun finish() {
    // After settle, idleFor advances the looper clock by one second so every delayed download step
    // can run.
    settle()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
  }

  /**
   * Each task becomes [type, videoId, roomId, sessionId, status] with the ids as strings. A
   * finished video download of "500" is [0, "500", "0", "0", 3].
   */
  private fun all() = (call("getAllDownloadInfo") as List<*>).map { (it as Map<*, *>).run { listOf("type", "videoId", "roomId", "sessionId", "status").map(::get) } }

  @Test
  fun onlineViewSendsPlayerEventsAndScreenToggles() {
    assertEquals(listOf(listOf("onPlayerStatus", "STATE_PREPARED"), listOf("onPlayingTime", mapOf("currentTime" to 0, "duration" to 0)),
      listOf("onToggleScreen", true), listOf("onToggleScreen", false)), view(1, "100"))
    // An empty token makes the second event an error with code "401", right after the status
    // event.
    assertEquals(listOf("onError", mapOf("code" to "401", "message" to "no token for video 101")), view(2, "101", "")[1])
  }

  @Test
  fun offlineViewPlaysOnlyAFinishedDownload() {
    // Video 200 finishes, 201 is only started, and 202 is never downloaded. An offline view plays
    // only 200 and reports code "-1" for the other two.
    download("200")
    finish()
    download("201")
    settle()
    assertEquals(listOf("onPlayerStatus", "STATE_PREPARED"), view(1, "200", offline = true)[0])
    for (id in listOf("201", "202")) assertEquals("-1", ((view(2, id, offline = true)[0] as List<*>)[1] as Map<*, *>)["code"])
  }

  @Test
  fun downloadVideoReportsEachTaskUntilItFinishes() {
    val sent = engine.dartExecutor.record("bjy_playbackui_flutter")
    download("300", "301")
    call("downloadVideo", "videoId" to "302", "token" to "")
    finish()
    val events = sent.map { ((it as List<*>)[1] as Map<*, *>).run { listOf((get("task") as Map<*, *>?)?.get("videoId"), get("keepAlive")) } }
    // Videos 300 and 301 each send progress events with keepAlive true and a finish with keepAlive
    // false. Video 302 has an empty token, so its only event has no task and keepAlive false.
    // Comparing sets ignores order and repeated events.
    assertEquals(setOf(listOf("300", true), listOf("301", true), listOf("300", false), listOf("301", false), listOf(null, false)), events.toSet())
  }

  @Test
  fun downloadPlaybackWithoutSessionIsListedAsSessionZero() {
    call("downloadPlayback", "roomId" to "12", "sessionId" to null, "token" to "t")
    download("500")
    finish()
    // Type 1 is a playback and type 0 a video. A null sessionId is listed as "0", and both tasks
    // finish with status 3.
    assertEquals(setOf(listOf(1, "0", "12", "0", 3), listOf(0, "500", "0", "0", 3)), all().toSet())
  }

  @Test
  fun pauseStartAndDeleteActOnTheirTaskOnly() {
    download("400", "401")
    settle()
    call("pause", "videoId" to "400")
    call("pause", "videoId" to "999")
    // Pausing the unknown 999 changes nothing. 400 is paused (2) and 401 is still downloading (1).
    assertEquals(listOf(2, 1), all().map { it[4] })
    call("start", "videoId" to "400")
    call("cancelAndDelete", "videoId" to "401")
    call("cancelAndDelete", "videoId" to "999")
    // After the restart, 400 is downloading again (1) and the deleted 401 has left the list.
    // Deleting 999 is ignored.
    assertEquals(listOf(listOf(0, "400", "0", "0", 1)), all())
  }
}
