// Stand-in for Flutter's FlutterFragmentActivity (host program, not served).
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Extends plain Activity, unlike Flutter's class, which extends FragmentActivity and hosts a
 * FlutterFragment.
 */
open class FlutterFragmentActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val engine = FlutterEngine(this)
    flutterEngine = engine
    engine.plugins.attachToActivity(this)
    configureFlutterEngine(engine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
      .getMethod("registerWith", FlutterEngine::class.java).invoke(null, flutterEngine)
  }

  override fun onDestroy() {
    flutterEngine?.plugins?.run { detachFromActivity(); removeAll() }
    super.onDestroy()
  }
}
