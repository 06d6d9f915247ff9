// Stand-in for the audio_service plugin's activity (not served): no audio service.
package com.ryanheise.audioservice

import io.flutter.embedding.android.FlutterFragmentActivity

open class AudioServiceFragmentActivity : FlutterFragmentActivity()
