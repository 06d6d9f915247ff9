package com.selmelia.flutter_baijiayun_android

import android.util.Log

/**
 * A successful reply is a one-element list.
 */
private fun wrapResult(result: Any?): List<Any?> {
  return listOf(result)
}

/**
 * An error reply always has three elements: code, message and details. Other throwables give their
 * class name, toString and cause with stack trace.
 */
internal fun wrapError(exception: Throwable): List<Any?> {
  return if (exception is BaijiayunError) {
    listOf(
      exception.code,
      exception.message,
      exception.details
    )
  } else {
    listOf(
      exception.javaClass.simpleName,
      exception.toString(),
      "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
  }
}

internal fun createConnectionError(channelName: String): BaijiayunError {
  return BaijiayunError("channel-error",  "Unable to establish connection on channel: '$channelName'.","")
}
