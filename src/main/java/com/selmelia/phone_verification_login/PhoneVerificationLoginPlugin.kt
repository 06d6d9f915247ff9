/*
 * Bridges Flutter calls to the RichAuth one-tap phone login SDK. Once this object handles the
 * Messages API, init starts the SDK with the app id, and updateConfig fills the shared
 * UIConfigBuild builder and its custom content view. getCompleteNumber then runs preLogin and
 * login, and answers the Flutter result with the token or an error code. The pending result is
 * kept in a field so the back-press and other-way handlers can answer it with phone_login_1003.
 * Activity callbacks supply the Activity that preLogin and login need.
 */
package com.selmelia.phone_verification_login

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.rich.oauth.callback.InitCallback
import com.rich.oauth.callback.PreLoginCallback
import com.rich.oauth.callback.PressBackListener
import com.rich.oauth.callback.TokenCallback
import com.rich.oauth.core.RichAuth
import com.rich.oauth.core.UIConfigBuild
import com.rich.oauth.util.RichLogUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PhoneVerificationLoginPlugin : FlutterPlugin, ActivityAware, Messages.PhoneVerificationLoginApi {

  /**
   * Application context from the engine binding, used for SDK init, inflation and display metrics.
   * onAttachedToEngine must run before init or updateConfig.
   */
  lateinit var context: Context
  var active: Boolean = false
  /**
   * Set on every attach, including after a config change. If getCompleteNumber runs before any
   * attach, reading it in preLogin throws, and the catch there replies phone_login_1000.
   */
  lateinit var activity: Activity

  /**
   * The most recent getCompleteNumber reply. It is never cleared, so later back presses or
   * other-way clicks still target it.
   */
  var result: Messages.Result<Messages.GetCompleteNumberMessage>? = null


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    // Routes every Messages API call on this messenger to this object; onDetachedFromEngine passes
    // null to undo it.
    Messages.PhoneVerificationLoginApi.setup(flutterPluginBinding.binaryMessenger, this)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    active = true
  }

  /**
   * A configuration change is handled as a detach followed by a fresh attach with the new
   * Activity.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    active = false
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    Messages.PhoneVerificationLoginApi.setup(binding.binaryMessenger, null)
  }


  override fun init(msg: Messages.InitMessage?) {
    // A null message, appId or appKey makes !! throw before RichAuth init runs. The catch swallows
    // it, so Flutter gets no error.
    try {
      appId = msg?.appId!!
      appKey = msg?.appKey!!
      RichAuth.getInstance()
              .init(context, appId, object : InitCallback {
                override fun onInitSuccess() {
                }

                override fun onInitFailure(errorMsg: String) {
                }
              })
    } catch (e: Exception) {
    }
  }

  var appId = ""
  var appKey = ""

  override fun getCompleteNumber(result: Messages.Result<Messages.GetCompleteNumberMessage>?) {
    // Saved before preLogin so the UI handlers wired in updateConfig and getContentView can reply
    // to this same call.
    this.result = result
    try {
      preLogin(result)
    } catch (e: Exception) {
      // Catches only synchronous failures such as a missing Activity; SDK failures arrive later
      // through the callbacks.
      result?.error(Throwable("phone_login_1000"))
    }
  }


  /**
   * Shared builder written by updateConfig and read when getToken calls build. Its settings reach
   * the auth page only if updateConfig runs before the login step.
   */
  val configBuild = UIConfigBuild.Builder()

  override fun updateConfig(msg: Messages.ConfigMessage?) {
    // getContentView also wires the close and other-way click handlers on this view.
    val view = getContentView(context, R.layout.oauth_root_view2)
    configBuild.setAuthContentView(view) // 设置登录界面
    configBuild.setStatusBar(Color.WHITE, true) // 设置状态栏
    configBuild.setFitsSystemWindows(false) // 设置沉侵式
    configBuild.setNumberColor(Color.BLACK) // 手机号文字颜色
    configBuild.setNumberSize(24, true) // 手机号文字大小
    configBuild.setNumberOffsetX(0) // 手机号文字X轴偏移量
    configBuild.setNumberOffsetY(300) // 手机号文字Y轴偏移量
    configBuild.setLoginBtnBg(R.drawable.shape_login_bg) // 登录按钮背景
    configBuild.setLoginBtnText("本机号码一键登录") // 登录按钮文字
    // Login button width in dp is the screen width less 60 dp, converted back to dp. At 1080 px
    // and density 3, 60 dp is 180 px, leaving 900 px, which px2dip turns into 300 dp.
    configBuild.setLoginBtnWidth(px2dip(context, ((screenWidth - dip2px(context, 60f))).toFloat())) // 登录按钮宽度
    configBuild.setLoginBtnHight(44) // 登录按钮高度
    configBuild.setLoginBtnTextColor(Color.WHITE) // 登录按钮文字颜色
    configBuild.setLogBtnOffsetY_B(200) // 登录按钮相对于底部偏移量
    configBuild.setLogBtnOffsetY(380) // 登录按钮相对于手机号码偏移量
    configBuild.setLogBtnMarginLeft(30) // 登录按钮margin左
    configBuild.setLogBtnMarginRight(30) // 登录按钮margin右
    // Gives the other-way button the same width and 30 dp side margins as the login button, placed
    // 435 dp from the top.
    val params = RelativeLayout.LayoutParams(screenWidth - dip2px(context, 60f), dip2px(context, 44f))
    params.setMargins(dip2px(context, 30f), dip2px(context, 435f), dip2px(context, 30f), dip2px(context, 0f))
    view.findViewById<View>(R.id.cmcc_ouath_other_way).layoutParams = params
    configBuild.setProtocolSelected(false) // 是否选中
    configBuild.setProtocol("隐私协议", msg?.privacyUrl) // 隐私协议
    // A null message or primaryColor throws here, after the earlier settings are already on the
    // builder. toInt gives the Int colour passed to the SDK.
    configBuild.setPrivacyColor(msg?.primaryColor!!.toInt(), -0x99999a) // 勾选框勾选后/初始化颜色
    configBuild.setPrivacyContentText("我已阅读并同意\$\$运营商条款\$\$隐私协议") // 隐私条款文字，协议名用$$标识出来
    configBuild.setPrivacyOffsetY_B(50) // 隐私条款相对于屏幕底部的偏移量
    configBuild.setPrivacyMarginLeft(20) // 隐私条款MarginLeft
    configBuild.setPrivacyMarginRight(20) // 隐私条款MarginRight
    configBuild.setPrivacyTextSize(12) // 隐私条款文字大小
    configBuild.setClauseBaseColor(-0x99999a) //协议文字颜色
    configBuild.setClauseColor(-0xff7a30) //条款文字颜色
    configBuild.setIsGravityCenter(true) // 隐私条款是否居中,默认是左侧+复选框
    configBuild.setCheckBoxLocation(0) // 复选框的位置 0 上 1下
    configBuild.setPrivacyNavBgColor(Color.GREEN) //协议详情页导航栏颜色
    configBuild.setPrivacyNavTextColor(Color.BLUE) //协议详情页导航栏标题颜色
    configBuild.setPrivacyNavTextSize(15) //协议详情页导航栏标题大小
    configBuild.setAuthPageActIn("in_activity", "out_activity") // 设置授权页面的activity跳转动画
    configBuild.setAuthPageActOut("in_activity", "out_activity") // 设置授权页面所在activity销毁动画
    configBuild.setAutoClosAuthPage(false) // 设置页面点击登录按钮是否自动关闭
    configBuild.setAppLanguageType(0) // 设置语言类型，默认中文，如果想设置英文，0:中文，1:英文，其他:中文
    configBuild.setBottomNavigationHidden(true) // 是否隐藏虚拟物理按键， true 隐藏
    // Replies to the stored result field, not a passed-in one. The catch logs the
    // IllegalStateException thrown when that reply was already sent.
    configBuild.setOnPressBackListener(object : PressBackListener {
      override fun onPressBackListener() {
        try {
          result?.error(Throwable("phone_login_1003"))
        } catch (e: IllegalStateException) {
          Log.w("Plugin", "Reply already submitted: ${e.message}")
        }
      }
    })
  }

  override fun closeLoginWindow() {
    RichAuth.getInstance().closeOauthPage()
  }


  private fun preLogin(result: Messages.Result<Messages.GetCompleteNumberMessage>?) {
    // Login is attempted only after preLogin succeeds; success chains into getToken with the same
    // result.
    RichAuth.getInstance()
            .preLogin(activity, object : PreLoginCallback {
              override fun onPreLoginSuccess() {
                getToken(result)
              }

              override fun onPreLoginFailure(errorMsg: String) {
                Log.e("login", errorMsg)
                result?.error(Throwable("phone_login_1000"))
              }
            })
  }


  private fun getToken(result: Messages.Result<Messages.GetCompleteNumberMessage>?) {
    // Built on each call, so it reflects the builder's state at this moment.
    val build = configBuild.build()
    RichAuth.getInstance()
            .login(activity, build, object : TokenCallback {
              override fun onTokenSuccessResult(token: String, carrier: String) {
                // Only the token is put into the reply message.
                val message = Messages.GetCompleteNumberMessage()
                message.token = token
                result?.success(message)
              }

              override fun onTokenFailureResult(error: String) {
                result?.error(Throwable("phone_login_1000"))
              }

              override fun onOtherLoginWayResult() {
              }

              override fun onCheckboxCheckedChange(checked: Boolean) {
              }

              override fun onPressedAuthLoginBtn() {
              }
            })
  }

  /**
   * Inflates resId against a full-screen RelativeLayout so its layout params resolve, but leaves
   * it unattached. The layout root must be a RelativeLayout or the cast throws.
   */
  private fun getContentView(context: Context, resId: Int): View {
    val relativeLayout = RelativeLayout(context)
    relativeLayout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    val customView = LayoutInflater.from(context).inflate(resId, relativeLayout, false) as RelativeLayout

    customView.findViewById<ImageView>(R.id.cmcc_ouath_navi_return).setOnClickListener {
      RichLogUtil.e("退出页面")
      RichAuth.getInstance().closeOauthPage()
    }

    val tvState = customView.findViewById<TextView>(R.id.cmcc_ouath_state_text)
    val operatorType = RichAuth.getInstance().getOperatorType(context)
    // Operator codes 1, 2 and 3 choose the carrier label; any other value leaves the layout's text
    // unchanged.
    when (operatorType) {
      "1" -> {
        tvState.text = "中国移动提供认证服务"
      }
      "2" -> {
        tvState.text = "中国联通提供认证服务"
      }
      "3" -> {
        tvState.text = "中国电信提供认证服务"
      }
    }

    // Closes the auth page, then answers the pending getCompleteNumber with phone_login_1003. The
    // catch covers a reply already sent.
    customView.findViewById<View>(R.id.cmcc_ouath_other_way).setOnClickListener { view: View? ->
      RichAuth.getInstance().closeOauthPage()
      try {
        result?.error(Throwable("phone_login_1003"))
      } catch (e: IllegalStateException) {
        Log.w("Plugin", "Reply already submitted: ${e.message}")
      }
    }

    return customView
  }

  /**
   * Read from display metrics on each access, so it follows the current width.
   */
  val screenWidth: Int
    get() = context.resources.displayMetrics.widthPixels

  /**
   * Rounds to nearest by adding 0.5 before truncating. For example, 30 dp at density 2.625 is
   * 78.75, plus 0.5 gives 79 px.
   */
  fun dip2px(context: Context, dpValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
  }

  /**
   * The inverse of dip2px with the same rounding. For example, 900 px at density 3 is 300, plus
   * 0.5 gives 300 dp.
   */
  fun px2dip(context: Context, pxValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
  }

  val screenHeight: Int
    get() = context.resources.displayMetrics.heightPixels

}
