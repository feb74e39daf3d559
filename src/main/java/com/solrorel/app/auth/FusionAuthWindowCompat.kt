package com.solrorel.app.auth

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.solrorel.app.R

/**
 * Gives the fusion auth SDK's pages the app's FusionNumberAuthBridgeTheme before they create their
 * views: no action bar, content below a white status bar with dark icons.
 */
object FusionAuthWindowCompat {
  /** The SDK's auth pages; FusionAuthModule also watches for them. */
  internal val authActivityNames = setOf(
    "com.alicom.fusion.auth.smsauth.FusionSmsActivity",
    "com.alicom.fusion.auth.upsms.AlicomFusionUpSmsActivity",
    "com.mobile.auth.gatewayauth.LoginAuthActivity",
  )
  private var installedOn: Application? = null

  /** Registers once per application; later calls for the same application do nothing. */
  fun install(application: Application) {
    if (installedOn === application) return
    installedOn = application
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      // Called from the page's super.onCreate on every supported level, before it sets its content.
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity::class.java.name in authActivityNames) {
          activity.setTheme(R.style.FusionNumberAuthBridgeTheme)
        }
      }

      override fun onActivityStarted(activity: Activity) = Unit
      override fun onActivityResumed(activity: Activity) = Unit
      override fun onActivityPaused(activity: Activity) = Unit
      override fun onActivityStopped(activity: Activity) = Unit
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
      override fun onActivityDestroyed(activity: Activity) = Unit
    })
  }
}
