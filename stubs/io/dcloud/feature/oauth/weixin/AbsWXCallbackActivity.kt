// Stand-in for DCloud's WeChat login callback base (a sign-in service, not rebuilt): keeps the
// response WeChat sends for the host's side to read, then finishes.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    response = intent.extras
    finish()
  }

  companion object {
    /** The last response WeChat handed to the app. */
    @JvmStatic
    var response: Bundle? = null
  }
}
