/*
 * Hosts the Flutter app in an activity from the audio service package, makes the status bar
 * transparent on creation, and registers EncryptPlugin on the engine after default setup.
 */
package cn.branetra.cloud_classroom

import android.graphics.Color
import android.os.Bundle

import com.ryanheise.audioservice.AudioServiceFragmentActivity

import io.flutter.embedding.engine.FlutterEngine

class MainActivity : AudioServiceFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(EncryptPlugin())
    }
}
