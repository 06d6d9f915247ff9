// Stand-in for the one-click login SDK's callbacks (a sign-in service, not rebuilt).
package com.rich.oauth.callback

interface InitCallback {
  fun onInitSuccess()
  fun onInitFailure(errorMsg: String)
}

interface PreLoginCallback {
  fun onPreLoginSuccess()
  fun onPreLoginFailure(errorMsg: String)
}

interface PressBackListener {
  fun onPressBackListener()
}

interface TokenCallback {
  fun onTokenSuccessResult(token: String, carrier: String)
  fun onTokenFailureResult(error: String)
  fun onOtherLoginWayResult()
  fun onCheckboxCheckedChange(checked: Boolean)
  fun onPressedAuthLoginBtn()
}
