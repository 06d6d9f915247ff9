package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine, as the Flutter tool generates it.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.baijiayun.flutter.bjy_playbackui_flutter.BjyPlaybackuiFlutterPlugin());
    flutterEngine.getPlugins().add(new com.selmelia.flutter_baijiayun_android.FlutterBaijiayunAndroidPlugin());
    flutterEngine.getPlugins().add(new com.selmelia.phone_verification_login.PhoneVerificationLoginPlugin());
  }
}
