// Stand-in for the Aliyun fusion auth SDK's number-auth page model. One-tap number auth needs a
// mobile carrier, which this machine lacks, so the stand-in never shows the page: its builder takes
// the caller's settings, and the model keeps the click listener.
package com.alicom.fusion.auth.numberauth

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * Every Builder setter ignores its argument and returns the same Builder, so chained calls compile
 * but change nothing. As a result, each transferUiConfig call builds a new UiConfig whose protocol
 * names and URLs are all null, whatever the builder was given. Only setUiClickListener keeps what
 * it is handed.
 */
class FusionNumberAuthModel {
  val builder = Builder()
  var uiClickListener: UiClickListener? = null
    private set

  fun interface SwitchLoginBack {
    fun onSwitchLogin()
  }

  fun interface UiClickListener {
    fun onClick(code: String?, context: Context?, data: String?)
  }

  class UiConfig {
    val protocolOneName: String? = null
    val protocolOneURL: String? = null
    val protocolTwoName: String? = null
    val protocolTwoURL: String? = null
    val protocolThreeName: String? = null
    val protocolThreeURL: String? = null
  }

  fun transferUiConfig() = UiConfig()

  /** No page is shown, so there is no switch to call back from. */
  fun setSwitchLoginBack(callback: SwitchLoginBack) = Unit

  fun setUiClickListener(listener: UiClickListener) {
    uiClickListener = listener
  }

  /** Switches to the SMS page; without a number-auth page there is nothing to switch from. */
  fun otherPhoneLogin() = Unit

  @Suppress("UNUSED_PARAMETER")
  class Builder {
    fun setAppPrivacyOne(name: String, url: String?) = this
    fun setAppPrivacyTwo(name: String, url: String?) = this
    fun setAppPrivacyThree(name: String, url: String?) = this
    fun setPageBackgroundDrawable(drawable: Drawable) = this
    fun setStatusBarColor(color: Int) = this
    fun setNavHidden(hidden: Boolean) = this
    fun setNavColor(color: Int) = this
    fun setNavText(text: String) = this
    fun setNavTextColor(color: Int) = this
    fun setNavTextSizeDp(size: Int) = this
    fun setLogoImgPath(path: String) = this
    fun setLogoHidden(hidden: Boolean) = this
    fun setLogoWidth(width: Int) = this
    fun setLogoHeight(height: Int) = this
    fun setLogoOffsetY(offset: Int) = this
    fun setLogoScaleType(scaleType: ImageView.ScaleType) = this
    fun setSloganHidden(hidden: Boolean) = this
    fun setSloganText(text: String) = this
    fun setSloganTextColor(color: Int) = this
    fun setSloganTextSizeDp(size: Int) = this
    fun setSloganOffsetY(offset: Int) = this
    fun setLogBtnText(text: String) = this
    fun setLogBtnTextColor(color: Int) = this
    fun setLogBtnTextSizeDp(size: Int) = this
    fun setLogBtnHeight(height: Int) = this
    fun setLogBtnOffsetY(offset: Int) = this
    fun setLogBtnMarginLeftAndRight(margin: Int) = this
    fun setLogBtnBackgroundPath(path: String) = this
    fun setNumberColor(color: Int) = this
    fun setNumberSizeDp(size: Int) = this
    fun setNumberTypeface(typeface: Typeface) = this
    fun setNumFieldOffsetY(offset: Int) = this
    fun setNumberLayoutGravity(gravity: Int) = this
    fun setNumberFieldOffsetX(offset: Int) = this
    fun hiddenNumberCountry(hidden: Boolean) = this
    fun hiddenLoginText(hidden: Boolean) = this
    fun hiddenSwtichLogin(hidden: Boolean) = this
    fun setSwitchAccHidden(hidden: Boolean) = this
    fun setSwitchAccText(text: String) = this
    fun setSwitchAccTextColor(color: Int) = this
    fun setSwitchOffsetY(offset: Int) = this
    fun setPrivacyBefore(text: String) = this
    fun setPrivacyOneColor(color: Int) = this
    fun setPrivacyTwoColor(color: Int) = this
    fun setPrivacyThreeColor(color: Int) = this
    fun setPrivacyOperatorColor(color: Int) = this
    fun setWebNavColor(color: Int) = this
    fun setWebNavTextColor(color: Int) = this
    fun setPrivacyAlertIsNeedShow(show: Boolean) = this
    fun setPrivacyAlertAlignment(gravity: Int) = this
    fun setPrivacyAlertWidth(width: Int) = this
    fun setPrivacyAlertHeight(height: Int) = this
    fun setPrivacyAlertCornerRadiusArray(radii: IntArray) = this
    fun setPrivacyAlertBackgroundColor(color: Int) = this
    fun setPrivacyAlertTitleBackgroundColor(color: Int) = this
    fun setPrivacyAlertContentBackgroundColor(color: Int) = this
    fun setPrivacyAlertMaskAlpha(alpha: Float) = this
    fun setPrivacyAlertTitleContent(text: String) = this
    fun setPrivacyAlertTitleTextSize(size: Int) = this
    fun setPrivacyAlertTitleColor(color: Int) = this
    fun setPrivacyAlertTitleOffsetY(offset: Int) = this
    fun setPrivacyAlertContentTextSize(size: Int) = this
    fun setPrivacyAlertContentBaseColor(color: Int) = this
    fun setPrivacyAlertContentColor(color: Int) = this
    fun setPrivacyAlertOneColor(color: Int) = this
    fun setPrivacyAlertTwoColor(color: Int) = this
    fun setPrivacyAlertThreeColor(color: Int) = this
    fun setPrivacyAlertOperatorColor(color: Int) = this
    fun setPrivacyAlertContentAlignment(gravity: Int) = this
    fun setPrivacyAlertContentHorizontalMargin(margin: Int) = this
    fun setPrivacyAlertContentVerticalMargin(margin: Int) = this
    fun setPrivacyAlertBefore(text: String) = this
    fun setPrivacyAlertBtnBackgroundImgPath(path: String) = this
    fun setPrivacyAlertBtnTextColor(color: Int) = this
    fun setPrivacyAlertBtnTextSize(size: Int) = this
    fun setPrivacyAlertBtnContent(text: String) = this
    fun setPrivacyAlertBtnWidth(width: Int) = this
    fun setPrivacyAlertBtnHeigth(height: Int) = this
    fun setPrivacyAlertBtnGrivaty(offsets: IntArray) = this
    fun setPrivacyAlertCloseBtnShow(show: Boolean) = this
  }
}
