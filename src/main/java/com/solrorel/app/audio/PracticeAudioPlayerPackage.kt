/*
 * Registers ten native modules with React Native: createNativeModules builds one instance each of
 * the audio, auth, payment and app-info modules, all sharing the same ReactApplicationContext.
 */
package com.solrorel.app.audio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.solrorel.app.AppInfoModule
import com.solrorel.app.auth.FusionAuthModule
import com.solrorel.app.payment.WechatPayModule

class PracticeAudioPlayerPackage : ReactPackage {
  /**
   * A module missing from this list cannot be reached from JavaScript through this package.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    AppInfoModule(reactContext),
    EarIntervalPlayerModule(reactContext),
    EarImitationRecorderModule(reactContext),
    FusionAuthModule(reactContext),
    OfflineAudioPackageModule(reactContext),
    PracticeAudioCoordinatorModule(reactContext),
    PracticeAudioPlayerModule(reactContext),
    PracticeRecordingLibraryModule(reactContext),
    RhythmPlayerModule(reactContext),
    WechatPayModule(reactContext)
  )

  /**
   * An empty list means this package adds no native UI components.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
