/*
 * Runs FusionAuthModule's verification flow against the auth SDK's SMS page under Robolectric.
 * start sends the options, and openPage builds the activity from the intent the SDK started. Views
 * are then found by tag or by SDK id and filled in. Failures, interrupts and template finishes are
 * triggered by calling the listeners held on the module's private business object and then idling
 * the main looper, so their posted work runs before the asserts. Stored-session tests use the
 * module's SharedPreferences file directly. Some results only settle once time is advanced, and
 * those tests check the promise just before and just after that point.
 */
package com.solrorel.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.alicom.fusion.auth.R as SdkR
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.FusionSmsActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.solrorel.app.auth.FusionAuthModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FusionAuthTest {
  private val app = startApp()
  private val module = app.module<FusionAuthModule>("FusionAuthModule")

  /**
   * Read fresh on every access, because the field holds the object whose callBack and uiCallBack
   * are the listeners the module registered for the current run.
   */
  private val business: AlicomFusionBusiness
    get() = FusionAuthModule::class.java.getDeclaredField("business").apply { isAccessible = true }.get(module) as AlicomFusionBusiness

  /**
   * Null values are put into the map explicitly, and the main looper is idled so the work
   * startVerification posts runs before the test goes on; the promise is not awaited.
   */
  private fun start(authToken: String? = "token", schemeCode: String? = "scheme", sceneId: String? = null) = TestPromise().also {
    module.startVerification(Arguments.createMap().apply {
      putString("authToken", authToken)
      putString("schemeCode", schemeCode)
      putString("sceneId", sceneId)
    }, it)
    ShadowLooper.idleMainLooper()
  }

  /** Android opens the page that the SDK started, over MainActivity. */
  private fun openPage(): ActivityController<FusionSmsActivity> {
    // The SDK's start request must name FusionSmsActivity; MainActivity is then paused as Android
    // would when the page covers it.
    val intent = shadowOf(app.get()).nextStartedActivity
    assertEquals(FusionSmsActivity::class.java.name, intent.component!!.className)
    app.pause()
    // setup runs create through resume, so FusionAuthWindowCompat's lifecycle callback applies its
    // theme during create.
    return Robolectric.buildActivity(FusionSmsActivity::class.java, intent).setup()
  }

  /**
   * Depth first, each view before its children, so first and last follow layout order.
   */
  private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

  private fun ActivityController<FusionSmsActivity>.tagged(tag: String) = get().window.decorView.all().filter { it.tag == tag }

  /**
   * The first EditText in the input row takes the phone number and the row's last TextView is
   * clicked; in the verify row the code is typed and the last TextView that is not an EditText is
   * clicked, since EditText is itself a TextView.
   */
  private fun ActivityController<FusionSmsActivity>.submit(phone: String, code: String) {
    val page = get()
    page.findViewById<View>(SdkR.id.fusion_getsms_inputrl).all().filterIsInstance<EditText>().first().setText(phone)
    page.findViewById<View>(SdkR.id.fusion_getsms_inputrl).all().filterIsInstance<TextView>().last().performClick()
    val verify = page.findViewById<View>(SdkR.id.fusion_getsms_verifyrl).all()
    verify.filterIsInstance<EditText>().first().setText(code)
    verify.filterIsInstance<TextView>().last { it !is EditText }.performClick()
    ShadowLooper.idleMainLooper()
  }

  @Test
  fun verificationRunsThroughTheStyledSmsPageAndResolvesTheVerifyToken() {
    val promise = start()
    val page = openPage()
    // The theme set by FusionAuthWindowCompat must be the one the page ends up with.
    assertEquals(R.style.FusionNumberAuthBridgeTheme, page.get().themeResId)
    val header = page.tagged("fusion_sms_header").single() as ViewGroup
    assertTrue(header.all().any { it is TextView && it.text == "验证码登录" })
    // The header's first child must be an image created from launch_logo.
    assertEquals(R.drawable.launch_logo, shadowOf((header.getChildAt(0) as ImageView).drawable).createdFromResId)
    assertEquals(listOf("密码登录"), page.tagged("fusion_password_login").map { (it as TextView).text })

    page.submit("13800138000", "123456")
    // With no sceneId given, the result reports scene 100001 along with the token expected for
    // this phone and code, and the page finishes.
    assertEquals(
      mapOf("verifyToken" to "sms-13800138000-123456", "nodeName" to "VerifyCode", "sceneId" to "100001"),
      (promise.await().value as ReadableMap).toHashMap(),
    )
    assertTrue(page.get().isFinishing)
  }

  @Test
  fun theChangePhoneSceneHasItsOwnTextsAndNoPasswordButton() {
    start(sceneId = "100004")
    val page = openPage()
    // Scene 100004 shows its own header text and no password-login button.
    assertTrue(page.tagged("fusion_sms_header").single().all().any { it is TextView && it.text == "验证新手机号" })
    assertTrue(page.tagged("fusion_password_login").isEmpty())
  }

  @Test
  fun startVerificationRefusesMissingOptionsASecondRunAndFailedTokenAuth() {
    // A token of only spaces counts as missing, and a null scheme code is refused too.
    assertEquals("fusion_auth_missing_token", start(authToken = " ").await().code)
    assertEquals("fusion_auth_missing_scheme_code", start(schemeCode = null).await().code)
    val running = start()
    // While the first run is pending a second start is refused as busy.
    assertEquals("fusion_auth_busy", start().await().code)

    business.callBack!!.onSDKTokenAuthFailure(null, AlicomFusionEvent(errorCode = "600", errorMsg = "token expired"))
    ShadowLooper.idleMainLooper()
    // A token-auth failure rejects the pending run with the event's errorMsg as the message.
    assertEquals("fusion_auth_token_auth_failed" to "token expired", running.code to running.message)
  }

  @Test
  fun leavingThePageRejectsByHowItWasLeft() {
    val password = start()
    val page = openPage()
    (page.tagged("fusion_password_login").single()).performClick()
    // The password-login click is not settled after 300 ms but is rejected by 400 ms, and the page
    // is finishing.
    passTime(300)
    assertFalse(password.settled)
    passTime(100)
    assertEquals("fusion_auth_open_password_login", password.code)
    assertTrue(page.get().isFinishing)

    // MainActivity is resumed before the next run, as Android does when the covering page leaves.
    app.resume()
    val back = start()
    val second = openPage()
    second.get().onBackPressed()
    second.pause()
    app.resume()
    second.stop().destroy()
    // After back press and the page's teardown the run stays pending through 1400 ms and is
    // rejected as ui_closed by 1600 ms.
    passTime(1400)
    assertFalse(back.settled)
    passTime(200)
    assertEquals("fusion_auth_ui_closed", back.code)

    val cancelled = start()
    // onTemplateFinish rejects the run as cancelled with the expected cancel text.
    business.callBack!!.onTemplateFinish(null)
    ShadowLooper.idleMainLooper()
    assertEquals("fusion_auth_cancelled" to "用户取消", cancelled.code to cancelled.message)
    // A new start must launch the SMS page again, so the cancelled run no longer counts as busy.
    start()
    assertEquals(FusionSmsActivity::class.java.name, shadowOf(app.get()).nextStartedActivity.component!!.className)
  }

  @Test
  fun finishSceneClosesThePage() {
    start()
    val page = openPage()
    // finishScene resolves true and finishes the open page.
    val finished = TestPromise().also { module.finishScene(it) }.await()
    assertEquals(true, finished.value)
    assertTrue(page.get().isFinishing)
  }

  @Test
  fun storedSessionRoundTripsClearsAndRejectsBrokenText() {
    val session = Arguments.createMap().apply {
      putString("accessToken", "a")
      putInt("expiresIn", 60)
      putMap("user", Arguments.createMap().apply { putString("id", "u1"); putBoolean("vip", false) })
      putArray("scopes", Arguments.createArray().apply { pushString("sms"); pushInt(2) })
    }
    call { module.saveStoredAuthSession(session, it) }
    // The int 60 comes back as 60.0, and the nested map and the mixed array keep their values.
    assertEquals(
      mapOf("accessToken" to "a", "expiresIn" to 60.0, "user" to mapOf("id" to "u1", "vip" to false), "scopes" to listOf("sms", 2.0)),
      (call { module.getStoredAuthSession(it) }.value as ReadableMap).toHashMap(),
    )
    call { module.clearStoredAuthSession(it) }
    // After clearing, a read resolves null rather than rejecting.
    assertNull(call { module.getStoredAuthSession(it) }.value)

    // Text under the session key that isn't JSON makes the read reject with
    // auth_session_read_failed.
    app.get().getSharedPreferences("FusionAuthModule", Context.MODE_PRIVATE).edit().putString("com.solrorel.auth.session", "not json").commit()
    assertEquals("auth_session_read_failed", call { module.getStoredAuthSession(it) }.code)
  }

  @Test
  fun aVerifyFailureKeepsTheSceneAndShowsAToastOnlyOnVerifyCodeNodes() {
    val promise = start()
    val page = openPage()
    // A failure on a node other than SmsVerifyCodeNode shows no toast.
    business.callBack!!.onVerifyFailed(AlicomFusionEvent(errorMsg = "号码错误"), "PhoneNode")
    ShadowLooper.idleMainLooper()
    assertEquals(0, ShadowToast.shownToastCount())
    business.callBack!!.onVerifyFailed(AlicomFusionEvent(errorMsg = "验证码错误"), "SmsVerifyCodeNode")
    ShadowLooper.idleMainLooper()
    assertEquals("请输入正确的验证码。", ShadowToast.getTextOfLatestToast())
    // After a verify failure the page stays open and the promise stays pending, so the user can
    // try again.
    assertFalse(page.get().isFinishing)
    assertFalse(promise.settled)
  }

  @Test
  fun eventMessagesMapCancelWordingAndNeverUseSceneCodes() {
    val fallback = "Aliyun fusion authentication token authorization failed."
    // A cancel message maps to the cancel text; a message and code that are both scene ids fall
    // back to the fixed message; otherwise the code is used, here E42.
    listOf(
      AlicomFusionEvent(errorMsg = "User cancelled") to "用户取消",
      AlicomFusionEvent(errorMsg = "100004", errorCode = "100001") to fallback,
      AlicomFusionEvent(errorMsg = "700000", errorCode = "E42") to "E42",
    ).forEach { (event, message) ->
      val promise = start()
      business.callBack!!.onSDKTokenAuthFailure(null, event)
      ShadowLooper.idleMainLooper()
      assertEquals(message, promise.message)
    }
  }

  @Test
  fun theAgreementInterruptShowsNoToastOnceTheBoxIsChecked() {
    start()
    val interrupt = AlicomFusionEvent(innerCode = "1700002", errorMsg = "请同意服务协议")
    // The agreement interrupt shows a toast while the box has not been checked.
    business.callBack!!.onVerifyInterrupt(interrupt)
    ShadowLooper.idleMainLooper()
    assertEquals("请先勾选并同意协议。", ShadowToast.getTextOfLatestToast())

    val model = FusionNumberAuthModel()
    // The custom-view callback installs a click listener on the model, and the click reports the
    // box as checked.
    business.uiCallBack!!.onPhoneNumberVerifyUICustomView("100001", "number", model)
    model.uiClickListener!!.onClick("700002", app.get(), """{"isChecked": true}""")
    business.callBack!!.onVerifyInterrupt(interrupt)
    ShadowLooper.idleMainLooper()
    // The same interrupt now adds no toast, so the count stays at the one shown before.
    assertEquals(1, ShadowToast.shownToastCount())
  }
}
