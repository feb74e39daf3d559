/*
 * Starts the app and checks two things: that each of the ten listed native modules is registered
 * under the name it reports, and that AppInfoModule's getAppInfo resolves the app's display name,
 * version, build number and package id.
 */
package com.solrorel.app

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun mainActivityStartsTheHostWithAllModulesAndAppInfoResolves() {
    val app = startApp()
    val names = listOf(
      "AppInfoModule", "EarIntervalPlayerModule", "EarImitationRecorder", "FusionAuthModule",
      "OfflineAudioPackageModule", "PracticeAudioCoordinator", "PracticeAudioPlayerModule",
      "PracticeRecordingLibrary", "RhythmPlayerModule", "WechatPayModule",
    )
    // getNativeModule gives null for a name that was never registered, so a missing module fails
    // here with its own name as the expected value.
    names.forEach { assertEquals(it, app.reactContext.getNativeModule(it)?.getName()) }

    val promise = TestPromise()
    app.module<AppInfoModule>("AppInfoModule").getAppInfo(promise)
    assertEquals(
      mapOf("displayName" to "练耳朵", "version" to "1.1.0", "buildNumber" to "76", "bundleIdentifier" to "com.solrorel.app"),
      (promise.await().value as ReadableMap).toHashMap(),
    )
  }
}
