/*
 * A Pigeon host API for phone number login. setup opens one BasicMessageChannel per method, named
 * "dev.flutter.pigeon.PhoneVerificationLoginApi.<method>". For each message it turns the first
 * list element into a message object, calls the matching PhoneVerificationLoginApi method and
 * replies. getCompleteNumber replies later through its Result. The other three methods reply as
 * soon as the call returns.
 */
package com.selmelia.phone_verification_login

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/** Pigeon: a call comes as [map], a reply goes as [result] or [code, message, details]. */
class Messages {
  class InitMessage(var appId: String? = null, var appKey: String? = null)

  class ConfigMessage(var privacyUrl: String? = null, var primaryColor: Long? = null)

  class GetCompleteNumberMessage(var token: String? = null)

  interface Result<T> {
    fun success(result: T)
    fun error(error: Throwable)
  }

  interface PhoneVerificationLoginApi {
    fun init(msg: InitMessage?)
    fun updateConfig(msg: ConfigMessage?)
    fun getCompleteNumber(result: Result<GetCompleteNumberMessage>?)
    fun closeLoginWindow()

    companion object {
      // Passing a null api clears the handler on all four channels.
      fun setup(binaryMessenger: BinaryMessenger, api: PhoneVerificationLoginApi?) {
        for (method in listOf("init", "updateConfig", "getCompleteNumber", "closeLoginWindow")) {
          val channel = BasicMessageChannel(binaryMessenger, "dev.flutter.pigeon.PhoneVerificationLoginApi.$method", StandardMessageCodec.INSTANCE)
          channel.setMessageHandler(api?.let { { message: Any?, reply: (Any?) -> Unit ->
            val fail = { e: Throwable -> reply(listOf(e.javaClass.simpleName, e.message, null)) }
            try {
              // Only init and updateConfig read arg. For them the first element must be a map,
              // otherwise arg!! throws and Dart gets a NullPointerException error reply.
              val arg = (message as List<*>?)?.get(0) as Map<*, *>?
              when (method) {
                "init" -> api.init(InitMessage(arg!!["appId"] as String?, arg["appKey"] as String?))
                "updateConfig" -> api.updateConfig(ConfigMessage(arg!!["privacyUrl"] as String?, (arg["primaryColor"] as Number?)?.toLong()))
                "getCompleteNumber" -> api.getCompleteNumber(object : Result<GetCompleteNumberMessage> {
                  // Wraps the token map in a one-element list, which is Pigeon's success envelope.
                  override fun success(result: GetCompleteNumberMessage) = reply(listOf(mapOf("token" to result.token)))
                  override fun error(error: Throwable) = fail(error)
                })
                else -> api.closeLoginWindow()
              }
              // getCompleteNumber is skipped here because its Result sends the reply. The others
              // reply [null] to signal success.
              if (method != "getCompleteNumber") reply(listOf(null))
            } catch (e: Exception) {
              fail(e)
            }
          } })
        }
      }
    }
  }
}
