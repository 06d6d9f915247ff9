// Stand-in for the one-click login SDK (a sign-in service, not rebuilt): no operator is asked; the
// operator comes from the SIM, and the auth page is kept, not drawn, so a user's actions on it can be played.
package com.rich.oauth.core

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import com.rich.oauth.callback.InitCallback
import com.rich.oauth.callback.PreLoginCallback
import com.rich.oauth.callback.PressBackListener
import com.rich.oauth.callback.TokenCallback
import java.util.UUID

class RichAuth private constructor() {
  private var appId: String? = null
  private var tokenCallback: TokenCallback? = null

  /** The open auth page, null when closed. */
  var page: UIConfigBuild? = null
    private set

  fun init(context: Context, appId: String, callback: InitCallback) {
    if (appId.isEmpty()) return callback.onInitFailure("appId is empty")
    this.appId = appId
    callback.onInitSuccess()
  }

  fun getOperatorType(context: Context): String =
    when ((context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator) {
      "46000", "46002", "46004", "46007", "46008" -> "1"
      "46001", "46006", "46009" -> "2"
      "46003", "46005", "46011" -> "3"
      else -> ""
    }

  fun preLogin(activity: Activity, callback: PreLoginCallback) = when {
    appId == null -> callback.onPreLoginFailure("not initialised")
    getOperatorType(activity).isEmpty() -> callback.onPreLoginFailure("no operator")
    else -> callback.onPreLoginSuccess()
  }

  fun login(activity: Activity, config: UIConfigBuild, callback: TokenCallback) {
    page = config
    tokenCallback = callback
  }

  fun closeOauthPage() {
    page = null
  }

  /** The user taps the page's login button. */
  fun pressLoginButton(context: Context) {
    val callback = tokenCallback?.takeIf { page != null } ?: return
    val operator = getOperatorType(context)
    callback.onPressedAuthLoginBtn()
    callback.onTokenSuccessResult("$appId-$operator-${UUID.randomUUID()}", operator)
  }

  /** The user presses back on the page. */
  fun pressBack() {
    page?.pressBackListener?.onPressBackListener()
    page = null
  }

  companion object {
    private val instance = RichAuth()

    @JvmStatic
    fun getInstance() = instance
  }
}

/** Keeps the auth content view and the back listener; the look-only settings keep nothing. */
class UIConfigBuild(val authContentView: View?, val pressBackListener: PressBackListener?) {
  class Builder {
    private var view: View? = null
    private var back: PressBackListener? = null

    fun setAuthContentView(view: View) { this.view = view }
    fun setOnPressBackListener(listener: PressBackListener) { back = listener }
    fun build() = UIConfigBuild(view, back)

    fun setStatusBar(color: Int, light: Boolean) {}
    fun setFitsSystemWindows(fits: Boolean) {}
    fun setNumberColor(color: Int) {}
    fun setNumberSize(size: Int, bold: Boolean) {}
    fun setNumberOffsetX(x: Int) {}
    fun setNumberOffsetY(y: Int) {}
    fun setLoginBtnBg(resId: Int) {}
    fun setLoginBtnText(text: String) {}
    fun setLoginBtnWidth(width: Int) {}
    fun setLoginBtnHight(height: Int) {}
    fun setLoginBtnTextColor(color: Int) {}
    fun setLogBtnOffsetY_B(y: Int) {}
    fun setLogBtnOffsetY(y: Int) {}
    fun setLogBtnMarginLeft(margin: Int) {}
    fun setLogBtnMarginRight(margin: Int) {}
    fun setProtocolSelected(selected: Boolean) {}
    fun setProtocol(name: String, url: String?) {}
    fun setPrivacyColor(checked: Int, unchecked: Int) {}
    fun setPrivacyContentText(text: String) {}
    fun setPrivacyOffsetY_B(y: Int) {}
    fun setPrivacyMarginLeft(margin: Int) {}
    fun setPrivacyMarginRight(margin: Int) {}
    fun setPrivacyTextSize(size: Int) {}
    fun setClauseBaseColor(color: Int) {}
    fun setClauseColor(color: Int) {}
    fun setIsGravityCenter(center: Boolean) {}
    fun setCheckBoxLocation(location: Int) {}
    fun setPrivacyNavBgColor(color: Int) {}
    fun setPrivacyNavTextColor(color: Int) {}
    fun setPrivacyNavTextSize(size: Int) {}
    fun setAuthPageActIn(enter: String, exit: String) {}
    fun setAuthPageActOut(enter: String, exit: String) {}
    fun setAutoClosAuthPage(close: Boolean) {}
    fun setAppLanguageType(type: Int) {}
    fun setBottomNavigationHidden(hidden: Boolean) {}
  }
}
