/*
 * Exercises PracticeAudioPlayerModule. prepare loads an asset or a file, with an optional repeated
 * lead-in, and then play, pause, seekTo, setRate, stop and destroy each resolve a snapshot map and
 * emit events. emitted reads and then clears the recorded events, so each check sees only the
 * events since the previous one.
 */
package com.solrorel.app

import com.facebook.react.bridge.ReadableMap
import com.solrorel.app.audio.PracticeAudioPlayerModule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeAudioPlayerTest {
  private val app = startApp().also { Device.install(it.get().application) }
  private val module = app.module<PracticeAudioPlayerModule>("PracticeAudioPlayerModule")
  private val events = app.reactContext.recordEvents()

  private fun snapshot(block: (TestPromise) -> Unit) = (call(block).value as ReadableMap).toHashMap()

  private fun emitted() = events.map { (it.second as ReadableMap).toHashMap() }.also { events.clear() }

  private fun prepare(vararg entries: Pair<String, Any>) = snapshot { module.prepare(bridgeMap(*entries), it) }

  @Test
  fun leadInRepeatsThenTheMainTrackPlaysToItsEnd() {
    // Progress events come every 50 ms, and two lead-in repeats make a 0.5 s lead-in before the
    // 0.25 s main track.
    val prepared = prepare("assetName" to "melody_ab_001.mp3", "leadInAssetName" to "rhythm_count_1.mp3", "leadInRepeatCount" to 2, "progressIntervalMs" to 50)
    assertEquals(listOf(0.25, "leadIn", 0.5, 0.0), listOf(prepared["duration"], prepared["phase"], prepared["leadInDuration"], prepared["position"]))
    // "ready" shows up twice, once as a state and once as an event type.
    assertEquals(listOf("loading", "ready", "ready"), emitted().map { it["state"] ?: it["type"] })

    call { module.play(it) }
    passTime(400)
    val leadIn = emitted().filter { it["type"] == "progress" }
    // While the lead-in plays, the main position stays at 0.
    assertTrue(leadIn.all { it["phase"] == "leadIn" && it["position"] == 0.0 })
    // After 400 ms the lead-in position is past 0.25, so the second repeat is playing.
    assertTrue((leadIn.last()["leadInPosition"] as Double) > 0.25)

    passTime(450)
    val main = emitted()
    assertTrue(main.any { it["type"] == "progress" && it["phase"] == "main" && (it["position"] as Double) > 0.0 })
    // At 850 ms in total both parts are over, and ending resets the position to 0.
    assertEquals(mapOf("state" to "ended", "position" to 0.0), main.last().filterKeys { it == "state" || it == "position" })
  }

  @Test
  fun aFileTrackPausesSeeksChangesRateStopsAndIsDestroyed() {
    val file = File(app.get().cacheDir, "take.wav").apply { writeBytes(app.get().resources.openRawResource(R.raw.ear_note_69_short).readBytes()) }
    assertEquals(0.25, prepare("filePath" to file.absolutePath)["duration"])
    call { module.play(it) }
    passTime(100)
    // About 100 ms of play, with 20 ms of slack for timing.
    assertEquals(0.1, snapshot { module.pause(it) }["position"] as Double, 0.02)
    assertEquals(0.2, snapshot { module.seekTo(0.2, it) }["position"])
    assertEquals(1.5, snapshot { module.setRate(1.5, it) }["rate"])
    // Stop rewinds to 0 and returns the state to ready rather than ended.
    assertEquals(0.0, snapshot { module.stop(it) }["position"])
    assertEquals("ready", emitted().last()["state"])

    call { module.destroy(it) }
    // After destroy the player is unprepared again, so play fails.
    assertEquals("play_failed", call { module.play(it) }.code)
  }

  @Test
  fun controlsBeforePrepareReject() {
    assertEquals(
      listOf("play_failed", "stop_failed", "seek_failed", "rate_failed"),
      listOf(call { module.play(it) }, call { module.stop(it) }, call { module.seekTo(1.0, it) }, call { module.setRate(2.0, it) }).map { it.code },
    )
    // Each refusal also emits an error event with the same code, in call order.
    assertEquals(listOf("play_failed", "stop_failed", "seek_failed", "rate_failed"), emitted().map { it["code"] })
  }

  @Test
  fun seeksClampToTheMainTrackAndSkipTheLeadInAndRatesClamp() {
    prepare("assetName" to "tuning_fork", "leadInAssetName" to "answer_wrong")
    // Seeks are measured in the main track alone: 5.0 clamps to its 0.25 s end and jumps out of
    // the lead-in.
    assertEquals(mapOf("position" to 0.25, "phase" to "main"), snapshot { module.seekTo(5.0, it) }.filterKeys { it == "position" || it == "phase" })
    assertEquals(0.0, snapshot { module.seekTo(-1.0, it) }["position"])
    // Rates clamp to the range 0.5 to 8.
    assertEquals(8.0, snapshot { module.setRate(20.0, it) }["rate"])
    assertEquals(0.5, snapshot { module.setRate(0.1, it) }["rate"])
  }
}
