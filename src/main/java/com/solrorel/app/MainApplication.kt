/*
 * Application entry that lazily builds a React host from the autolinked packages plus the practice
 * audio package, and on creation installs the FusionAuth window hook before loading React Native.
 */
package com.solrorel.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost
import com.solrorel.app.audio.PracticeAudioPlayerPackage
import com.solrorel.app.auth.FusionAuthWindowCompat

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    createReactHost(this)
  }

  @Suppress("DEPRECATION")
  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  private fun createReactHost(application: MainApplication): ReactHost {
    val packages = PackageList(application).packages
    // Appended to the generated list so its native modules register alongside the autolinked ones.
    packages.add(PracticeAudioPlayerPackage())
    return DefaultReactHost.getDefaultReactHost(
      context = application.applicationContext,
      packageList = packages
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Called before loadReactNative, so the hook is in place before React Native starts.
    FusionAuthWindowCompat.install(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
