/*
 * Lets React Native code check whether WeChat is installed, build and send a WeChat payment
 * request from JS parameters, and receive payment results. Results reach JS through
 * WechatPayBridge. The module registers emitResponse as the bridge's listener, so each published
 * result becomes a JS event when subscribers exist. The bridge also keeps the latest result until
 * consumeLastResponse takes and clears it.
 */
package com.solrorel.app.payment

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WechatPayModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Net count of JS subscriptions; emitResponse sends nothing while it is zero.
   */
  private var listenerCount = 0

  init {
    // The bridge holds one listener, so a newer module instance replaces an older one's.
    WechatPayBridge.setListener(::emitResponse)
  }

  override fun getName(): String = "WechatPayModule"

  @ReactMethod
  fun isWechatInstalled(promise: Promise) {
    try {
      promise.resolve(WXAPIFactory.createWXAPI(reactContext, null).isWXAppInstalled)
    } catch (error: Exception) {
      promise.reject("wechat_sdk_error", "无法检查微信安装状态。", error)
    }
  }

  @ReactMethod
  fun startPayment(params: ReadableMap, promise: Promise) {
    try {
      val appId = params.requiredString("appId")
      val api = WXAPIFactory.createWXAPI(reactContext, appId, true)
      // Registration must succeed before the install check and sendReq.
      if (!api.registerApp(appId)) {
        promise.reject("wechat_register_failed", "微信应用注册失败。")
        return
      }
      if (!api.isWXAppInstalled) {
        promise.reject("wechat_not_installed", "尚未安装微信。")
        return
      }

      val request = PayReq().apply {
        this.appId = appId
        partnerId = params.requiredString("partnerId")
        prepayId = params.requiredString("prepayId")
        packageValue = params.requiredString("package")
        nonceStr = params.requiredString("nonceStr")
        timeStamp = params.requiredString("timestamp")
        sign = params.requiredString("sign")
      }
      // Resolves with the boolean sendReq returns; the payment outcome is delivered separately
      // through WechatPayBridge.
      promise.resolve(api.sendReq(request))
    } catch (error: Exception) {
      // Any failure lands here, including a missing field from requiredString or an SDK exception.
      promise.reject("wechat_pay_invalid_params", "微信支付参数无效。", error)
    }
  }

  @ReactMethod
  fun consumeLastResponse(promise: Promise) {
    val response = WechatPayBridge.consume()
    // Resolves null when no result is stored or it was already consumed.
    promise.resolve(response?.let(::responseMap))
  }

  // Tracks JS subscribers so events are only emitted when someone listens.
  @ReactMethod
  fun addListener(eventName: String) {
    listenerCount += 1
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Clamped so extra removals cannot go negative: count 1, remove 3 gives 0.
    listenerCount = (listenerCount - count).coerceAtLeast(0)
  }

  override fun invalidate() {
    // Unhooks from the bridge so later results do not reach a torn-down context.
    WechatPayBridge.setListener(null)
    super.invalidate()
  }

  internal fun emitResponse(response: WechatPayResponse) {
    // A dropped event is not lost, because publish also stored it for consumeLastResponse.
    if (listenerCount == 0 || !reactContext.hasActiveReactInstance()) return
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("WechatPayResponse", responseMap(response))
  }

  private fun responseMap(response: WechatPayResponse): WritableMap {
    return Arguments.createMap().apply {
      putInt("errCode", response.errCode)
      // Null fields are left out of the map rather than sent as null.
      response.errStr?.let { putString("errStr", it) }
      response.transaction?.let { putString("transaction", it) }
    }
  }

  private fun ReadableMap.requiredString(key: String): String {
    val value = if (hasKey(key) && !isNull(key)) getString(key) else null
    // Missing, null, empty or blank values all throw; a blank "sign" gives "sign is required".
    return value?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("$key is required")
  }
}
