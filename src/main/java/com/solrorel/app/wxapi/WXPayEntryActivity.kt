package com.solrorel.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.solrorel.app.payment.WechatPayBridge
import com.solrorel.app.payment.WechatPayResponse
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat hands the pay result to <package>.wxapi.WXPayEntryActivity; the result goes on to
 * WechatPayBridge, which passes it to WechatPayModule.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
  private lateinit var api: IWXAPI

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    api = WXAPIFactory.createWXAPI(this, null)
    // An intent that isn't a WeChat result leaves nothing to show.
    if (!api.handleIntent(intent, this)) finish()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    if (!api.handleIntent(intent, this)) finish()
  }

  override fun onReq(request: BaseReq) = Unit

  override fun onResp(response: BaseResp) {
    if (response.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
      WechatPayBridge.publish(WechatPayResponse(response.errCode, response.errStr, response.transaction))
    }
    finish()
  }
}
