// Stand-in for React Native's defaults (com.facebook.react.defaults): the host and the activity
// delegate of the new architecture, built on the plain host in ReactHost.kt.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultNewArchitectureEntryPoint {
  /** No renderer runs here; the flag is only handed to the delegate. */
  const val fabricEnabled: Boolean = false
}

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
