// Stand-in for React Native's application entry points and host (com.facebook.react): the real
// host runs a JavaScript engine through native code. This one builds one ReactApplicationContext
// with every package's native modules when the first ReactActivity is created, follows the resumed
// activity, and tears the modules down when that activity is destroyed.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

class ReactHost internal constructor(
  private val context: Context,
  private val packages: List<ReactPackage>,
) {
  var currentReactContext: ReactContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    reactContext.initializeWithModules(packages.flatMap { it.createNativeModules(reactContext) })
    currentReactContext = reactContext
  }

  fun onHostResume(activity: Activity) {
    currentReactContext?.onHostResume(activity)
  }

  fun onHostPause() {
    currentReactContext?.onHostPause()
  }

  fun onHostDestroy() {
    val reactContext = currentReactContext ?: return
    currentReactContext = null
    reactContext.destroy()
  }
}

@Deprecated("The legacy architecture's host; ReactHost replaces it.")
abstract class ReactNativeHost protected constructor(val application: Application)

interface ReactApplication {
  val reactHost: ReactHost

  @Suppress("DEPRECATION")
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("This app runs on ReactHost, not ReactNativeHost.")
}

/** The app's autolinked packages: none is linked here. */
class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: MutableList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** The real one loads React Native's native libraries; this stand-in has none to load. */
  @Suppress("UNUSED_PARAMETER")
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}

open class ReactActivityDelegate(
  private val activity: ReactActivity,
  val mainComponentName: String?,
) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
  }

  open fun onResume() {
    reactHost.onHostResume(activity)
  }

  open fun onPause() {
    reactHost.onHostPause()
  }

  open fun onDestroy() {
    reactHost.onHostDestroy()
  }
}
