// Stand-in for the one-click login SDK's logger (a sign-in service, not rebuilt).
package com.rich.oauth.util

import android.util.Log

object RichLogUtil {
  fun e(msg: String) = Log.e("RichAuth", msg)
}
