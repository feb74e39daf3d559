/*
 * Plays intervals, chords, melodies, timed melodies, feedback sounds and a haptic tick through
 * EarIntervalPlayerModule. Which samples played is read from Robolectric's shadows of the module's
 * two private SoundPools. Time is advanced between checks, so the tests pin when each note starts
 * as well as which sample it uses. The shadow reports every load as finished at once. The separate
 * class below leaves that out to check the retry path.
 */
package com.solrorel.app

import android.content.Context
import android.media.SoundPool
import android.os.Vibrator
import android.os.VibrationEffect
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.solrorel.app.audio.EarIntervalPlayerModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The pool is read by reflection from its private field, so these tests break if the field names
 * change.
 */
private fun EarIntervalPlayerModule.pool(name: String) =
  EarIntervalPlayerModule::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as SoundPool

private fun options(block: WritableMap.() -> Unit) = Arguments.createMap().apply(block)

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.LoadingSoundPool::class])
class EarIntervalPlayerTest {
  private val app = startApp()
  private val module = app.module<EarIntervalPlayerModule>("EarIntervalPlayerModule")
  private val notes = shadowOf(module.pool("noteSampleSoundPool"))
  private val feedback = shadowOf(module.pool("feedbackSoundPool"))

  // One flag per resource id, in the order given, so a list compare shows exactly which notes have
  // sounded.
  private fun played(vararg resIds: Int) = resIds.map { notes.wasResourcePlayed(it) }

  @Test
  fun playIntervalPlaysBothNotesOneAfterTheOtherOrTogether() {
    val sequential = call {
      module.playInterval(options { putInt("rootMidiNote", 60); putInt("intervalSemitones", 7); putString("playbackMode", "sequential") }, it)
    }
    // Bridge numbers come back as doubles; 60 plus 7 semitones gives the second note 67.
    assertEquals(mapOf("rootMidiNote" to 60.0, "secondMidiNote" to 67.0, "intervalSemitones" to 7.0), (sequential.value as ReadableMap).toHashMap())
    passTime(100)
    // After 100 ms only the root has sounded; by 1100 ms the second note has sounded as well.
    assertEquals(listOf(true, false), played(R.raw.ear_note_60_melody, R.raw.ear_note_67_melody))
    passTime(1000)
    assertEquals(listOf(true, true), played(R.raw.ear_note_60_melody, R.raw.ear_note_67_melody))

    // With no root given the result reports 60, and 30 semitones is clamped to 24, so the second
    // note is 84.
    val clamped = call { module.playInterval(options { putInt("intervalSemitones", 30); putString("playbackMode", "sequential") }, it) }
    assertEquals(mapOf("rootMidiNote" to 60.0, "secondMidiNote" to 84.0, "intervalSemitones" to 24.0), (clamped.value as ReadableMap).toHashMap())
  }

  @Test
  fun simultaneousIntervalsUseTheSustainedSamples() {
    call { module.playInterval(options { putInt("rootMidiNote", 48); putInt("intervalSemitones", 12); putString("playbackMode", "simultaneous") }, it) }
    passTime(100)
    // Simultaneous mode plays the sustain samples of 48 and 60 and never the melody sample of the
    // root.
    assertEquals(listOf(true, true, false), played(R.raw.ear_note_48_sustain, R.raw.ear_note_60_sustain, R.raw.ear_note_48_melody))
  }

  @Test
  fun chordsMelodiesAndTimedMelodiesPlayTheirNotes() {
    val chord = call {
      module.playChord(options { putArray("chordMidiNotes", Arguments.createArray().apply { pushInt(62); pushInt(65) }); putString("playbackMode", "simultaneous") }, it)
    }
    // The test expects the chord to resolve to 60, 64 and 67 and those three sustain samples to
    // play, not the 62 and 65 that were passed.
    assertEquals(listOf(60.0, 64.0, 67.0), (chord.value as ReadableMap).getArray("chordMidiNotes")!!.toArrayList())
    passTime(100)
    assertEquals(listOf(true, true, true), played(R.raw.ear_note_60_sustain, R.raw.ear_note_64_sustain, R.raw.ear_note_67_sustain))

    // Melody notes play their melody samples; within 1000 ms both notes have started.
    call { module.playMelody(options { putArray("midiNotes", Arguments.createArray().apply { pushInt(70); pushInt(72) }) }, it) }
    passTime(1000)
    assertEquals(listOf(true, true), played(R.raw.ear_note_70_melody, R.raw.ear_note_72_melody))

    // An empty events array rejects.
    assertEquals("play_timed_melody_failed", call { module.playTimedMelody(options { putArray("events", Arguments.createArray()) }, it) }.code)
    val timed = call {
      module.playTimedMelody(options {
        putArray("events", Arguments.createArray().apply {
          pushMap(options { putInt("midiNote", 74); putInt("startTimeMs", 0); putInt("durationMs", 400) })
          pushMap(options { putInt("midiNote", 76); putInt("startTimeMs", 500); putInt("durationMs", 1500) })
        })
      }, it)
    }
    // The total is the latest end, 500 plus 1500 = 2000 ms, and the count is the number of events.
    assertEquals(mapOf("totalDurationMs" to 2000.0, "eventCount" to 2.0), (timed.value as ReadableMap).toHashMap())
    passTime(700)
    // By 700 ms both start times, 0 and 500, have passed; the 400 ms note used its melody sample
    // and the 1500 ms note its sustain sample.
    assertEquals(listOf(true, true), played(R.raw.ear_note_74_melody, R.raw.ear_note_76_sustain))
  }

  @Test
  fun feedbackTuningForkAndHapticTick() {
    call { module.playFeedback(options { putBoolean("isCorrect", true) }, it) }
    // Correct feedback plays only answer_correct, and all feedback sounds share the feedback pool
    // rather than the note pool.
    assertEquals(listOf(true, false), listOf(R.raw.answer_correct, R.raw.answer_wrong).map(feedback::wasResourcePlayed))
    call { module.playFeedback(options { putBoolean("isCorrect", false) }, it) }
    assertTrue(feedback.wasResourcePlayed(R.raw.answer_wrong))
    call { module.playTuningFork(it) }
    assertTrue(feedback.wasResourcePlayed(R.raw.tuning_fork))

    call { module.playHapticTick(it) }
    val vibrator = shadowOf(app.get().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    // The haptic tick must use the predefined click effect, read back from the shadow vibrator.
    assertEquals(VibrationEffect.EFFECT_CLICK, vibrator.effectId)
  }

  @Test
  fun stopCancelsTheNotesStillToCome() {
    call { module.playMelody(options { putArray("midiNotes", Arguments.createArray().apply { pushInt(62); pushInt(64) }) }, it) }
    passTime(100)
    // Stopping 100 ms in, after the first note, keeps the second note from ever playing, even 1200
    // ms later.
    call { module.stop(it) }
    passTime(1200)
    assertEquals(listOf(true, false), played(R.raw.ear_note_62_melody, R.raw.ear_note_64_melody))
  }

  @Test
  fun intervalsRejectAnUnknownModeAndNotesWithoutSamples() {
    // An unknown playback mode rejects, and so does a root of 30, for which no sample is played.
    assertEquals("play_interval_failed", call { module.playInterval(options { putString("playbackMode", "arpeggio") }, it) }.code)
    assertEquals("play_interval_failed", call { module.playInterval(options { putInt("rootMidiNote", 30); putString("playbackMode", "sequential") }, it) }.code)
  }
}

/** Without the device reporting loads, the samples are not ready when the first play asks. */
@RunWith(RobolectricTestRunner::class)
class EarIntervalSampleLoadingTest {
  /**
   * Without LoadingSoundPool nothing reports loaded until the test calls notifyResourceLoaded, so
   * the first play must wait and try again.
   */
  @Test
  fun aSampleNotLoadedYetIsRetriedThenPlayedOnceLoaded() {
    val module = startApp().module<EarIntervalPlayerModule>("EarIntervalPlayerModule")
    val notes = shadowOf(module.pool("noteSampleSoundPool"))
    call { module.playInterval(options { putInt("rootMidiNote", 60); putInt("intervalSemitones", 4); putString("playbackMode", "simultaneous") }, it) }
    passTime(120)
    // The first 120 ms pass with the sample still unloaded, so nothing has played yet.
    assertFalse(notes.wasResourcePlayed(R.raw.ear_note_60_sustain))
    notes.notifyResourceLoaded(R.raw.ear_note_60_sustain, true)
    notes.notifyResourceLoaded(R.raw.ear_note_64_sustain, true)
    // Once both samples report loaded, a further 120 ms is enough for the retried play to sound
    // both notes.
    passTime(120)
    assertTrue(notes.wasResourcePlayed(R.raw.ear_note_60_sustain) && notes.wasResourcePlayed(R.raw.ear_note_64_sustain))
  }
}
