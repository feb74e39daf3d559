// Stand-in for the Aliyun fusion auth SDK's SMS page views: a title bar, then a content area whose
// steps are the phone number entry, the auto-filled number and the code entry.
package com.alicom.fusion.auth.smsauth

import android.content.Context
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.alicom.fusion.auth.R

/**
 * Builds the page's views in init with fixed texts: a 56 dp title bar sits above contentRL, whose
 * three step layouts are stacked on the same full-size area, and only the number-entry step starts
 * visible. code joins the six code fields in order with nothing between them, so empty fields just
 * make it shorter, down to an empty string.
 */
class AlicomFusionVerifyCodeView(context: Context) {
  val rootRl = RelativeLayout(context)
  val titleRl = RelativeLayout(context)
  val titleContentTV = TextView(context).apply { text = "验证码登录" }
  val contentRL = RelativeLayout(context).apply { id = R.id.fusion_getsms_content }
  val inputView = InputView(context)
  val autoInputView = AutoInputView(context)
  val sendVerifyCodeView = SendVerifyCodeView(context)

  class InputView(context: Context) {
    val inputNumberET = EditText(context)
    private val mCountryTV = TextView(context).apply { text = "+86" }
    val privacyTV = TextView(context).apply { text = SpannableString("我已阅读并同意《阿里云融合认证服务条款》") }
    val inputNumberRequestCodeTV = TextView(context).apply { text = "获取验证码" }
    val layout = step(context, R.id.fusion_getsms_inputrl, mCountryTV, inputNumberET, privacyTV, inputNumberRequestCodeTV)

    fun getmCountryTV(): TextView = mCountryTV
  }

  class AutoInputView(context: Context) {
    val autoInputPhoneNumTV = TextView(context)
    val autoInputPhoneHintTV = TextView(context)
    val autoInputRequestCodeTV = TextView(context).apply { text = "获取验证码" }
    val layout = step(context, R.id.fusion_getsms_autoinputrl, autoInputPhoneNumTV, autoInputPhoneHintTV, autoInputRequestCodeTV)
  }

  class SendVerifyCodeView(context: Context) {
    val sendSmsHint = TextView(context).apply { text = "请输入验证码" }
    val firstCode = EditText(context)
    val secondCode = EditText(context)
    val thirdCode = EditText(context)
    val fourCode = EditText(context)
    val fivthCode = EditText(context)
    val sixthCode = EditText(context)
    val sendSmsCode = TextView(context).apply { text = "登录" }
    val layout = step(
      context,
      R.id.fusion_getsms_verifyrl,
      sendSmsHint,
      LinearLayout(context).apply {
        listOf(firstCode, secondCode, thirdCode, fourCode, fivthCode, sixthCode).forEach {
          addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
      },
      sendSmsCode,
    )

    val code: String
      get() = listOf(firstCode, secondCode, thirdCode, fourCode, fivthCode, sixthCode).joinToString("") { it.text }
  }

  init {
    titleRl.addView(titleContentTV, RelativeLayout.LayoutParams(MATCH, WRAP).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
    rootRl.addView(titleRl, RelativeLayout.LayoutParams(MATCH, (56 * context.resources.displayMetrics.density).toInt()).apply {
      titleRl.id = View.generateViewId()
    })
    rootRl.addView(contentRL, RelativeLayout.LayoutParams(MATCH, MATCH).apply { addRule(RelativeLayout.BELOW, titleRl.id) })
    autoInputView.layout.visibility = View.GONE
    sendVerifyCodeView.layout.visibility = View.GONE
    listOf(inputView.layout, autoInputView.layout, sendVerifyCodeView.layout).forEach {
      contentRL.addView(it, RelativeLayout.LayoutParams(MATCH, MATCH))
    }
    // Without SMS sending the code step follows at once.
    inputView.inputNumberRequestCodeTV.setOnClickListener {
      inputView.layout.visibility = View.GONE
      sendVerifyCodeView.layout.visibility = View.VISIBLE
    }
  }

  private companion object {
    const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    /** One step of the page: a padded layout with its views in a column. */
    fun step(context: Context, id: Int, vararg views: View) = RelativeLayout(context).apply {
      this.id = id
      addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it, LinearLayout.LayoutParams(MATCH, WRAP)) }
      })
    }
  }
}
