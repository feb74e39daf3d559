/*
 * Drives the ear-imitation recorder module through its promises under Robolectric, with the device
 * microphone set up per test. Checks the WAV file and progress events a recording produces and the
 * permission dialog in both outcomes. Also checks how start, stop and destroy behave in each
 * recording state, including what is left in the cache folder.
 */
package com.solrorel.app

import android.Manifest
import android.content.pm.PackageManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.solrorel.app.audio.EarImitationRecorderModule
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EarImitationRecorderTest {
  /**
   * Each test starts its own app, so module state and recorded events never carry over between
   * tests.
   */
  private val app = startApp()
  private val module = app.module<EarImitationRecorderModule>("EarImitationRecorder")
  private val events = app.reactContext.recordEvents()

  /**
   * The promise is returned unawaited, so a test can answer the permission dialog before waiting
   * on it.
   */
  private fun start() = TestPromise().also { module.startRecording(Arguments.createMap(), it) }

  private fun status() = call { module.getMicrophonePermissionStatus(it) }.value

  /** The user answers the permission dialog that the activity showed. */
  private fun answerDialog(result: Int) {
    // Fails unless the last dialog asked for RECORD_AUDIO alone, then sends the given result back
    // through the activity.
    val request = shadowOf(app.get()).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
    app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
  }

  @Test
  fun aRecordingIsAWavFileWithPitchAndLevelProgress() {
    Device.install(app.get().application, microphoneHz = 440.0)
    assertEquals("granted", status())
    // events is read after start is awaited, so its last state must already be running when the
    // promise resolves.
    assertEquals("running", events.also { start().await() }.map { (it.second as ReadableMap).getString("state") }.last())
    passTime(400)
    val stopped = (call { module.stopRecording(it) }.value as ReadableMap).toHashMap()
    val progress = events.map { (it.second as ReadableMap).toHashMap() }.filter { it["type"] == "progress" }
    assertTrue(progress.isNotEmpty())
    progress.forEach {
      // The microphone plays a 440 Hz sine; pitch must land within 5 Hz.
      assertEquals(440.0, it["pitchHz"] as Double, 5.0)
      // The sine's amplitude is 8000, so its RMS is about 5657, and 20·log10(5657 / 32767) is
      // about −15.3 dB.
      assertEquals(-15.3, it["meterDb"] as Double, 1.0)
    }

    val file = File(stopped["filePath"] as String)
    val header = ByteBuffer.wrap(file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
    assertTrue(file.length() > 44)
    // Offset 4 holds the RIFF size, file length minus 8; offset 40 holds the data size, file
    // length minus 44, which pins the header at 44 bytes.
    assertEquals(file.length() - 8, header.getInt(4).toLong())
    assertEquals(file.length() - 44, header.getInt(40).toLong())
    assertEquals("stopped", (events.last().second as ReadableMap).getString("state"))

    call { module.deleteRecording(file.absolutePath, it) }
    assertFalse(file.exists())
  }

  @Test
  fun aDeniedPermissionDialogRejects() {
    Device.install(app.get().application, grantMicrophone = false)
    // Before any dialog the status is undetermined; after a denial it reads denied.
    assertEquals("undetermined", status())
    val denied = start()
    answerDialog(PackageManager.PERMISSION_DENIED)
    assertEquals("microphone_permission_denied", denied.await().code)
    assertEquals("denied", status())
  }

  @Test
  fun aGrantedPermissionDialogStartsTheRecording() {
    Device.install(app.get().application, grantMicrophone = false)
    val granted = start()
    answerDialog(PackageManager.PERMISSION_GRANTED)
    assertEquals("running", (events.last().second as ReadableMap).getString("state"))
    // A null code means the promise resolved rather than rejected.
    assertEquals(null, granted.await().code)
    call { module.stopRecording(it) }
  }

  @Test
  fun startStopAndDestroyFollowTheRecordingState() {
    Device.install(app.get().application)
    // Stopping with nothing running rejects with recording_not_running.
    assertEquals("recording_not_running", call { module.stopRecording(it) }.code)
    start().await()
    assertEquals("recording_running", start().await().code)
    // Stopping before any time has passed resolves with a null filePath and leaves the recordings
    // folder empty.
    val quick = (call { module.stopRecording(it) }.value as ReadableMap)
    assertNull(quick.getString("filePath"))
    assertEquals(emptyList<String>(), File(app.get().cacheDir, "EarImitationRecordings").list()!!.toList())

    start().await()
    passTime(200)
    // Destroying a running recording emits destroyed and also leaves no file behind.
    call { module.destroy(it) }
    assertEquals("destroyed", (events.last().second as ReadableMap).getString("state"))
    assertEquals(emptyList<String>(), File(app.get().cacheDir, "EarImitationRecordings").list()!!.toList())
  }
}
