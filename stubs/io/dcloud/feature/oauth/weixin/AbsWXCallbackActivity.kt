// Stand-in for DCloud's WeChat login callback (a sign-in service, not rebuilt): keeps the response.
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
    @JvmStatic
    var response: Bundle? = null
  }
}
