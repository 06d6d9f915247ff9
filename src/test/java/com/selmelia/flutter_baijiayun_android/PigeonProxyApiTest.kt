/*
 * Tests the Pigeon proxy layer of the video player plugin by sending Dart's messages straight to
 * its channels. Constructors store Kotlin instances under Dart's identifiers, and the view factory
 * shows a player's view by identifier. The codec writes known instances as identifiers and
 * announces new ones to Dart. Instances disappear when Dart or garbage collection releases them.
 */
package com.selmelia.flutter_baijiayun_android

import android.os.Looper
import cn.branetra.cloud_classroom.*
import com.baijiayun.videoplayer.widget.BJYPlayerView
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PigeonProxyApiTest {
  private val engine by lazy { startEngine() }
  /**
   * Taken from the engine's plugin map, so the test uses the same registrar that was set up on
   * attach.
   */
  private val registrar by lazy { (engine.plugins.plugins[FlutterBaijiayunAndroidPlugin::class.java] as FlutterBaijiayunAndroidPlugin).registrar!! }
  private val instances by lazy { registrar.instanceManager }

  private val api = "dev.flutter.pigeon.flutter_baijiayun_android."

  /**
   * Each channel is the shared prefix plus "Class.method". The reply is Pigeon's result list.
   */
  private fun dart(channel: String, vararg args: Any) = engine.dartExecutor.call(api + channel, args.toList()) as List<*>

  private fun newPlayer(id: Long) = dart("VideoPlayer.pigeon_defaultConstructor", id)

  @Test
  fun viewFactoryShowsEachPlayersView() {
    newPlayer(1)
    newPlayer(2)
    val factory = engine.platformViewRegistry.factories[FlutterBaijiayunAndroidPlugin.VIEW_TYPE]!!
    // The argument 1 is the player's identifier. A null context is accepted because the view
    // already exists with the player.
    val view = factory.create(null, 0, 1)
    assertTrue(view.getView() is BJYPlayerView)
    // One player yields the same view twice and another player yields a different view. Identifier
    // 99 was never created, so the factory throws.
    assertSame(view.getView(), view.getView())
    assertNotSame(view.getView(), factory.create(null, 1, 2).getView())
    assertThrows(IllegalStateException::class.java) { factory.create(null, 2, 99) }
  }

  @Test
  fun codecWritesInstancesByIdentifier() {
    newPlayer(5)
    dart("VideoDownloadManager.pigeon_defaultConstructor", 6L)
    assertTrue(instances.getInstance(6) is VideoDownloadManager)
    for (id in 5L..6L) {
      val bytes = registrar.codec.encodeMessage(instances.getInstance(id))!!
      // The first three bytes are the codec's custom type byte (-128 as a signed byte), the
      // standard codec's Long tag 4, and the identifier's lowest byte. For identifier 5 that gives
      // [-128, 4, 5].
      assertEquals(listOf<Byte>(-128, 4, id.toByte()), bytes.array().take(3))
      assertSame(instances.getInstance(id), registrar.codec.decodeMessage(bytes))
    }
    // An object the instance manager does not know cannot be encoded and throws.
    assertThrows(IllegalArgumentException::class.java) { registrar.codec.encodeMessage(Any()) }
    val announced = engine.dartExecutor.record(api + "VideoPlayer.pigeon_newInstance")
    // A player created on the Kotlin side gets a new identifier, 65536 in this run, and is
    // announced to Dart through pigeon_newInstance while it is being encoded.
    registrar.codec.encodeMessage(VideoPlayer(RuntimeEnvironment.getApplication()))
    assertEquals(listOf(listOf(65536L)), announced)
  }

  @Test
  fun dartAndFinalizationReleaseInstances() {
    val removed = engine.dartExecutor.record(api + "PigeonInternalInstanceManager.removeStrongReference")
    newPlayer(3)
    // Once Dart drops its strong reference, only a weak one remains. Collection of player 3 should
    // then make the manager tell Dart to remove 3.
    assertEquals(listOf(null), dart("PigeonInternalInstanceManager.removeStrongReference", 3L))
    // Garbage collection is not prompt, so this retries up to 20 times and idles 3 seconds of
    // looper time each round.
    for (i in 1..20) if (removed.isEmpty()) {
      System.gc()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }
    assertEquals(listOf(listOf(3L)), removed)
    newPlayer(4)
    // Creating identifier 4 again fails with a three-element error reply whose code is
    // IllegalArgumentException.
    assertEquals(listOf(3, "IllegalArgumentException"), newPlayer(4).let { listOf(it.size, it[0]) })
    // clear drops every instance, so 4 no longer resolves.
    dart("PigeonInternalInstanceManager.clear")
    assertNull(instances.getInstance(4))
  }
}
