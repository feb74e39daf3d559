// Stand-in for the Aliyun fusion auth SDK's SMS page: shows the active scene's
// AlicomFusionVerifyCodeView after the app has styled it. Submitting hands a verify token made from
// the entered phone number and code to the scene's callback; an empty field interrupts instead.
package com.alicom.fusion.auth.smsauth

import android.app.Activity
import android.os.Bundle
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.alicom.fusion.auth.error.AlicomFusionEvent

class FusionSmsActivity : Activity() {
  private var business: AlicomFusionBusiness? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val scene = AlicomFusionBusiness.activeScene
    if (scene == null) {
      finish()
      return
    }
    business = scene
    scene.page = this
    val view = AlicomFusionVerifyCodeView(this)
    view.sendVerifyCodeView.sendSmsCode.setOnClickListener {
      val phoneNumber = view.inputView.inputNumberET.text.toString().trim()
      val code = view.sendVerifyCodeView.code.trim()
      val callBack = scene.callBack ?: return@setOnClickListener
      if (phoneNumber.isEmpty() || code.isEmpty()) {
        callBack.onVerifyInterrupt(AlicomFusionEvent(errorCode = "input_empty", errorMsg = "请输入手机号和验证码", nodeId = NODE_ID))
      } else {
        callBack.onVerifySuccess("sms-$phoneNumber-$code", NODE_NAME, AlicomFusionEvent(nodeId = NODE_ID))
      }
    }
    scene.uiCallBack?.onSMSCodeVerifyUICustomView(scene.templateId, NODE_ID, false, view)
    setContentView(view.rootRl)
  }

  override fun onDestroy() {
    if (business?.page === this) business?.page = null
    super.onDestroy()
  }

  private companion object {
    const val NODE_ID = "sms_verify"
    const val NODE_NAME = "VerifyCode"
  }
}
