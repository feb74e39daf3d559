/*
 * Exposes one JavaScript-callable method that reads the app's display label and package name from
 * the React context, adds fixed version and build strings, and resolves the promise with all four
 * as one map.
 */
package com.solrorel.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

class AppInfoModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "AppInfoModule"

  @ReactMethod
  fun getAppInfo(promise: Promise) {
    val packageName = reactContext.packageName
    val packageManager = reactContext.packageManager
    // loadLabel resolves the manifest label through the package manager, so a string resource
    // comes back as text rather than an ID.
    val applicationLabel = reactContext.applicationInfo.loadLabel(packageManager).toString()

    val result = WritableNativeMap()
    result.putString("displayName", applicationLabel)
    // Version and build number are literals here, not read from installed package info.
    result.putString("version", "1.1.0")
    result.putString("buildNumber", "76")
    result.putString("bundleIdentifier", packageName)
    promise.resolve(result)
  }
}
