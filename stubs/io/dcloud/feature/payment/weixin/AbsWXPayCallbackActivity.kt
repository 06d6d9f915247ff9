// Stand-in for DCloud's WeChat Pay callback (a billing service, not rebuilt): always unpaid.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXPayCallbackActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    paid = false
    finish()
  }

  companion object {
    @JvmStatic
    var paid: Boolean? = null
  }
}
