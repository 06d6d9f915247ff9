// Stand-in for the one-click login SDK (a sign-in service, not rebuilt): keeps the page, draws none.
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
  var page: UIConfigBuild? = null

  fun init(context: Context, appId: String, callback: InitCallback) {
    if (appId.isEmpty()) return callback.onInitFailure("appId is empty")
    this.appId = appId
    callback.onInitSuccess()
  }

  fun getOperatorType(context: Context) = when ((context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator) {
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

  fun pressLoginButton(context: Context) {
    val callback = tokenCallback.takeIf { page != null } ?: return
    val operator = getOperatorType(context)
    callback.onPressedAuthLoginBtn()
    callback.onTokenSuccessResult("$appId-$operator-${UUID.randomUUID()}", operator)
  }

  fun pressBack() {
    page?.back?.onPressBackListener()
    page = null
  }

  companion object {
    private val instance = RichAuth()

    @JvmStatic
    fun getInstance() = instance
  }
}

class UIConfigBuild(val authContentView: View?, val back: PressBackListener?) {
  class Builder {
    private var view: View? = null
    private var back: PressBackListener? = null

    fun setAuthContentView(v: View) { view = v }
    fun setOnPressBackListener(l: PressBackListener) { back = l }
    fun build() = UIConfigBuild(view, back)

    /**
     * These look-and-feel setters ignore their arguments and nothing is drawn here, whereas the
     * real SDK styles its login page with them.
     */
    fun setStatusBar(v: Int, b: Boolean) {}
    fun setFitsSystemWindows(b: Boolean) {}
    fun setNumberColor(v: Int) {}
    fun setNumberSize(v: Int, b: Boolean) {}
    fun setNumberOffsetX(v: Int) {}
    fun setNumberOffsetY(v: Int) {}
    fun setLoginBtnBg(v: Int) {}
    fun setLoginBtnText(s: String) {}
    fun setLoginBtnWidth(v: Int) {}
    fun setLoginBtnHight(v: Int) {}
    fun setLoginBtnTextColor(v: Int) {}
    fun setLogBtnOffsetY_B(v: Int) {}
    fun setLogBtnOffsetY(v: Int) {}
    fun setLogBtnMarginLeft(v: Int) {}
    fun setLogBtnMarginRight(v: Int) {}
    fun setProtocolSelected(b: Boolean) {}
    fun setProtocol(s: String, url: String?) {}
    fun setPrivacyColor(v: Int, w: Int) {}
    fun setPrivacyContentText(s: String) {}
    fun setPrivacyOffsetY_B(v: Int) {}
    fun setPrivacyMarginLeft(v: Int) {}
    fun setPrivacyMarginRight(v: Int) {}
    fun setPrivacyTextSize(v: Int) {}
    fun setClauseBaseColor(v: Int) {}
    fun setClauseColor(v: Int) {}
    fun setIsGravityCenter(b: Boolean) {}
    fun setCheckBoxLocation(v: Int) {}
    fun setPrivacyNavBgColor(v: Int) {}
    fun setPrivacyNavTextColor(v: Int) {}
    fun setPrivacyNavTextSize(v: Int) {}
    fun setAuthPageActIn(s: String, t: String) {}
    fun setAuthPageActOut(s: String, t: String) {}
    fun setAutoClosAuthPage(b: Boolean) {}
    fun setAppLanguageType(v: Int) {}
    fun setBottomNavigationHidden(b: Boolean) {}
  }
}
