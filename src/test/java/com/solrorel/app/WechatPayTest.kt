/*
 * Checks WechatPayModule and WXPayEntryActivity together. A pay result handed to the entry
 * activity goes to JavaScript as a WechatPayResponse event while a listener is registered. With no
 * listener, the result is kept until consumeLastResponse takes it, once. WeChat is not installed
 * under Robolectric, so payment starts only reach the SDK's failure answers.
 */
package com.solrorel.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.solrorel.app.payment.WechatPayModule
import com.solrorel.app.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WechatPayTest {
  private val app = startApp()
  private val module = app.module<WechatPayModule>("WechatPayModule")
  private val events = app.reactContext.recordEvents()

  @Before
  fun clearBridge() {
    // Takes any kept response with a throwaway promise, so the consume assertions see only this
    // test's result.
    module.consumeLastResponse(TestPromise())
  }

  /** WeChat hands the pay result to the app's WXPayEntryActivity. */
  private fun deliverPayResult(errCode: Int, errStr: String?) {
    val activity = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
    activity.onResp(PayResp().apply { this.errCode = errCode; this.errStr = errStr })
    // The entry activity must close itself after passing on the result.
    assertTrue(activity.isFinishing)
  }

  @Test
  fun wechatIsNotInstalledHere() {
    assertEquals(false, call { module.isWechatInstalled(it) }.value)
  }

  @Test
  fun aPlainIntentClosesThePayEntryPage() {
    assertTrue(Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().isFinishing)
  }

  @Test
  fun startPaymentNeedsAnAppIdThenGetsTheSdksUnpaidAnswer() {
    fun params(appId: String? = "x") = Arguments.createMap().apply {
      listOf("partnerId", "prepayId", "package", "nonceStr", "timestamp", "sign").forEach { putString(it, "v-$it") }
      // "absent" leaves appId out of the map, unlike null, which is put as a null value.
      if (appId != "absent") putString("appId", appId)
    }
    listOf("absent", null, " ").forEach { value ->
      assertEquals("appId=$value", "wechat_pay_invalid_params", call { module.startPayment(params(value), it) }.code)
    }
    val answer = call { module.startPayment(params(), it) }.code
    // Either failure code passes, as long as the parameters got through validation.
    assertTrue(answer, answer == "wechat_register_failed" || answer == "wechat_not_installed")
  }

  @Test
  fun payResultReachesJavaScriptAsEventWhileListenedElseThroughConsume() {
    module.addListener("WechatPayResponse")
    deliverPayResult(0, null)
    // With no errStr, the payload holds errCode alone.
    assertEquals(listOf("WechatPayResponse" to mapOf("errCode" to 0.0)), events.map { it.first to (it.second as ReadableMap).toHashMap() })

    // Removing the one listener switches delivery from events to the kept response.
    module.removeListeners(1)
    events.clear()
    deliverPayResult(-2, "cancelled")
    assertTrue(events.isEmpty())
    assertEquals(mapOf("errCode" to -2.0, "errStr" to "cancelled"), (call { module.consumeLastResponse(it) }.value as ReadableMap).toHashMap())
    // A kept response is handed out only once.
    assertNull(call { module.consumeLastResponse(it) }.value)
  }
}
