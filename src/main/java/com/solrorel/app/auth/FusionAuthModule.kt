/*
 * Exposes to React Native a promise-based phone verification flow built on AlicomFusionBusiness.
 * It also stores an auth session as JSON in private SharedPreferences. startVerification records
 * one pending promise and the per-run scene fields, then creates and initialises a business
 * object. The SDK callbacks later resolve that promise with a verify token or reject it. Most
 * callbacks hop to the main thread and do nothing once the business object they were built for has
 * been replaced. The UI callback restyles the SDK's number-auth, SMS-code and SMS-send pages.
 * cleanupSceneState is the single reset point: it destroys the business object, unregisters the
 * activity observer and clears every per-run field.
 */
package com.solrorel.app.auth

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.alicom.fusion.auth.AlicomFusionAuthCallBack
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.alicom.fusion.auth.AlicomFusionLog
import com.alicom.fusion.auth.HalfWayVerifyResult
import com.alicom.fusion.auth.R
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.solrorel.app.MainActivity

import org.json.JSONArray
import org.json.JSONObject

class FusionAuthModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * startVerification, finishScene and the SDK callbacks post through this handler, so the per-run
   * fields below are read and written from the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Holds only the serialized session, under STORED_SESSION_KEY.
   */
  private val preferences = reactContext.getSharedPreferences("FusionAuthModule", Context.MODE_PRIVATE)

  /**
   * The live SDK instance for the current run. Callbacks compare it by identity against the
   * instance they were created for, which drops late events from a destroyed earlier instance.
   */
  private var business: AlicomFusionBusiness? = null
  /**
   * Non-null means a verification is running and further starts are rejected as busy. Every
   * settling path nulls it before resolving or rejecting, so the JS promise is settled at most
   * once.
   */
  private var pendingPromise: Promise? = null
  /**
   * Delayed runnable scheduled by observeAuthActivities. It is kept here so that a pause, a later
   * resume or cleanup can cancel it.
   */
  private var authReturnCheck: Runnable? = null
  private var authActivityObserver: Application.ActivityLifecycleCallbacks? = null
  /**
   * Handed back to the SDK from onSDKTokenUpdate. After cleanup it is null, so a later refresh
   * returns an empty token.
   */
  private var currentAuthToken: String? = null
  /**
   * Template id used for the start, stop and continue calls. It also selects which page texts the
   * UI callback shows.
   */
  internal var currentSceneId: String? = null
  /**
   * Set once onVerifySuccess has resolved, so that onTemplateFinish and the return check do not
   * later report a cancellation.
   */
  private var didReturnVerifyToken = false
  /**
   * One-shot flag, so that a repeated onSDKTokenAuthSuccess cannot start the scene a second time.
   */
  private var shouldStartSceneAfterAuth = false
  /**
   * Stays null until the number-auth click listener reports code 700002. When true, it suppresses
   * the interrupt toast for innerCode 1700002.
   */
  internal var numberAuthLoginChecked: Boolean? = null

  override fun getName(): String = TAG

  /**
   * Rejects at once if authToken or schemeCode is missing or blank. A missing or blank sceneId
   * falls back to DEFAULT_LOGIN_SCENE_ID; for example, options {authToken:"t", schemeCode:"s"} run
   * scene 100001. The promise stays pending until an SDK callback, the password button or the
   * activity observer settles it.
   */
  @ReactMethod
  fun startVerification(options: ReadableMap, promise: Promise) {
    mainHandler.post {
      try {
        val authToken = options.getString("authToken")?.nonEmptyString()
        val schemeCode = options.getString("schemeCode")?.nonEmptyString()
        val sceneId = options.getString("sceneId")?.nonEmptyString() ?: DEFAULT_LOGIN_SCENE_ID

        if (authToken == null) {
          promise.reject("fusion_auth_missing_token", "Missing Aliyun fusion auth token.")
          return@post
        }
        if (schemeCode == null) {
          promise.reject("fusion_auth_missing_scheme_code", "Missing Aliyun fusion auth schemeCode.")
          return@post
        }
        // A second call while a run is pending is rejected with fusion_auth_busy; it does not
        // replace the first caller's promise.
        if (pendingPromise != null) {
          promise.reject("fusion_auth_busy", "Fusion authentication is already running.")
          return@post
        }

        // This must run before the new fields are assigned, because cleanupSceneState nulls
        // pendingPromise, the token and the scene id.
        cleanupSceneState(destroyBusiness = true)
        pendingPromise = promise
        currentAuthToken = authToken
        currentSceneId = sceneId
        didReturnVerifyToken = false
        // The scene is not started here; onSDKTokenAuthSuccess starts it once this flag is seen.
        shouldStartSceneAfterAuth = true

        AlicomFusionBusiness.useSDKSupplyUMSDK(true, "ymeng")
        AlicomFusionLog.setLogEnable(false)
        logFusionDebug("startVerification scene=$sceneId sdk=1.2.16")

        val nextBusiness = AlicomFusionBusiness()
        // The field is stored before any callback exists, so the identity checks inside
        // createAuthCallback match this instance.
        business = nextBusiness
        // The observer is registered before the SDK opens any page, so the first resume of an auth
        // activity is seen.
        observeAuthActivities()
        nextBusiness.initWithToken(
          reactApplicationContext,
          schemeCode,
          AlicomFusionAuthToken().apply {
            setAuthToken(authToken)
          },
        )
        nextBusiness.setAlicomFusionAuthCallBack(createAuthCallback(nextBusiness))
      } catch (exception: Exception) {
        Log.e(TAG, "Failed to start Aliyun fusion authentication.", exception)
        cleanupSceneState(destroyBusiness = true)
        promise.reject("fusion_auth_start_failed", exception)
      }
    }
  }

  @ReactMethod
  fun finishScene(promise: Promise) {
    // Stops the scene and resets all state. A verification promise that is still pending is
    // dropped by cleanupSceneState rather than rejected; this call's own promise resolves true.
    mainHandler.post {
      stopCurrentScene()
      cleanupSceneState(destroyBusiness = true)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun getStoredAuthSession(promise: Promise) {
    // Runs on the calling thread without posting. A missing or blank value resolves null, and
    // stored text that is not valid JSON rejects with auth_session_read_failed.
    try {
      val raw = preferences.getString(STORED_SESSION_KEY, null)
      if (raw.isNullOrBlank()) {
        promise.resolve(null)
        return
      }

      promise.resolve(jsonToWritableMap(JSONObject(raw)))
    } catch (exception: Exception) {
      promise.reject("auth_session_read_failed", exception)
    }
  }

  @ReactMethod
  fun saveStoredAuthSession(session: ReadableMap, promise: Promise) {
    // The whole session is replaced. apply() writes in the background, so the promise resolves
    // before the write reaches disk. Numbers are stored through getDouble by readableMapToJson.
    try {
      preferences
        .edit()
        .putString(STORED_SESSION_KEY, readableMapToJson(session).toString())
        .apply()
      promise.resolve(true)
    } catch (exception: Exception) {
      promise.reject("auth_session_save_failed", exception)
    }
  }

  @ReactMethod
  fun clearStoredAuthSession(promise: Promise) {
    // Resolves true whether or not a session was stored.
    preferences.edit().remove(STORED_SESSION_KEY).apply()
    promise.resolve(true)
  }

  @Deprecated("React Native deprecated this lifecycle hook.")
  override fun onCatalystInstanceDestroy() {
    // Cleanup is posted, while super runs at once, so the reset may complete after the superclass
    // hook returns.
    mainHandler.post {
      cleanupSceneState(destroyBusiness = true)
    }
    super.onCatalystInstanceDestroy()
  }

  /**
   * Every callback captures nextBusiness. The posted handlers return early when business !==
   * nextBusiness, which covers both a newer run having started and cleanup having set business to
   * null.
   */
  private fun createAuthCallback(nextBusiness: AlicomFusionBusiness): AlicomFusionAuthCallBack {
    return object : AlicomFusionAuthCallBack {
      override fun onSDKTokenUpdate(): AlicomFusionAuthToken {
        // Returns the stored token unchanged; it does not fetch a new one.
        return AlicomFusionAuthToken().apply {
          setAuthToken(currentAuthToken ?: "")
        }
      }

      override fun onSDKTokenAuthSuccess() {
        logFusionDebug("onSDKTokenAuthSuccess")
        mainHandler.post {
          // For example, a second success after the scene has already started finds the flag
          // cleared and is ignored.
          if (business !== nextBusiness || !shouldStartSceneAfterAuth) {
            return@post
          }

          shouldStartSceneAfterAuth = false
          startCurrentScene()
        }
      }

      override fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken?, event: AlicomFusionEvent?) {
        logFusionEvent("onSDKTokenAuthFailure", null, event)
        mainHandler.post {
          if (business !== nextBusiness) {
            return@post
          }

          // rejectPending also destroys the business object through cleanupSceneState.
          rejectPending(
            "fusion_auth_token_auth_failed",
            eventMessage(event, "Aliyun fusion authentication token authorization failed."),
          )
        }
      }

      /**
       * Resolves the pending promise with the token, node name and scene id, filling nulls with
       * empty strings or the default scene id. The flag is set and the promise nulled before the
       * scene is stopped, so a later onTemplateFinish neither rejects nor sees a pending call.
       * State is not cleaned up here.
       */
      override fun onVerifySuccess(verifyToken: String?, nodeName: String?, event: AlicomFusionEvent?) {
        logFusionEvent("onVerifySuccess", nodeName, event)
        mainHandler.post {
          if (business !== nextBusiness) {
            return@post
          }

          // If nothing is pending, because it was already settled, the success is ignored.
          val promise = pendingPromise ?: return@post
          didReturnVerifyToken = true
          val sceneId = currentSceneId
          pendingPromise = null
          stopCurrentScene()

          promise.resolve(
            Arguments.createMap().apply {
              putString("verifyToken", verifyToken ?: "")
              putString("nodeName", nodeName ?: "")
              putString("sceneId", sceneId ?: DEFAULT_LOGIN_SCENE_ID)
            },
          )
        }
      }

      /**
       * Accepts every halfway result at once, on the SDK's calling thread, without touching the
       * promise.
       */
      override fun onHalfWayVerifySuccess(
        nodeName: String?,
        verifyToken: String?,
        event: AlicomFusionEvent?,
        halfWayVerifyResult: HalfWayVerifyResult?,
      ) {
        logFusionEvent("onHalfWayVerifySuccess", nodeName, event)
        halfWayVerifyResult?.verifyResult(true)
      }

      /**
       * Without a scene id, the pending call is rejected. Otherwise the scene is kept alive by
       * continueSceneWithTemplateId(sceneId, false), and a toast is shown only for nodes whose
       * name contains VerifyCode.
       */
      override fun onVerifyFailed(event: AlicomFusionEvent?, nodeName: String?) {
        logFusionEvent("onVerifyFailed", nodeName, event)
        mainHandler.post {
          if (business !== nextBusiness) {
            return@post
          }

          val sceneId = currentSceneId
          if (sceneId == null) {
            rejectPending(
              "fusion_auth_verify_failed",
              eventMessage(event, "Aliyun fusion authentication failed."),
            )
            return@post
          }

          if (isVerifyCodeNode(nodeName)) {
            // userFacingFusionEventMessage returns null for background events, and showToast
            // ignores null.
            showToast(userFacingFusionEventMessage(event, "验证失败，请检查手机号或验证码后重试。"))
          }
          business?.continueSceneWithTemplateId(sceneId, false)
        }
      }

      /**
       * Treats the end of the template as a cancellation only while a promise is still pending and
       * no token was returned. Either way the run is then torn down.
       */
      override fun onTemplateFinish(event: AlicomFusionEvent?) {
        logFusionEvent("onTemplateFinish", null, event)
        mainHandler.post {
          if (business !== nextBusiness) {
            return@post
          }

          if (pendingPromise != null && !didReturnVerifyToken) {
            rejectPending("fusion_auth_cancelled", "用户取消")
          }
          cleanupSceneState(destroyBusiness = true)
        }
      }

      override fun onAuthEvent(event: AlicomFusionEvent?) {
        logFusionEvent("onAuthEvent", null, event)
      }

      /**
       * No phone number is supplied to the SDK; it always receives an empty string.
       */
      override fun onGetPhoneNumberForVerification(nodeName: String?, event: AlicomFusionEvent?): String = ""

      /**
       * The suppression check reads numberAuthLoginChecked on the SDK's calling thread, before
       * posting. Every other interrupt shows a mapped toast.
       */
      override fun onVerifyInterrupt(event: AlicomFusionEvent?) {
        logFusionEvent("onVerifyInterrupt", null, event)
        // No toast for interrupt 1700002 once the number-auth agreement box is checked.
        if (event?.innerCode == "1700002" && numberAuthLoginChecked == true) {
          return
        }
        mainHandler.post {
          if (business !== nextBusiness) {
            return@post
          }

          showToast(userFacingFusionEventMessage(event, "请检查手机号、验证码和协议后再提交。"))
        }
      }
    }
  }

  /**
   * A new UI callback object is created for each startCurrentScene call.
   */
  private fun createUICallback(): AlicomFusionAuthUICallBack {
    return object : AlicomFusionAuthUICallBack {
      /**
       * Returns without changes when the model is null. Otherwise it relabels provider protocols,
       * sets the page layout and alert through the builder, and wires the switch and click
       * listeners.
       */
      override fun onPhoneNumberVerifyUICustomView(
        templateId: String?,
        nodeId: String?,
        fusionNumberAuthModel: FusionNumberAuthModel?,
      ) {
        val model = fusionNumberAuthModel ?: return
        logFusionDebug("showNumberAuthPage template=$templateId node=$nodeId")

        val accentColor = Color.parseColor("#1F4E5F")
        val inkColor = Color.parseColor("#111827")
        val mutedColor = Color.parseColor("#667085")
        // True only for scene id 100004; it selects the alternate labels here and in
        // customizeSMSView.
        val isChangePhone = currentSceneId == "100004"
        val resources = reactApplicationContext.resources
        // Worked example: a screen 411dp wide gives 363, capped to 340; a screen 360dp wide gives
        // 312. For height, a fontScale of 1.3 gives 260, and scales below 1 are raised to 1,
        // giving 200.
        val width = (resources.configuration.screenWidthDp - 48).coerceAtMost(340)
        val height = (200f * resources.configuration.fontScale.coerceAtLeast(1f)).toInt()
        val uiConfig = model.transferUiConfig()

        // Any of the three protocol slots whose name contains this text is relabelled, and its URL
        // is kept.
        if (uiConfig.protocolOneName.orEmpty().contains("阿里云")) {
          model.builder.setAppPrivacyOne("号码认证服务条款", uiConfig.protocolOneURL)
        }
        if (uiConfig.protocolTwoName.orEmpty().contains("阿里云")) {
          model.builder.setAppPrivacyTwo("号码认证服务条款", uiConfig.protocolTwoURL)
        }
        if (uiConfig.protocolThreeName.orEmpty().contains("阿里云")) {
          model.builder.setAppPrivacyThree("号码认证服务条款", uiConfig.protocolThreeURL)
        }

        // Vertical offsets stack as logo 56, slogan 160, number 208, button 264, switch 328. The
        // alert button is 48 narrower than the alert, for example 340 becomes 292.
        model.builder
          .setPageBackgroundDrawable(ColorDrawable(Color.WHITE))
          .setStatusBarColor(Color.WHITE)
          .setNavHidden(false)
          .setNavColor(Color.WHITE)
          .setNavText(if (isChangePhone) "修改手机号" else "手机号登录")
          .setNavTextColor(inkColor)
          .setNavTextSizeDp(17)
          .setLogoImgPath("launch_logo")
          .setLogoHidden(false)
          .setLogoWidth(84)
          .setLogoHeight(84)
          .setLogoOffsetY(56)
          .setLogoScaleType(ImageView.ScaleType.FIT_CENTER)
          .setSloganHidden(false)
          .setSloganText(if (isChangePhone) "验证新手机号后完成换绑" else "登录到练耳朵")
          .setSloganTextColor(mutedColor)
          .setSloganTextSizeDp(17)
          .setSloganOffsetY(160)
          .setLogBtnText(if (isChangePhone) "本机号码一键验证" else "本机号码一键登录")
          .setLogBtnTextColor(Color.WHITE)
          .setLogBtnTextSizeDp(17)
          .setLogBtnHeight(48)
          .setLogBtnOffsetY(264)
          .setLogBtnMarginLeftAndRight(24)
          .setLogBtnBackgroundPath("auth_login_button")
          .setNumberColor(inkColor)
          .setNumberSizeDp(26)
          .setNumberTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
          .setNumFieldOffsetY(208)
          .setNumberLayoutGravity(Gravity.CENTER_HORIZONTAL)
          .setNumberFieldOffsetX(0)
          .hiddenNumberCountry(true)
          .hiddenLoginText(true)
          .hiddenSwtichLogin(true)
          .setSwitchAccHidden(false)
          .setSwitchAccText(if (isChangePhone) "使用验证码验证" else "使用验证码登录")
          .setSwitchAccTextColor(accentColor)
          .setSwitchOffsetY(328)
          .setPrivacyBefore("我已阅读并同意")
          .setPrivacyOneColor(accentColor)
          .setPrivacyTwoColor(accentColor)
          .setPrivacyThreeColor(accentColor)
          .setPrivacyOperatorColor(accentColor)
          .setWebNavColor(Color.WHITE)
          .setWebNavTextColor(inkColor)
          .setPrivacyAlertIsNeedShow(true)
          .setPrivacyAlertAlignment(Gravity.CENTER)
          .setPrivacyAlertWidth(width)
          .setPrivacyAlertHeight(height)
          .setPrivacyAlertCornerRadiusArray(intArrayOf(16, 16, 16, 16))
          .setPrivacyAlertBackgroundColor(Color.WHITE)
          .setPrivacyAlertTitleBackgroundColor(Color.WHITE)
          .setPrivacyAlertContentBackgroundColor(Color.WHITE)
          .setPrivacyAlertMaskAlpha(0.35f)
          .setPrivacyAlertTitleContent("服务条款与隐私政策")
          .setPrivacyAlertTitleTextSize(18)
          .setPrivacyAlertTitleColor(inkColor)
          .setPrivacyAlertTitleOffsetY(16)
          .setPrivacyAlertContentTextSize(15)
          .setPrivacyAlertContentBaseColor(mutedColor)
          .setPrivacyAlertContentColor(accentColor)
          .setPrivacyAlertOneColor(accentColor)
          .setPrivacyAlertTwoColor(accentColor)
          .setPrivacyAlertThreeColor(accentColor)
          .setPrivacyAlertOperatorColor(accentColor)
          .setPrivacyAlertContentAlignment(Gravity.LEFT)
          .setPrivacyAlertContentHorizontalMargin(24)
          .setPrivacyAlertContentVerticalMargin(20)
          .setPrivacyAlertBefore("请阅读并同意")
          .setPrivacyAlertBtnBackgroundImgPath("auth_login_button")
          .setPrivacyAlertBtnTextColor(Color.WHITE)
          .setPrivacyAlertBtnTextSize(16)
          .setPrivacyAlertBtnContent("同意并继续")
          .setPrivacyAlertBtnWidth(width - 48)
          .setPrivacyAlertBtnHeigth(48)
          .setPrivacyAlertBtnGrivaty(intArrayOf(10, 14))
          .setPrivacyAlertCloseBtnShow(true)

        // The switch entry leaves number auth through otherPhoneLogin.
        model.setSwitchLoginBack {
          model.otherPhoneLogin()
        }
        // Only codes 700002 and 700003 are inspected, and only 700002 updates
        // numberAuthLoginChecked, even when the parsed value is null.
        model.setUiClickListener { code, _, data ->
          if (code != "700002" && code != "700003") {
            return@setUiClickListener
          }
          // Data {"isChecked":true} gives true. Null data becomes an empty string, which makes
          // JSONObject throw, and runCatching turns that into null; a body without isChecked also
          // gives null.
          val checked = runCatching { JSONObject(data ?: "").takeIf { it.has("isChecked") }?.getBoolean("isChecked") }.getOrNull()
          if (code == "700002") {
            numberAuthLoginChecked = checked
          }
          logFusionDebug("numberAuthClick code=$code isChecked=$checked")
        }
      }

      /**
       * Restyles the SMS-code page. For the default login scene only, it also adds a
       * password-login button to the title bar. The tag lookup keeps the callback from adding a
       * second button when it fires again for the same view.
       */
      override fun onSMSCodeVerifyUICustomView(
        templateId: String?,
        nodeId: String?,
        isSecondSMS: Boolean,
        verifyCodeView: AlicomFusionVerifyCodeView?,
      ) {
        val view = verifyCodeView ?: return
        logFusionDebug("showSMSAuthPage template=$templateId node=$nodeId autoInput=$isSecondSMS")
        customizeSMSView(view)

        if (currentSceneId == DEFAULT_LOGIN_SCENE_ID) {
          val titleView = view.titleRl ?: return
          if (titleView.findViewWithTag<View>(PASSWORD_LOGIN_VIEW_TAG) != null) {
            return
          }

          // The button is 80dp wide with a 12dp right margin; at density 3 that is 240px and 36px.
          val density = titleView.resources.displayMetrics.density
          val passwordButton = TextView(titleView.context).apply {
            tag = PASSWORD_LOGIN_VIEW_TAG
            text = "密码登录"
            setTextColor(Color.parseColor("#667085"))
            textSize = 14f
            gravity = Gravity.CENTER
            setOnClickListener {
              onPasswordLoginRequested()
            }
          }
          titleView.addView(
            passwordButton,
            RelativeLayout.LayoutParams((80 * density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT).apply {
              addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
              setMargins(0, 0, (12 * density).toInt(), 0)
            },
          )
        }
      }

      /**
       * Only recolours the send-SMS page and adds no views. Both buttons get the shared
       * login-button style.
       */
      override fun onSMSSendVerifyUICustomView(
        templateId: String?,
        nodeId: String?,
        sendSMSView: AlicomFusionUpSMSView?,
        smsSendNumber: String?,
        smsContent: String?,
      ) {
        val view = sendSMSView ?: return
        view.rootRl?.setBackgroundColor(Color.parseColor("#F8FBFA"))
        view.titleRl?.setBackgroundColor(Color.WHITE)
        listOf(
          view.titleContentTV,
          view.smsContentTV,
          view.receiveSmsNumberTV,
        ).forEach { textView ->
          textView?.setTextColor(Color.parseColor("#111827"))
        }
        view.smsRemindTV?.setTextColor(Color.parseColor("#667085"))
        styleLoginButton(view.sendSmsTV)
        styleLoginButton(view.hadSenTSmsTV)
      }
    }
  }

  /**
   * Recolours every SDK view that is present, then inserts a logo and title header once. When no
   * content container can be found, the styling is kept and no header is added.
   */
  private fun customizeSMSView(view: AlicomFusionVerifyCodeView) {
    val accentColor = Color.parseColor("#1F4E5F")
    val inkColor = Color.parseColor("#111827")
    val mutedColor = Color.parseColor("#667085")
    val isChangePhone = currentSceneId == "100004"

    view.rootRl?.setBackgroundColor(Color.parseColor("#F8FBFA"))
    view.titleRl?.setBackgroundColor(Color.WHITE)
    view.titleContentTV?.apply {
      text = if (isChangePhone) "修改手机号" else "手机号登录"
      setTextColor(inkColor)
      textSize = 17f
    }

    view.inputView?.let { inputView ->
      inputView.inputNumberET?.apply {
        hint = if (isChangePhone) "请输入新手机号" else "请输入手机号"
        setTextColor(inkColor)
        setHintTextColor(mutedColor)
        textSize = 18f
      }
      inputView.getmCountryTV()?.setTextColor(mutedColor)
      inputView.privacyTV?.apply {
        setBackgroundColor(Color.TRANSPARENT)
        setTextColor(mutedColor)
        setLinkTextColor(accentColor)
        shortenProviderName(this)
      }
      styleLoginButton(inputView.inputNumberRequestCodeTV)
    }

    view.autoInputView?.let { autoInputView ->
      autoInputView.autoInputPhoneNumTV?.setTextColor(inkColor)
      autoInputView.autoInputPhoneHintTV?.setTextColor(mutedColor)
      styleLoginButton(autoInputView.autoInputRequestCodeTV)
    }

    view.sendVerifyCodeView?.let { sendVerifyCodeView ->
      sendVerifyCodeView.sendSmsHint?.setTextColor(mutedColor)
      listOf(
        sendVerifyCodeView.firstCode,
        sendVerifyCodeView.secondCode,
        sendVerifyCodeView.thirdCode,
        sendVerifyCodeView.fourCode,
        sendVerifyCodeView.fivthCode,
        sendVerifyCodeView.sixthCode,
      ).forEach { codeView ->
        codeView?.setTextColor(inkColor)
      }
      styleLoginButton(sendVerifyCodeView.sendSmsCode)
    }

    // contentRL is preferred. The SDK layout id inside the root is the fallback.
    val contentView = view.contentRL
      ?: view.rootRl?.findViewById<RelativeLayout>(R.id.fusion_getsms_content)
      ?: return
    // The tag makes header insertion idempotent across repeated callbacks.
    if (contentView.findViewWithTag<View>(SMS_HEADER_VIEW_TAG) != null) {
      return
    }

    val density = contentView.resources.displayMetrics.density
    // The header sits 32dp down and is 80dp tall, ending at 112dp. A 140dp top padding on the
    // three SDK panels therefore leaves a 28dp gap below it.
    listOf(
      R.id.fusion_getsms_inputrl,
      R.id.fusion_getsms_autoinputrl,
      R.id.fusion_getsms_verifyrl,
    ).forEach { viewId ->
      contentView.findViewById<RelativeLayout>(viewId)?.apply {
        setPadding(
          paddingLeft,
          (140 * density).toInt(),
          paddingRight,
          paddingBottom,
        )
      }
    }

    // A 48dp logo sits beside a text column that takes the remaining width through weight 1.
    val header = LinearLayout(contentView.context).apply {
      tag = SMS_HEADER_VIEW_TAG
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    header.addView(
      ImageView(contentView.context).apply {
        setImageResource(com.solrorel.app.R.drawable.launch_logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
      },
      LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt()),
    )
    header.addView(
      LinearLayout(contentView.context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding((12 * density).toInt(), 0, 0, 0)
        addView(
          TextView(contentView.context).apply {
            text = if (isChangePhone) "验证新手机号" else "验证码登录"
            setTextColor(inkColor)
            textSize = 24f
            setTypeface(null, Typeface.BOLD)
          },
        )
        addView(
          TextView(contentView.context).apply {
            text = if (isChangePhone) "输入新手机号，完成安全验证" else "未注册的手机号将自动创建账号"
            setTextColor(mutedColor)
            textSize = 14f
          },
        )
      },
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )

    contentView.addView(
      header,
      RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (80 * density).toInt()).apply {
        val horizontalPadding = (24 * density).toInt()
        setMargins(horizontalPadding, (32 * density).toInt(), horizontalPadding, 0)
      },
    )
  }

  /**
   * Replaces the long terms label in the privacy text with the shorter label, moving its clickable
   * spans onto the new range. It then redraws every link in the accent colour without underline.
   * Text that is not Spanned, or lacks the label, is left completely unchanged, including its
   * colours.
   */
  private fun shortenProviderName(textView: TextView) {
    val text = textView.text as? Spanned ?: return
    val value = text.toString()
    val original = "阿里云融合认证服务条款"
    val start = value.indexOf(original)
    if (start < 0) {
      return
    }

    val end = start + original.length
    val shortened = SpannableStringBuilder(text)
    // Overlapping spans are removed before the replacement and re-attached exactly over it. The
    // 11-character label becomes 8 characters, so text after it shifts left by 3, and a span that
    // reached beyond the label is narrowed to it.
    val spans = text.getSpans(start, end, ClickableSpan::class.java)
    spans.forEach(shortened::removeSpan)
    shortened.replace(start, end, "号码认证服务条款")
    spans.forEach {
      shortened.setSpan(it, start, start + "号码认证服务条款".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Each link is swapped for a wrapper that forwards clicks to the original span and changes
    // only how it is drawn.
    shortened.getSpans(0, shortened.length, ClickableSpan::class.java).forEach { span ->
      val spanStart = shortened.getSpanStart(span)
      val spanEnd = shortened.getSpanEnd(span)
      shortened.removeSpan(span)
      shortened.setSpan(
        object : ClickableSpan() {
          override fun onClick(widget: View) {
            span.onClick(widget)
          }

          override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.parseColor("#1F4E5F")
            ds.isUnderlineText = false
          }
        },
        spanStart,
        spanEnd,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
      )
    }
    textView.text = shortened
  }

  /**
   * Accepts null and does nothing. Each call builds a fresh background drawable. The 48dp minimum
   * height is about 132px at density 2.75.
   */
  private fun styleLoginButton(button: TextView?) {
    button ?: return
    button.background = loginButtonBackground()
    button.setTextColor(Color.WHITE)
    button.textSize = 17f
    button.setTypeface(null, Typeface.BOLD)
    button.gravity = Gravity.CENTER
    button.minHeight = (48 * button.resources.displayMetrics.density).toInt()
  }

  /**
   * StateListDrawable uses the first matching entry. Disabled is listed first, so a disabled
   * button shows grey even while pressed, and the empty state set last acts as the default.
   * Corners are 10dp.
   */
  private fun loginButtonBackground(): StateListDrawable {
    val metrics = reactApplicationContext.resources.displayMetrics
    val cornerRadius = 10f * metrics.density
    fun roundedRect(color: String): GradientDrawable {
      return GradientDrawable().apply {
        setColor(Color.parseColor(color))
        setCornerRadius(cornerRadius)
      }
    }

    return StateListDrawable().apply {
      addState(intArrayOf(-android.R.attr.state_enabled), roundedRect("#B9C5C9"))
      addState(intArrayOf(android.R.attr.state_pressed), roundedRect("#163C49"))
      addState(intArrayOf(), roundedRect("#1F4E5F"))
    }
  }

  /**
   * Ignored when nothing is pending. The promise is detached before cleanup nulls the field, then
   * rejected 350 ms later with fusion_auth_open_password_login, which lets JS tell this apart from
   * a failure.
   */
  internal fun onPasswordLoginRequested() {
    mainHandler.post {
      val promise = pendingPromise ?: return@post
      pendingPromise = null
      val sceneId = currentSceneId
      val currentBusiness = business
      if (sceneId != null && currentBusiness != null) {
        runCatching { currentBusiness.stopSceneWithTemplateId(sceneId) }
      }
      cleanupSceneState(destroyBusiness = true)
      mainHandler.postDelayed({
        promise.reject("fusion_auth_open_password_login", "User requested password login.")
      }, 350)
    }
  }

  /**
   * Called from onSDKTokenAuthSuccess on the main thread. Without a current activity, scene id or
   * business object, the run is rejected and torn down through rejectPending.
   */
  private fun startCurrentScene() {
    val activity = reactApplicationContext.currentActivity
    val sceneId = currentSceneId
    val currentBusiness = business
    if (activity == null) {
      rejectPending("fusion_auth_no_activity", "Unable to find an Android activity for fusion authentication.")
      return
    }
    if (sceneId == null || currentBusiness == null) {
      rejectPending("fusion_auth_not_ready", "Fusion authentication is not ready.")
      return
    }
    currentBusiness.startSceneWithTemplateId(activity, sceneId, createUICallback())
  }

  /**
   * Does nothing without a scene id. A failure is only logged, and no state is cleared here.
   */
  private fun stopCurrentScene() {
    val sceneId = currentSceneId ?: return
    runCatching {
      business?.stopSceneWithTemplateId(sceneId)
    }.onFailure {
      Log.w(TAG, "Failed to stop Aliyun fusion auth scene.", it)
    }
  }

  /**
   * Runs inline on the main looper and posts otherwise, so cleanup always happens on the main
   * thread. With nothing pending, it only cleans up.
   */
  private fun rejectPending(code: String, message: String) {
    val finish = {
      val promise = pendingPromise
      pendingPromise = null
      promise?.reject(code, message)
      cleanupSceneState(destroyBusiness = true)
    }

    if (Looper.myLooper() == Looper.getMainLooper()) {
      finish()
    } else {
      mainHandler.post { finish() }
    }
  }

  /**
   * Every call in this module passes destroyBusiness = true. The destroy failure is logged and
   * does not stop the field reset.
   */
  private fun cleanupSceneState(destroyBusiness: Boolean) {
    // The pending return check is cancelled first, so it cannot fire against a reset run.
    authReturnCheck?.let { mainHandler.removeCallbacks(it) }
    authReturnCheck = null
    authActivityObserver?.let {
      (reactApplicationContext.applicationContext as Application).unregisterActivityLifecycleCallbacks(it)
    }
    authActivityObserver = null

    if (destroyBusiness) {
      runCatching {
        business?.destory()
      }.onFailure {
        Log.w(TAG, "Failed to destroy Aliyun fusion auth business.", it)
      }
      business = null
    }

    pendingPromise = null
    currentAuthToken = null
    currentSceneId = null
    didReturnVerifyToken = false
    shouldStartSceneAfterAuth = false
    numberAuthLoginChecked = null
  }

  // Rejects the pending call when the app returns to MainActivity after an auth page without a verify token.
  private fun observeAuthActivities() {
    // Captured per observer, so each run starts with false. It turns true once any activity whose
    // class name is in FusionAuthWindowCompat.authActivityNames resumes, and stays true for the
    // run.
    var authPageShown = false
    val observer = object : Application.ActivityLifecycleCallbacks {
      // Each resume cancels the previous check. A check is scheduled only when MainActivity
      // resumes after an auth page has been shown while a call is pending. Trace: the auth page
      // resumes and the flag is set; the user backs out, MainActivity resumes and a 1500 ms check
      // is queued. If a pause comes first, the check is cancelled.
      override fun onActivityResumed(activity: Activity) {
        authReturnCheck?.let { mainHandler.removeCallbacks(it) }
        authReturnCheck = null

        if (activity::class.java.name in FusionAuthWindowCompat.authActivityNames) {
          authPageShown = true
        }
        if (activity !is MainActivity || !authPageShown || pendingPromise == null) {
          return
        }

        // The runnable clears its own field first. If onVerifySuccess settled the call in the
        // meantime, it does nothing.
        authReturnCheck = Runnable {
          authReturnCheck = null
          if (pendingPromise != null && !didReturnVerifyToken) {
            rejectPending("fusion_auth_ui_closed", "登录页面已关闭，请重新登录。")
          }
        }.also {
          mainHandler.postDelayed(it, 1_500)
        }
      }

      override fun onActivityPaused(activity: Activity) {
        authReturnCheck?.let { mainHandler.removeCallbacks(it) }
        authReturnCheck = null
      }

      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
      override fun onActivityStarted(activity: Activity) = Unit
      override fun onActivityStopped(activity: Activity) = Unit
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
      override fun onActivityDestroyed(activity: Activity) = Unit
    }

    authActivityObserver = observer
    (reactApplicationContext.applicationContext as Application).registerActivityLifecycleCallbacks(observer)
  }

  /**
   * Prefers errorMsg, then errorCode, then the fallback. Messages about scene end or cancel
   * collapse to the fixed cancellation text. The values 100001, 100004 and 700000 are skipped in
   * both fields; for example, a blank errorMsg with errorCode 700000 returns the fallback.
   */
  private fun eventMessage(event: AlicomFusionEvent?, fallback: String): String {
    val errorMessage = event?.errorMsg
    if (!errorMessage.isNullOrBlank()) {
      if (
        errorMessage.contains("场景结束") ||
        errorMessage.contains("取消") ||
        errorMessage.contains("cancel", ignoreCase = true)
      ) {
        return "用户取消"
      }

      if (errorMessage != "100001" && errorMessage != "100004" && errorMessage != "700000") {
        return errorMessage
      }
    }

    val errorCode = event?.errorCode
    if (
      !errorCode.isNullOrBlank() &&
      errorCode != "100001" &&
      errorCode != "100004" &&
      errorCode != "700000"
    ) {
      return errorCode
    }

    return fallback
  }

  /**
   * Returns null for background events. Otherwise the first keyword match decides among the
   * privacy, code and phone hints, so "phone code" yields the code hint. A message that is only
   * the raw errorCode is replaced by the fallback.
   */
  private fun userFacingFusionEventMessage(
    event: AlicomFusionEvent?,
    fallback: String,
  ): String? {
    val message = eventMessage(event, fallback)
    if (isBackgroundFusionEvent(event, message)) {
      return null
    }

    val normalizedMessage = message.lowercase()
    return when {
      message.contains("协议") || normalizedMessage.contains("privacy") -> "请先勾选并同意协议。"
      message.contains("验证码") || normalizedMessage.contains("code") -> "请输入正确的验证码。"
      message.contains("手机号") || normalizedMessage.contains("phone") -> "请输入正确的手机号。"
      message != event?.errorCode -> message
      else -> fallback
    }
  }

  /**
   * Events with codes 900003 or 900004, or messages containing the start, end or success words,
   * produce no toast.
   */
  private fun isBackgroundFusionEvent(event: AlicomFusionEvent?, message: String): Boolean {
    val code = event?.errorCode.orEmpty()
    return code == "900003" ||
      code == "900004" ||
      message.contains("开始") ||
      message.contains("结束") ||
      message.contains("成功")
  }

  private fun isVerifyCodeNode(nodeName: String?): Boolean =
    nodeName.orEmpty().contains("VerifyCode", ignoreCase = true)

  /**
   * Null or blank messages are skipped. The toast uses the application context.
   */
  private fun showToast(message: String?) {
    if (message.isNullOrBlank()) {
      return
    }

    Toast.makeText(reactApplicationContext, message, Toast.LENGTH_SHORT).show()
  }

  /**
   * Builds one diagnostic line with message fields redacted. The string is built even though
   * logFusionDebug discards it while logging is off.
   */
  private fun logFusionEvent(callback: String, nodeName: String?, event: AlicomFusionEvent?) {
    logFusionDebug(
      "$callback node=${nodeName.orEmpty()} nodeId=${event?.nodeId.orEmpty()} " +
        "code=${event?.errorCode.orEmpty()} innerCode=${event?.innerCode.orEmpty()} " +
        "message=${redactDiagnosticMessage(event?.errorMsg)} " +
        "innerMessage=${redactDiagnosticMessage(event?.innerMsg)} " +
        "requestId=${event?.requestId.orEmpty()} " +
        "innerRequestId=${event?.innerRequestId.orEmpty()} " +
        "carrierFailure=${carrierFailureSummary(event?.carrierFailedResultData)}",
    )
  }

  /**
   * Returns an empty string while logging is off or the input is blank. Otherwise it keeps only
   * the listed keys, with their values redacted, and replaces non-JSON text with a placeholder.
   */
  private fun carrierFailureSummary(raw: String?): String {
    if (!shouldLogFusionDebug() || raw.isNullOrBlank()) {
      return ""
    }

    return try {
      val carrierResult = JSONObject(raw)
      listOf("code", "msg", "message", "resultCode", "resultDesc", "errorCode", "errorMsg")
        .filter { carrierResult.has(it) }
        .joinToString(",") { "$it=${redactDiagnosticMessage(carrierResult.optString(it))}" }
    } catch (_: Exception) {
      "[unstructured carrier failure omitted]"
    }
  }

  /**
   * Makes three passes, then truncates to 2000 characters. Eleven-digit numbers starting with 1
   * and then 3–9, with no adjacent digits, are masked; for example, 13812345678 becomes [phone
   * omitted]. Runs beginning with eyJ are masked. For the listed key names, the value after ":" or
   * "=" is masked while the key and separator stay, so token=abc123 becomes token=[omitted].
   */
  private fun redactDiagnosticMessage(message: String?): String {
    return (message ?: "")
      .replace(Regex("(?<![0-9])1[3-9][0-9]{9}(?![0-9])"), "[phone omitted]")
      .replace(Regex("eyJ[A-Za-z0-9_.-]+"), "[token omitted]")
      .replace(
        Regex("""(?i)((?:authToken|verifyToken|accessToken|accessCode|token|secret|authorization|phone|mobile|imsi|imei)["']?\s*[:=]\s*["']?)[^"'\s,}]+"""),
        "$1[omitted]",
      )
      .take(2_000)
  }

  /**
   * Internal so other code in the module can log. It writes nothing while shouldLogFusionDebug
   * returns false.
   */
  internal fun logFusionDebug(message: String) {
    if (!shouldLogFusionDebug()) {
      return
    }

    Log.d(TAG, message)
  }

  /**
   * Blank strings count as missing, so "  " is treated as no value.
   */
  private fun String.nonEmptyString(): String? = takeIf { it.isNotBlank() }

  /**
   * Converts recursively. Every number goes through getDouble, so 1 is stored as 1.0. A null
   * nested map becomes JSON null.
   */
  private fun readableMapToJson(map: ReadableMap): JSONObject {
    return JSONObject().also { result ->
      val iterator = map.keySetIterator()
      while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        when (map.getType(key)) {
          ReadableType.Null -> result.put(key, JSONObject.NULL)
          ReadableType.Boolean -> result.put(key, map.getBoolean(key))
          ReadableType.Number -> result.put(key, map.getDouble(key))
          ReadableType.String -> result.put(key, map.getString(key))
          ReadableType.Map ->
            result.put(key, map.getMap(key)?.let(::readableMapToJson) ?: JSONObject.NULL)
          ReadableType.Array ->
            result.put(key, readableArrayToJson(map.getArray(key)))
        }
      }
    }
  }

  /**
   * A null array yields an empty JSONArray rather than JSON null.
   */
  private fun readableArrayToJson(array: ReadableArray?): JSONArray {
    return JSONArray().also { result ->
      if (array == null) {
        return@also
      }

      for (index in 0 until array.size()) {
        when (array.getType(index)) {
          ReadableType.Null -> result.put(JSONObject.NULL)
          ReadableType.Boolean -> result.put(array.getBoolean(index))
          ReadableType.Number -> result.put(array.getDouble(index))
          ReadableType.String -> result.put(array.getString(index))
          ReadableType.Map ->
            result.put(array.getMap(index)?.let(::readableMapToJson) ?: JSONObject.NULL)
          ReadableType.Array -> result.put(readableArrayToJson(array.getArray(index)))
        }
      }
    }
  }

  /**
   * Int values stay Int. Long and other Number values become doubles, nested objects and arrays
   * recurse, and anything else is written as its toString text.
   */
  private fun jsonToWritableMap(json: JSONObject): WritableMap {
    return Arguments.createMap().also { result ->
      val keys = json.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        when (val value = json.get(key)) {
          JSONObject.NULL -> result.putNull(key)
          is Boolean -> result.putBoolean(key, value)
          is Int -> result.putInt(key, value)
          is Long -> result.putDouble(key, value.toDouble())
          is Double -> result.putDouble(key, value)
          is Number -> result.putDouble(key, value.toDouble())
          is JSONObject -> result.putMap(key, jsonToWritableMap(value))
          is JSONArray -> result.putArray(key, jsonToWritableArray(value))
          else -> result.putString(key, value.toString())
        }
      }
    }
  }

  /**
   * Applies the same value mapping as jsonToWritableMap, for array elements.
   */
  private fun jsonToWritableArray(json: JSONArray): WritableArray {
    return Arguments.createArray().also { result ->
      for (index in 0 until json.length()) {
        when (val value = json.get(index)) {
          JSONObject.NULL -> result.pushNull()
          is Boolean -> result.pushBoolean(value)
          is Int -> result.pushInt(value)
          is Long -> result.pushDouble(value.toDouble())
          is Double -> result.pushDouble(value)
          is Number -> result.pushDouble(value.toDouble())
          is JSONObject -> result.pushMap(jsonToWritableMap(value))
          is JSONArray -> result.pushArray(jsonToWritableArray(value))
          else -> result.pushString(value.toString())
        }
      }
    }
  }

  /**
   * This constant false turns off logFusionDebug and makes carrierFailureSummary return an empty
   * string.
   */
  private fun shouldLogFusionDebug(): Boolean = false

  private companion object {
    const val TAG = "FusionAuthModule"
    const val STORED_SESSION_KEY = "com.solrorel.auth.session"
    /**
     * Used when options lack a sceneId. It is also the only scene that gets the password-login
     * button.
     */
    const val DEFAULT_LOGIN_SCENE_ID = "100001"
    /**
     * The view tags let repeated UI callbacks detect views already inserted, so nothing is added
     * twice.
     */
    const val PASSWORD_LOGIN_VIEW_TAG = "fusion_password_login"
    const val SMS_HEADER_VIEW_TAG = "fusion_sms_header"
  }
}
