// Stand-in for DCloud's WeChat Pay callback base (a billing service, not rebuilt): whatever the intent
// says, it reports the payment as not made, then finishes.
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
    /** The last payment result: null before any, false once unpaid. */
    @JvmStatic
    var paid: Boolean? = null
  }
}
