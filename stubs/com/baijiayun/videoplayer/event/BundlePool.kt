// Stand-in for the Baijiayun SDK's event bundles (not served).
package com.baijiayun.videoplayer.event

import android.os.Bundle

object BundlePool {
  fun obtain(value: Boolean) = Bundle().apply { putBoolean("bool_data", value) }
}
