/*
 * Creates Flutter platform views by finding, through the creation argument, the VideoPlayer
 * already registered under that identifier and returning its view.
 */
package com.selmelia.flutter_baijiayun_android

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class FlutterViewFactory(val instanceManager: BaijiayunPigeonInstanceManager) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // The argument must be an Int or a ClassCastException results. It is widened to Long for
        // the lookup.
        val identifier = (args as Int).toLong()
        val player = instanceManager.getInstance(identifier) as VideoPlayer?
        return when {
            // The !! throws if getPlatformView returns null.
            player != null -> player.getPlatformView()!!
            else -> throw IllegalStateException(
                "Unable to find a PlatformView or View instance: $args, $player"
            )
        }
    }
}
