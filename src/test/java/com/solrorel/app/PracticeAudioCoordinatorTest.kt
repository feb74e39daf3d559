/*
 * Runs PracticeAudioCoordinatorModule on a device prepared by Device.install, which takes a
 * microphone pitch and whether the microphone is granted. Each test checks both the promise
 * results and the events recorded from the React context. Practice moves through starting, lead-in
 * and main phases until it is stopped or destroyed. The tests cover a full finish, early stops,
 * refused starts and a stop that arrives while the permission dialog is open.
 */
package com.solrorel.app

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.facebook.react.bridge.ReadableMap
import com.solrorel.app.audio.PracticeAudioCoordinatorModule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class PracticeAudioCoordinatorTest {
  private val app = startApp()
  private val module = app.module<PracticeAudioCoordinatorModule>("PracticeAudioCoordinator")
  private val events = app.reactContext.recordEvents()

  /**
   * Every event payload is a map, and the list keeps all events since the test began.
   */
  private fun emitted() = events.map { (it.second as ReadableMap).toHashMap() }

  private fun start(vararg entries: Pair<String, Any>) = call { module.startPractice(bridgeMap(*entries), it) }

  @Test
  fun practiceRecordsOnlyTheMainTrackAfterTheLeadInThenFinishes() {
    Device.install(app.get().application, microphoneHz = 330.0)
    // Two lead-in repeats give a 0.5 s lead-in before the 0.25 s main track.
    val started = (start("assetName" to "tuning_fork", "leadInAssetName" to "answer_correct", "leadInRepeatCount" to 2).value as ReadableMap).toHashMap()
    assertEquals(listOf("leadIn", 0.5, 0.25), listOf(started["phase"], started["leadInDuration"], started["duration"]))
    // One second covers the 0.75 s of lead-in and main track, with room for the finish.
    passTime(1000)

    val frames = emitted().filter { it["isAnalysisFrame"] == true }
    assertTrue(frames.isNotEmpty())
    // Each analysis frame must read within 5 Hz of the 330 Hz fed to the microphone.
    frames.forEach { assertEquals(330.0, it["pitchHz"] as Double, 5.0) }
    val finished = emitted().single { it["type"] == "finished" }
    assertEquals(listOf("ended", 0.25), listOf(finished["reason"], finished["recordingDuration"]))
    // The 44-byte WAV header is subtracted; the data must be non-empty and at most 0.6 × 88200 =
    // 52920 bytes, which is the bound the test uses to show that only the main track was recorded.
    val dataBytes = File(finished["filePath"] as String).length() - 44
    assertTrue("$dataBytes", dataBytes in 1..(0.6 * 88200).toLong())
    assertEquals("stopped", emitted().last()["state"])
  }

  @Test
  fun stopPracticeFinishesEarlyAndDestroyReleases() {
    Device.install(app.get().application, microphoneHz = 220.0)
    start("assetName" to "ear_note_60_sustain")
    // The stop comes 150 ms in, inside the track, so it ends practice early.
    passTime(150)
    val stopped = (call { module.stopPractice(it) }.value as ReadableMap).toHashMap()
    assertEquals("stopped", stopped["reason"])
    // A file longer than its header means some audio was written before the stop.
    assertTrue(File(stopped["filePath"] as String).length() > 44)

    start("assetName" to "tuning_fork")
    // Destroy ends a running practice, emits the destroyed state and leaves nothing for a later
    // stop to act on.
    call { module.destroyPractice(it) }
    assertEquals("destroyed", emitted().last()["state"])
    assertEquals("practice_not_running", call { module.stopPractice(it) }.code)
  }

  @Test
  fun startAndStopFollowThePracticeState() {
    Device.install(app.get().application)
    assertEquals("practice_not_running", call { module.stopPractice(it) }.code)
    // An unknown asset rejects the promise and also emits an error event with the same code, and
    // practice stays not running.
    assertEquals("start_failed", start("assetName" to "no_such_sound").code)
    assertEquals(listOf("error", "start_failed"), emitted().last().let { listOf(it["type"], it["code"]) })
    assertEquals("practice_not_running", call { module.stopPractice(it) }.code)

    start("assetName" to "tuning_fork")
    // A second start while one is running is refused rather than replacing it.
    assertEquals("practice_running", start("assetName" to "tuning_fork").code)
    call { module.stopPractice(it) }
  }

  @Test
  fun aStopWhileThePermissionDialogIsOpenKeepsTheGrantFromStarting() {
    Device.install(app.get().application, grantMicrophone = false)
    // Without the grant, the start waits on the permission dialog, so its promise is kept here
    // without awaiting it.
    val pending = TestPromise().also { module.startPractice(bridgeMap("assetName" to "tuning_fork"), it) }
    assertEquals("stopped", (call { module.stopPractice(it) }.value as ReadableMap).getString("reason"))
    val request = shadowOf(app.get()).lastRequestedPermission
    Device.install(app.get().application)
    // The grant arrives through the activity, using the request Robolectric recorded; because the
    // start was already stopped, it must reject with practice_cancelled.
    app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals("practice_cancelled", pending.await().code)
    // No running state ever appears, only starting and stopped.
    assertEquals(listOf("starting", "stopped"), emitted().mapNotNull { it["state"] })
  }

  @Test
  fun headsetAndMicrophoneStatus() {
    assertEquals(false, call { module.isHeadsetPluggedIn(it) }.value)
    val audioManager = app.get().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The answer turns true once a wired headset is among the output devices.
    shadowOf(audioManager).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
    assertEquals(true, call { module.isHeadsetPluggedIn(it) }.value)

    assertEquals("undetermined", call { module.getMicrophonePermissionStatus(it) }.value)
    Device.install(app.get().application)
    assertEquals("granted", call { module.getMicrophonePermissionStatus(it) }.value)
    // Destroy with nothing running still resolves, with null.
    assertNull(call { module.destroyPractice(it) }.value)
  }
}
