// Stand-in for the Baijiayun SDK's event bundles (not served).
package com.baijiayun.videoplayer.event

import android.os.Bundle

object BundlePool {
  const val KEY = "bool_data"

  fun obtain(value: Boolean) = Bundle().apply { putBoolean(KEY, value) }
}
