// Stand-in for the audio_service plugin's activity (a Flutter plugin, not served): plain, no audio service.
package com.ryanheise.audioservice

import io.flutter.embedding.android.FlutterFragmentActivity

open class AudioServiceFragmentActivity : FlutterFragmentActivity()
