// Stand-in for the Baijiayun SDK's logger (not served): writes to android.util.Log.
package com.baijiayun.bjyutils.log

import android.util.Log

object LPLogger {
  fun e(tag: String, msg: String) = Log.e(tag, msg)
  fun d(tag: String, msg: String) = Log.d(tag, msg)
}
