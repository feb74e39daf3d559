// Stand-in for the Aliyun fusion auth SDK (com.alicom.fusion.auth), a sign-in service that no
// registry here serves and that needs the provider's servers and a mobile carrier. Token auth
// accepts any non-blank token; a scene opens the SDK's SMS page (smsauth.FusionSmsActivity), whose
// submit hands back a verify token made from the entered phone number and code. The number-auth and
// up-SMS pages need a carrier and SMS sending, so they are declared for the caller but never shown.
package com.alicom.fusion.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.smsauth.FusionSmsActivity
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView

interface AlicomFusionAuthCallBack {
  fun onSDKTokenUpdate(): AlicomFusionAuthToken

  fun onSDKTokenAuthSuccess()

  fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken?, event: AlicomFusionEvent?)

  fun onVerifySuccess(verifyToken: String?, nodeName: String?, event: AlicomFusionEvent?)

  fun onHalfWayVerifySuccess(
    nodeName: String?,
    verifyToken: String?,
    event: AlicomFusionEvent?,
    halfWayVerifyResult: HalfWayVerifyResult?,
  )

  fun onVerifyFailed(event: AlicomFusionEvent?, nodeName: String?)

  fun onTemplateFinish(event: AlicomFusionEvent?)

  fun onAuthEvent(event: AlicomFusionEvent?)

  fun onGetPhoneNumberForVerification(nodeName: String?, event: AlicomFusionEvent?): String

  fun onVerifyInterrupt(event: AlicomFusionEvent?)
}

interface AlicomFusionAuthUICallBack {
  fun onPhoneNumberVerifyUICustomView(templateId: String?, nodeId: String?, fusionNumberAuthModel: FusionNumberAuthModel?)

  fun onSMSCodeVerifyUICustomView(
    templateId: String?,
    nodeId: String?,
    isSecondSMS: Boolean,
    verifyCodeView: AlicomFusionVerifyCodeView?,
  )

  fun onSMSSendVerifyUICustomView(
    templateId: String?,
    nodeId: String?,
    sendSMSView: AlicomFusionUpSMSView?,
    smsSendNumber: String?,
    smsContent: String?,
  )
}

/** Answers a halfway verification; the stand-in has no node that asks for one. */
class HalfWayVerifyResult {
  fun verifyResult(passed: Boolean) = Unit
}

/** The stand-in writes no log, so there is nothing to switch. */
object AlicomFusionLog {
  @JvmStatic
  fun setLogEnable(enable: Boolean) = Unit
}

class AlicomFusionBusiness {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var token: AlicomFusionAuthToken? = null

  var callBack: AlicomFusionAuthCallBack? = null
    private set
  internal var uiCallBack: AlicomFusionAuthUICallBack? = null
  internal var templateId: String? = null
  internal var page: Activity? = null

  fun initWithToken(context: Context, schemeCode: String, token: AlicomFusionAuthToken) {
    this.token = token
  }

  /** Token auth runs once both the token and the callback are there, and answers on the main thread. */
  fun setAlicomFusionAuthCallBack(callBack: AlicomFusionAuthCallBack) {
    this.callBack = callBack
    val token = token ?: return
    mainHandler.post {
      val current = this.callBack ?: return@post
      if (!token.authToken.isNullOrBlank()) {
        current.onSDKTokenAuthSuccess()
      } else {
        current.onSDKTokenAuthFailure(token, AlicomFusionEvent(errorCode = "token_invalid", errorMsg = "Token 无效"))
      }
    }
  }

  fun startSceneWithTemplateId(activity: Activity, templateId: String, uiCallBack: AlicomFusionAuthUICallBack) {
    this.templateId = templateId
    this.uiCallBack = uiCallBack
    activeScene = this
    activity.startActivity(Intent(activity, FusionSmsActivity::class.java))
  }

  /** Closes the scene's page and reports the scene's end. */
  fun stopSceneWithTemplateId(templateId: String) {
    page?.finish()
    page = null
    mainHandler.post {
      callBack?.onTemplateFinish(AlicomFusionEvent(errorCode = "scene_finished", errorMsg = "场景结束"))
    }
  }

  /** The page stays open for another try. */
  fun continueSceneWithTemplateId(templateId: String, isSuccess: Boolean) = Unit

  fun destory() {
    callBack = null
    uiCallBack = null
    if (activeScene === this) activeScene = null
  }

  companion object {
    /** The business whose scene the SMS page shows. */
    internal var activeScene: AlicomFusionBusiness? = null

    @JvmStatic
    fun useSDKSupplyUMSDK(use: Boolean, channel: String) = Unit
  }
}
