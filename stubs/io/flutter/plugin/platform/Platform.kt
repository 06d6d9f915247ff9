// Stand-in for the Flutter engine's platform view API (host program, not served).
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.MessageCodec

interface PlatformView {
  fun getView(): View?
  fun dispose() {}
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any>?) {
  abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
  val factories = HashMap<String, PlatformViewFactory>()

  fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory) = factories.put(viewTypeId, factory) == null
}
