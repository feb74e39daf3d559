/*
 * React Native native module that plays ear-training audio from preloaded per-note SoundPool
 * samples: two-note intervals, chords, plain and timed melodies, plus answer feedback sounds, a
 * tuning fork and a haptic tick. Every note request bumps the atomic playbackGeneration, stops
 * what is playing and captures the new value; each callback later posted to the sample-playback
 * thread compares that value and does nothing once it is stale. Samples load asynchronously at
 * construction, and playback polls every 50 ms until the load listeners have recorded every sound
 * it needs. Started stream IDs are tracked under playbackLock so that stopActivePlayback can
 * silence them, and onCatalystInstanceDestroy releases the pools and the thread.
 */
package com.solrorel.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.solrorel.app.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

class EarIntervalPlayerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Main-thread handler, used only to retry feedback sounds that are still loading;
   * stopActivePlayback does not clear its queue, so those retries rely on the generation check
   * instead.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Background looper that runs all note scheduling, delayed starts, fade steps and stream
   * cleanup. stopActivePlayback drops everything still queued here in one call.
   */
  private val samplePlaybackThread = HandlerThread("EarIntervalSamplePlayback").apply {
    start()
  }
  private val samplePlaybackHandler = Handler(samplePlaybackThread.looper)
  /**
   * Incremented by each note request and by stopActivePlayback. Callbacks capture it when
   * scheduled and return early if it has moved on, which is how a newer request cancels an older
   * one.
   */
  private val playbackGeneration = AtomicInteger(0)
  /**
   * Guards activePlayer, activeMidiFile and the two plain active-stream sets, which are read and
   * written from the React thread, the sample thread and player callbacks.
   */
  private val playbackLock = Any()
  /**
   * Filled by the SoundPool load listener on its own thread, hence a synchronized set. A sound ID
   * counts as playable only once it is here, and a load that ends with a non-zero status never
   * enters it.
   */
  private val loadedFeedbackSoundIds = Collections.synchronizedSet(mutableSetOf<Int>())
  private val loadedNoteSampleSoundIds = Collections.synchronizedSet(mutableSetOf<Int>())
  /**
   * Plain sets, touched only inside synchronized(playbackLock).
   */
  private val activeFeedbackStreamIds = mutableSetOf<Int>()
  private val activeSampleStreamIds = mutableSetOf<Int>()

  private var activePlayer: MediaPlayer? = null
  private var activeMidiFile: File? = null
  /**
   * Pool for the feedback and tuning-fork sounds, at most 3 concurrent streams.
   */
  private val feedbackSoundPool = SoundPool.Builder()
    .setMaxStreams(3)
    .setAudioAttributes(
      AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .build(),
    )
    .build()
    .apply {
      // Status 0 is a successful load; only then is the sample marked ready.
      setOnLoadCompleteListener { _, sampleId, status ->
        if (status == 0) {
          loadedFeedbackSoundIds.add(sampleId)
        }
      }
    }
  /**
   * Separate pool for note samples with up to 8 streams, enough for a 5-note chord plus notes
   * still fading from a sequence.
   */
  private val noteSampleSoundPool = SoundPool.Builder()
    .setMaxStreams(8)
    .setAudioAttributes(
      AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .build(),
    )
    .build()
    .apply {
      setOnLoadCompleteListener { _, sampleId, status ->
        if (status == 0) {
          loadedNoteSampleSoundIds.add(sampleId)
        }
      }
    }
  /**
   * Maps (MIDI note, profile) to a SoundPool sound ID: 44 notes (41..84) times 3 profiles gives
   * 132 loads started during construction. load returns the ID at once while decoding continues in
   * the background.
   */
  private val noteSampleSoundIds = buildMap {
    val specs = listOf(
      NoteSampleSpec(41, NoteSampleProfile.SHORT, R.raw.ear_note_41_short),
      NoteSampleSpec(42, NoteSampleProfile.SHORT, R.raw.ear_note_42_short),
      NoteSampleSpec(43, NoteSampleProfile.SHORT, R.raw.ear_note_43_short),
      NoteSampleSpec(44, NoteSampleProfile.SHORT, R.raw.ear_note_44_short),
      NoteSampleSpec(45, NoteSampleProfile.SHORT, R.raw.ear_note_45_short),
      NoteSampleSpec(46, NoteSampleProfile.SHORT, R.raw.ear_note_46_short),
      NoteSampleSpec(47, NoteSampleProfile.SHORT, R.raw.ear_note_47_short),
      NoteSampleSpec(48, NoteSampleProfile.SHORT, R.raw.ear_note_48_short),
      NoteSampleSpec(49, NoteSampleProfile.SHORT, R.raw.ear_note_49_short),
      NoteSampleSpec(50, NoteSampleProfile.SHORT, R.raw.ear_note_50_short),
      NoteSampleSpec(51, NoteSampleProfile.SHORT, R.raw.ear_note_51_short),
      NoteSampleSpec(52, NoteSampleProfile.SHORT, R.raw.ear_note_52_short),
      NoteSampleSpec(53, NoteSampleProfile.SHORT, R.raw.ear_note_53_short),
      NoteSampleSpec(54, NoteSampleProfile.SHORT, R.raw.ear_note_54_short),
      NoteSampleSpec(55, NoteSampleProfile.SHORT, R.raw.ear_note_55_short),
      NoteSampleSpec(56, NoteSampleProfile.SHORT, R.raw.ear_note_56_short),
      NoteSampleSpec(57, NoteSampleProfile.SHORT, R.raw.ear_note_57_short),
      NoteSampleSpec(58, NoteSampleProfile.SHORT, R.raw.ear_note_58_short),
      NoteSampleSpec(59, NoteSampleProfile.SHORT, R.raw.ear_note_59_short),
      NoteSampleSpec(60, NoteSampleProfile.SHORT, R.raw.ear_note_60_short),
      NoteSampleSpec(61, NoteSampleProfile.SHORT, R.raw.ear_note_61_short),
      NoteSampleSpec(62, NoteSampleProfile.SHORT, R.raw.ear_note_62_short),
      NoteSampleSpec(63, NoteSampleProfile.SHORT, R.raw.ear_note_63_short),
      NoteSampleSpec(64, NoteSampleProfile.SHORT, R.raw.ear_note_64_short),
      NoteSampleSpec(65, NoteSampleProfile.SHORT, R.raw.ear_note_65_short),
      NoteSampleSpec(66, NoteSampleProfile.SHORT, R.raw.ear_note_66_short),
      NoteSampleSpec(67, NoteSampleProfile.SHORT, R.raw.ear_note_67_short),
      NoteSampleSpec(68, NoteSampleProfile.SHORT, R.raw.ear_note_68_short),
      NoteSampleSpec(69, NoteSampleProfile.SHORT, R.raw.ear_note_69_short),
      NoteSampleSpec(70, NoteSampleProfile.SHORT, R.raw.ear_note_70_short),
      NoteSampleSpec(71, NoteSampleProfile.SHORT, R.raw.ear_note_71_short),
      NoteSampleSpec(72, NoteSampleProfile.SHORT, R.raw.ear_note_72_short),
      NoteSampleSpec(73, NoteSampleProfile.SHORT, R.raw.ear_note_73_short),
      NoteSampleSpec(74, NoteSampleProfile.SHORT, R.raw.ear_note_74_short),
      NoteSampleSpec(75, NoteSampleProfile.SHORT, R.raw.ear_note_75_short),
      NoteSampleSpec(76, NoteSampleProfile.SHORT, R.raw.ear_note_76_short),
      NoteSampleSpec(77, NoteSampleProfile.SHORT, R.raw.ear_note_77_short),
      NoteSampleSpec(78, NoteSampleProfile.SHORT, R.raw.ear_note_78_short),
      NoteSampleSpec(79, NoteSampleProfile.SHORT, R.raw.ear_note_79_short),
      NoteSampleSpec(80, NoteSampleProfile.SHORT, R.raw.ear_note_80_short),
      NoteSampleSpec(81, NoteSampleProfile.SHORT, R.raw.ear_note_81_short),
      NoteSampleSpec(82, NoteSampleProfile.SHORT, R.raw.ear_note_82_short),
      NoteSampleSpec(83, NoteSampleProfile.SHORT, R.raw.ear_note_83_short),
      NoteSampleSpec(84, NoteSampleProfile.SHORT, R.raw.ear_note_84_short),
      NoteSampleSpec(41, NoteSampleProfile.MELODY, R.raw.ear_note_41_melody),
      NoteSampleSpec(42, NoteSampleProfile.MELODY, R.raw.ear_note_42_melody),
      NoteSampleSpec(43, NoteSampleProfile.MELODY, R.raw.ear_note_43_melody),
      NoteSampleSpec(44, NoteSampleProfile.MELODY, R.raw.ear_note_44_melody),
      NoteSampleSpec(45, NoteSampleProfile.MELODY, R.raw.ear_note_45_melody),
      NoteSampleSpec(46, NoteSampleProfile.MELODY, R.raw.ear_note_46_melody),
      NoteSampleSpec(47, NoteSampleProfile.MELODY, R.raw.ear_note_47_melody),
      NoteSampleSpec(48, NoteSampleProfile.MELODY, R.raw.ear_note_48_melody),
      NoteSampleSpec(49, NoteSampleProfile.MELODY, R.raw.ear_note_49_melody),
      NoteSampleSpec(50, NoteSampleProfile.MELODY, R.raw.ear_note_50_melody),
      NoteSampleSpec(51, NoteSampleProfile.MELODY, R.raw.ear_note_51_melody),
      NoteSampleSpec(52, NoteSampleProfile.MELODY, R.raw.ear_note_52_melody),
      NoteSampleSpec(53, NoteSampleProfile.MELODY, R.raw.ear_note_53_melody),
      NoteSampleSpec(54, NoteSampleProfile.MELODY, R.raw.ear_note_54_melody),
      NoteSampleSpec(55, NoteSampleProfile.MELODY, R.raw.ear_note_55_melody),
      NoteSampleSpec(56, NoteSampleProfile.MELODY, R.raw.ear_note_56_melody),
      NoteSampleSpec(57, NoteSampleProfile.MELODY, R.raw.ear_note_57_melody),
      NoteSampleSpec(58, NoteSampleProfile.MELODY, R.raw.ear_note_58_melody),
      NoteSampleSpec(59, NoteSampleProfile.MELODY, R.raw.ear_note_59_melody),
      NoteSampleSpec(60, NoteSampleProfile.MELODY, R.raw.ear_note_60_melody),
      NoteSampleSpec(61, NoteSampleProfile.MELODY, R.raw.ear_note_61_melody),
      NoteSampleSpec(62, NoteSampleProfile.MELODY, R.raw.ear_note_62_melody),
      NoteSampleSpec(63, NoteSampleProfile.MELODY, R.raw.ear_note_63_melody),
      NoteSampleSpec(64, NoteSampleProfile.MELODY, R.raw.ear_note_64_melody),
      NoteSampleSpec(65, NoteSampleProfile.MELODY, R.raw.ear_note_65_melody),
      NoteSampleSpec(66, NoteSampleProfile.MELODY, R.raw.ear_note_66_melody),
      NoteSampleSpec(67, NoteSampleProfile.MELODY, R.raw.ear_note_67_melody),
      NoteSampleSpec(68, NoteSampleProfile.MELODY, R.raw.ear_note_68_melody),
      NoteSampleSpec(69, NoteSampleProfile.MELODY, R.raw.ear_note_69_melody),
      NoteSampleSpec(70, NoteSampleProfile.MELODY, R.raw.ear_note_70_melody),
      NoteSampleSpec(71, NoteSampleProfile.MELODY, R.raw.ear_note_71_melody),
      NoteSampleSpec(72, NoteSampleProfile.MELODY, R.raw.ear_note_72_melody),
      NoteSampleSpec(73, NoteSampleProfile.MELODY, R.raw.ear_note_73_melody),
      NoteSampleSpec(74, NoteSampleProfile.MELODY, R.raw.ear_note_74_melody),
      NoteSampleSpec(75, NoteSampleProfile.MELODY, R.raw.ear_note_75_melody),
      NoteSampleSpec(76, NoteSampleProfile.MELODY, R.raw.ear_note_76_melody),
      NoteSampleSpec(77, NoteSampleProfile.MELODY, R.raw.ear_note_77_melody),
      NoteSampleSpec(78, NoteSampleProfile.MELODY, R.raw.ear_note_78_melody),
      NoteSampleSpec(79, NoteSampleProfile.MELODY, R.raw.ear_note_79_melody),
      NoteSampleSpec(80, NoteSampleProfile.MELODY, R.raw.ear_note_80_melody),
      NoteSampleSpec(81, NoteSampleProfile.MELODY, R.raw.ear_note_81_melody),
      NoteSampleSpec(82, NoteSampleProfile.MELODY, R.raw.ear_note_82_melody),
      NoteSampleSpec(83, NoteSampleProfile.MELODY, R.raw.ear_note_83_melody),
      NoteSampleSpec(84, NoteSampleProfile.MELODY, R.raw.ear_note_84_melody),
      NoteSampleSpec(41, NoteSampleProfile.SUSTAIN, R.raw.ear_note_41_sustain),
      NoteSampleSpec(42, NoteSampleProfile.SUSTAIN, R.raw.ear_note_42_sustain),
      NoteSampleSpec(43, NoteSampleProfile.SUSTAIN, R.raw.ear_note_43_sustain),
      NoteSampleSpec(44, NoteSampleProfile.SUSTAIN, R.raw.ear_note_44_sustain),
      NoteSampleSpec(45, NoteSampleProfile.SUSTAIN, R.raw.ear_note_45_sustain),
      NoteSampleSpec(46, NoteSampleProfile.SUSTAIN, R.raw.ear_note_46_sustain),
      NoteSampleSpec(47, NoteSampleProfile.SUSTAIN, R.raw.ear_note_47_sustain),
      NoteSampleSpec(48, NoteSampleProfile.SUSTAIN, R.raw.ear_note_48_sustain),
      NoteSampleSpec(49, NoteSampleProfile.SUSTAIN, R.raw.ear_note_49_sustain),
      NoteSampleSpec(50, NoteSampleProfile.SUSTAIN, R.raw.ear_note_50_sustain),
      NoteSampleSpec(51, NoteSampleProfile.SUSTAIN, R.raw.ear_note_51_sustain),
      NoteSampleSpec(52, NoteSampleProfile.SUSTAIN, R.raw.ear_note_52_sustain),
      NoteSampleSpec(53, NoteSampleProfile.SUSTAIN, R.raw.ear_note_53_sustain),
      NoteSampleSpec(54, NoteSampleProfile.SUSTAIN, R.raw.ear_note_54_sustain),
      NoteSampleSpec(55, NoteSampleProfile.SUSTAIN, R.raw.ear_note_55_sustain),
      NoteSampleSpec(56, NoteSampleProfile.SUSTAIN, R.raw.ear_note_56_sustain),
      NoteSampleSpec(57, NoteSampleProfile.SUSTAIN, R.raw.ear_note_57_sustain),
      NoteSampleSpec(58, NoteSampleProfile.SUSTAIN, R.raw.ear_note_58_sustain),
      NoteSampleSpec(59, NoteSampleProfile.SUSTAIN, R.raw.ear_note_59_sustain),
      NoteSampleSpec(60, NoteSampleProfile.SUSTAIN, R.raw.ear_note_60_sustain),
      NoteSampleSpec(61, NoteSampleProfile.SUSTAIN, R.raw.ear_note_61_sustain),
      NoteSampleSpec(62, NoteSampleProfile.SUSTAIN, R.raw.ear_note_62_sustain),
      NoteSampleSpec(63, NoteSampleProfile.SUSTAIN, R.raw.ear_note_63_sustain),
      NoteSampleSpec(64, NoteSampleProfile.SUSTAIN, R.raw.ear_note_64_sustain),
      NoteSampleSpec(65, NoteSampleProfile.SUSTAIN, R.raw.ear_note_65_sustain),
      NoteSampleSpec(66, NoteSampleProfile.SUSTAIN, R.raw.ear_note_66_sustain),
      NoteSampleSpec(67, NoteSampleProfile.SUSTAIN, R.raw.ear_note_67_sustain),
      NoteSampleSpec(68, NoteSampleProfile.SUSTAIN, R.raw.ear_note_68_sustain),
      NoteSampleSpec(69, NoteSampleProfile.SUSTAIN, R.raw.ear_note_69_sustain),
      NoteSampleSpec(70, NoteSampleProfile.SUSTAIN, R.raw.ear_note_70_sustain),
      NoteSampleSpec(71, NoteSampleProfile.SUSTAIN, R.raw.ear_note_71_sustain),
      NoteSampleSpec(72, NoteSampleProfile.SUSTAIN, R.raw.ear_note_72_sustain),
      NoteSampleSpec(73, NoteSampleProfile.SUSTAIN, R.raw.ear_note_73_sustain),
      NoteSampleSpec(74, NoteSampleProfile.SUSTAIN, R.raw.ear_note_74_sustain),
      NoteSampleSpec(75, NoteSampleProfile.SUSTAIN, R.raw.ear_note_75_sustain),
      NoteSampleSpec(76, NoteSampleProfile.SUSTAIN, R.raw.ear_note_76_sustain),
      NoteSampleSpec(77, NoteSampleProfile.SUSTAIN, R.raw.ear_note_77_sustain),
      NoteSampleSpec(78, NoteSampleProfile.SUSTAIN, R.raw.ear_note_78_sustain),
      NoteSampleSpec(79, NoteSampleProfile.SUSTAIN, R.raw.ear_note_79_sustain),
      NoteSampleSpec(80, NoteSampleProfile.SUSTAIN, R.raw.ear_note_80_sustain),
      NoteSampleSpec(81, NoteSampleProfile.SUSTAIN, R.raw.ear_note_81_sustain),
      NoteSampleSpec(82, NoteSampleProfile.SUSTAIN, R.raw.ear_note_82_sustain),
      NoteSampleSpec(83, NoteSampleProfile.SUSTAIN, R.raw.ear_note_83_sustain),
      NoteSampleSpec(84, NoteSampleProfile.SUSTAIN, R.raw.ear_note_84_sustain),
    )

    // Keys combine note and profile, so the same note appears three times with different
    // resources.
    specs.forEach { spec ->
      val key = NoteSampleKey(spec.midiNote, spec.profile)
      put(
        key,
        noteSampleSoundPool.load(
          reactContext,
          spec.resId,
          1,
        ),
      )
    }
  }
  /**
   * Feedback sounds also load at construction; playFeedbackSound waits for them through
   * loadedFeedbackSoundIds.
   */
  private val correctFeedbackSoundId = feedbackSoundPool.load(
    reactContext,
    R.raw.answer_correct,
    1,
  )
  private val wrongFeedbackSoundId = feedbackSoundPool.load(
    reactContext,
    R.raw.answer_wrong,
    1,
  )
  private val tuningForkSoundId = feedbackSoundPool.load(
    reactContext,
    R.raw.tuning_fork,
    1,
  )

  /**
   * Module name under which the JavaScript side looks up these methods.
   */
  override fun getName(): String = "EarIntervalPlayerModule"

  /**
   * Plays two notes. With only playbackMode set: root 60, interval 4, second note 64, 0.76 s
   * notes, 0.24 s gap, 0.9 s harmonic length. The promise resolves once playback is scheduled, not
   * when it ends, and reports the clamped notes.
   */
  @ReactMethod
  fun playInterval(options: ReadableMap, promise: Promise) {
    try {
      val rootNote = clampMidiNote(readNumber(options, "rootMidiNote"), 60)
      val intervalSemitones = clampSemitones(readNumber(options, "intervalSemitones"), 4)
      // An explicit secondMidiNote takes precedence over the interval. Otherwise it is derived
      // from the already clamped root, e.g. root 100 plus 12 is clamped to 108 and the reported
      // interval becomes 8.
      val secondNote = clampMidiNote(readNumber(options, "secondMidiNote"), rootNote + intervalSemitones)
      // A missing or unknown mode throws here, so the promise is rejected before anything stops or
      // plays.
      val playbackMode = requirePlaybackMode(options)
      val noteDurationSeconds = clampSeconds(readNumber(options, "noteDurationMs"), 760.0, 0.25, 30.0)
      val gapSeconds = clampSeconds(readNumber(options, "gapMs"), 240.0, 0.05, 1.0)
      val harmonicDurationSeconds = clampSeconds(readNumber(options, "harmonicDurationMs"), 900.0, 0.25, 30.0)

      // Notes that pass the 21..108 clamp but lie outside 41..84 make sampleSoundIdForMidiNote
      // throw inside playNotes, which rejects the promise.
      playNotes(
        listOf(rootNote, secondNote),
        playbackMode,
        noteDurationSeconds,
        gapSeconds,
        harmonicDurationSeconds,
      )

      promise.resolve(
        Arguments.createMap().apply {
          putInt("rootMidiNote", rootNote)
          putInt("secondMidiNote", secondNote)
          putInt("intervalSemitones", secondNote - rootNote)
        },
      )
    } catch (error: Exception) {
      promise.reject("play_interval_failed", error)
    }
  }

  /**
   * Plays up to 5 chord notes, either arpeggiated or together. Each entry is clamped with a
   * positional fallback taken from the C major triad, and an input with fewer than 3 usable notes
   * is replaced by the whole triad. For example, [62] yields 60, 64, 67, and that list is what the
   * promise reports.
   */
  @ReactMethod
  fun playChord(options: ReadableMap, promise: Promise) {
    try {
      val fallbackNotes = listOf(60, 64, 67)
      val chordMidiNotes = mutableListOf<Int>()
      val chordArray = options.getArray("chordMidiNotes")

      if (chordArray != null) {
        val count = minOf(chordArray.size(), CHORD_PLAYBACK_MAX_NOTE_COUNT)

        // Indexes 2..4 all fall back to 67, because the fallback index is capped at the triad's
        // last index.
        for (index in 0 until count) {
          chordMidiNotes.add(
            clampMidiNote(
              chordArray.getDouble(index),
              fallbackNotes[minOf(index, fallbackNotes.lastIndex)],
            ),
          )
        }
      }

      val notesToPlay = if (chordMidiNotes.size >= CHORD_PLAYBACK_MIN_NOTE_COUNT) chordMidiNotes else fallbackNotes
      val playbackMode = requirePlaybackMode(options)
      val noteDurationSeconds = clampSeconds(readNumber(options, "noteDurationMs"), 680.0, 0.25, 30.0)
      val gapSeconds = clampSeconds(readNumber(options, "gapMs"), 180.0, 0.05, 1.0)
      val harmonicDurationSeconds = clampSeconds(readNumber(options, "harmonicDurationMs"), 1100.0, 0.25, 30.0)

      playNotes(
        notesToPlay,
        playbackMode,
        noteDurationSeconds,
        gapSeconds,
        harmonicDurationSeconds,
      )

      promise.resolve(
        Arguments.createMap().apply {
          putArray(
            "chordMidiNotes",
            Arguments.createArray().apply {
              notesToPlay.forEach { pushInt(it) }
            },
          )
        },
      )
    } catch (error: Exception) {
      promise.reject("play_chord_failed", error)
    }
  }

  /**
   * Plays up to 32 notes one after another, always in sequential mode. An absent or empty array
   * plays a single middle C (60). The pulse length is also passed as the harmonic length, but
   * buildNoteSamplePlan uses only the note length in sequential mode.
   */
  @ReactMethod
  fun playMelody(options: ReadableMap, promise: Promise) {
    try {
      val midiNotes = mutableListOf<Int>()
      val midiNoteArray = options.getArray("midiNotes")

      if (midiNoteArray != null) {
        val count = minOf(midiNoteArray.size(), MELODY_PLAYBACK_MAX_NOTE_COUNT)

        for (index in 0 until count) {
          midiNotes.add(clampMidiNote(midiNoteArray.getDouble(index), 60))
        }
      }

      val notesToPlay = if (midiNotes.isNotEmpty()) midiNotes else listOf(60)
      val pulseDuration = clampSeconds(readNumber(options, "noteDurationMs"), 720.0, 0.2, 30.0)
      // A lower gap floor (0.02 s) than intervals and chords use, so a one-note melody with a
      // small gap can select the SHORT profile.
      val gapSeconds = clampSeconds(readNumber(options, "gapMs"), 180.0, 0.02, 1.0)
      playNotes(
        notesToPlay,
        "sequential",
        pulseDuration,
        gapSeconds,
        pulseDuration,
      )

      promise.resolve(
        Arguments.createMap().apply {
          putArray(
            "midiNotes",
            Arguments.createArray().apply {
              notesToPlay.forEach { pushInt(it) }
            },
          )
        },
      )
    } catch (error: Exception) {
      promise.reject("play_melody_failed", error)
    }
  }

  /**
   * Schedules up to 64 events at absolute offsets. Entries that are not maps are skipped, a
   * negative start becomes 0, and the duration defaults to 400 ms within 60..20000 ms. For events
   * (60, 0, 500) and (64, 500, 1500), the total is 2000 ms, and the profiles are MELODY and then
   * SUSTAIN.
   */
  @ReactMethod
  fun playTimedMelody(options: ReadableMap, promise: Promise) {
    try {
      val events = mutableListOf<TimedNoteEvent>()
      val eventArray = options.getArray("events")

      if (eventArray != null) {
        val count = minOf(eventArray.size(), TIMED_MELODY_MAX_EVENT_COUNT)

        for (index in 0 until count) {
          val event = eventArray.getMap(index) ?: continue

          events.add(
            TimedNoteEvent(
              midiNote = clampMidiNote(readNumber(event, "midiNote"), 60),
              startTimeMs = maxOf(0L, (readNumber(event, "startTimeMs") ?: 0.0).toLong()),
              durationMs = (readNumber(event, "durationMs") ?: 400.0)
                .toLong()
                .coerceIn(60L, 20_000L),
            ),
          )
        }
      }

      if (events.isEmpty()) throw IllegalArgumentException("events must not be empty.")

      // Only echoed back to the caller; it neither cuts playback short nor delays it.
      val totalDurationMs = readNumber(options, "totalDurationMs")?.toLong()
        ?: events.maxOf { event -> event.startTimeMs + event.durationMs }
      // Incrementing before the stop (with incrementGeneration = false) leaves the captured value
      // current. If the stop incremented afterwards, the new schedule would already be stale.
      val generation = playbackGeneration.incrementAndGet()
      stopActivePlayback(incrementGeneration = false)

      // Resolving sound IDs before scheduling means an unsupported note throws before any event is
      // queued.
      val samplePlans = events.map { event ->
        val profile = if (event.durationMs > NOTE_SAMPLE_PROFILE_LONG_THRESHOLD_MS) {
          NoteSampleProfile.SUSTAIN
        } else {
          NoteSampleProfile.MELODY
        }

        TimedSamplePlan(
          soundId = sampleSoundIdForMidiNote(event.midiNote, profile),
          profile = profile,
          startTimeMs = event.startTimeMs,
          audibleDurationMs = event.durationMs,
        )
      }

      scheduleTimedSampleNotes(generation, samplePlans)

      promise.resolve(
        Arguments.createMap().apply {
          putDouble("totalDurationMs", totalDurationMs.toDouble())
          putInt("eventCount", events.size)
        },
      )
    } catch (error: Exception) {
      promise.reject("play_timed_melody_failed", error)
    }
  }

  /**
   * Stops all current playback, including notes, then captures the generation that stop has just
   * bumped. A missing or false isCorrect selects the wrong-answer sound.
   */
  @ReactMethod
  fun playFeedback(options: ReadableMap, promise: Promise) {
    try {
      stopActivePlayback()
      val generation = playbackGeneration.get()

      val soundId = if (options.hasKey("isCorrect") && options.getBoolean("isCorrect")) {
        correctFeedbackSoundId
      } else {
        wrongFeedbackSoundId
      }

      playFeedbackSound(soundId, FEEDBACK_VOLUME, generation, promise)
    } catch (error: Exception) {
      promise.reject("play_feedback_failed", error)
    }
  }

  /**
   * Same stop-then-play flow as playFeedback, at a fixed volume of 0.64.
   */
  @ReactMethod
  fun playTuningFork(promise: Promise) {
    try {
      stopActivePlayback()
      val generation = playbackGeneration.get()
      playFeedbackSound(tuningForkSoundId, 0.64f, generation, promise)
    } catch (error: Exception) {
      promise.reject("play_tuning_fork_failed", error)
    }
  }

  /**
   * From Android 10 (API 29) uses the predefined click effect, otherwise a 12 ms one-shot at
   * default amplitude. It resolves even when the device has no vibrator.
   */
  @ReactMethod
  fun playHapticTick(promise: Promise) {
    try {
      val vibrator = reactApplicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

      if (vibrator != null && vibrator.hasVibrator()) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
        } else {
          vibrator.vibrate(VibrationEffect.createOneShot(12L, VibrationEffect.DEFAULT_AMPLITUDE))
        }
      }

      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("play_haptic_tick_failed", error)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    stopActivePlayback()
    promise.resolve(null)
  }

  /**
   * Stops tracked streams and clears the sample queue before the pools are released. quitSafely
   * then lets the thread finish whatever is already due.
   */
  @Deprecated("React Native deprecated this lifecycle hook.")
  override fun onCatalystInstanceDestroy() {
    stopActivePlayback()
    noteSampleSoundPool.release()
    feedbackSoundPool.release()
    samplePlaybackThread.quitSafely()
    super.onCatalystInstanceDestroy()
  }

  /**
   * Entry point for interval, chord and melody playback, using the same increment-then-stop order
   * as playTimedMelody.
   */
  private fun playNotes(
    notes: List<Int>,
    playbackMode: String,
    noteDurationSeconds: Double,
    gapSeconds: Double,
    harmonicDurationSeconds: Double,
  ) {
    val generation = playbackGeneration.incrementAndGet()
    stopActivePlayback(incrementGeneration = false)

    playSampleNotes(
      generation,
      buildNoteSamplePlan(
        notes = notes,
        playbackMode = playbackMode,
        noteDurationSeconds = noteDurationSeconds,
        gapSeconds = gapSeconds,
        harmonicDurationSeconds = harmonicDurationSeconds,
      ),
    )
  }

  /**
   * The first call runs on the React method's thread, and retries run on the sample thread.
   * Simultaneous mode starts every note in one posted message. Sequential mode posts note i at i
   * times noteSpacingMs, e.g. the interval defaults give (0.76 + 0.24) s, so notes start at 0 and
   * 1000 ms.
   */
  private fun playSampleNotes(
    generation: Int,
    samplePlan: NoteSamplePlan,
  ) {
    // A newer request or a stop ends this retry loop here.
    if (playbackGeneration.get() != generation) return

    val allSamplesReady = samplePlan.soundIds.all { soundId ->
      loadedNoteSampleSoundIds.contains(soundId)
    }

    // Samples still loading, as right after start-up, are waited for while this request is the
    // current one; a newer request or stop clears the queue and so ends the wait.
    if (!allSamplesReady) {
      // Waits for samples still loading, as right after start-up. This loop has no retry limit.
      samplePlaybackHandler.postDelayed(
        {
          playSampleNotes(
            generation = generation,
            samplePlan = samplePlan,
          )
        },
        NOTE_SAMPLE_LOAD_RETRY_DELAY_MS,
      )
      return
    }

    // Chord notes play quieter than sequential notes (0.68 vs 0.86), which helps keep several
    // simultaneous streams from clipping.
    val noteVolume = if (samplePlan.playbackMode == "simultaneous") {
      NOTE_SAMPLE_HARMONIC_VOLUME
    } else {
      NOTE_SAMPLE_MELODY_VOLUME
    }

    if (samplePlan.playbackMode == "simultaneous") {
      samplePlaybackHandler.post {
        if (playbackGeneration.get() != generation) return@post

        samplePlan.soundIds.forEach { soundId ->
          playSampleSound(
            generation = generation,
            soundId = soundId,
            volume = noteVolume,
            sampleDurationMs = samplePlan.profile.durationMs,
            audibleDurationMs = samplePlan.audibleDurationMs,
          )
        }
      }
      return
    }

    samplePlan.soundIds.forEachIndexed { index, soundId ->
      samplePlaybackHandler.postDelayed(
        {
          playSampleSound(
            generation = generation,
            soundId = soundId,
            volume = noteVolume,
            sampleDurationMs = samplePlan.profile.durationMs,
            audibleDurationMs = samplePlan.audibleDurationMs,
          )
        },
        samplePlan.noteSpacingMs * index,
      )
    }
  }

  /**
   * Starts one sample stream and decides how it ends: fade and stop early when the requested
   * length is shorter than the sample, otherwise let it ring and forget its ID later.
   * SoundPool.play returns 0 when it cannot start a stream, and then nothing is tracked.
   */
  private fun playSampleSound(
    generation: Int,
    soundId: Int,
    volume: Float,
    sampleDurationMs: Long,
    audibleDurationMs: Long,
  ) {
    if (playbackGeneration.get() != generation) return

    val streamId = noteSampleSoundPool.play(soundId, volume, volume, 1, 0, 1.0f)

    if (streamId == 0) return

    // A stop may have run between the first check and play(). Re-checking under the lock stops
    // such a stream at once, instead of adding it after stopActivePlayback has cleared the set.
    synchronized(playbackLock) {
      if (playbackGeneration.get() != generation) {
        noteSampleSoundPool.stop(streamId)
        return
      }

      activeSampleStreamIds.add(streamId)
    }

    // Example: MELODY sample 1000 ms with a 760 ms request takes the fade path, while a 4000 ms
    // SUSTAIN request does not.
    if (audibleDurationMs < sampleDurationMs) {
      scheduleSampleFadeOut(generation, streamId, volume, audibleDurationMs)
      return
    }

    // The ID is dropped 250 ms after the sample's nominal end, keeping the set from growing.
    // stopActivePlayback may stop an ID that is still listed at that point.
    samplePlaybackHandler.postDelayed(
      {
        synchronized(playbackLock) {
          activeSampleStreamIds.remove(streamId)
        }
      },
      sampleDurationMs + NOTE_SAMPLE_STREAM_CLEANUP_PADDING_MS,
    )
  }

  /**
   * Delays count from the moment every sample is ready, not from when the request arrived, so a
   * loading wait shifts the whole melody uniformly.
   */
  private fun scheduleTimedSampleNotes(
    generation: Int,
    samplePlans: List<TimedSamplePlan>,
  ) {
    if (playbackGeneration.get() != generation) return

    val allSamplesReady = samplePlans.all { plan ->
      loadedNoteSampleSoundIds.contains(plan.soundId)
    }

    // Waits for samples still loading, as playSampleNotes does.
    if (!allSamplesReady) {
      samplePlaybackHandler.postDelayed(
        {
          scheduleTimedSampleNotes(
            generation = generation,
            samplePlans = samplePlans,
          )
        },
        NOTE_SAMPLE_LOAD_RETRY_DELAY_MS,
      )
      return
    }

    samplePlans.forEach { plan ->
      samplePlaybackHandler.postDelayed(
        {
          playSampleSound(
            generation = generation,
            soundId = plan.soundId,
            volume = NOTE_SAMPLE_MELODY_VOLUME,
            sampleDurationMs = plan.profile.durationMs,
            audibleDurationMs = plan.audibleDurationMs,
          )
        },
        plan.startTimeMs,
      )
    }
  }

  /**
   * Lowers the volume in four equal steps over the last 120 ms of the audible span and stops the
   * stream on the final step. For 760 ms: steps at 670, 700, 730 and 760 ms, with volumes 0.75,
   * 0.5 and 0.25 of the initial level, then stop. Delays count from when playSampleSound ran.
   * Below 120 ms, the fade starts at 0 and ends at 120 ms.
   */
  private fun scheduleSampleFadeOut(
    generation: Int,
    streamId: Int,
    initialVolume: Float,
    audibleDurationMs: Long,
  ) {
    val fadeStartMs = maxOf(0L, audibleDurationMs - NOTE_SAMPLE_FADE_OUT_MS)

    for (step in 1..NOTE_SAMPLE_FADE_OUT_STEPS) {
      val delayMs = fadeStartMs + (NOTE_SAMPLE_FADE_OUT_MS * step / NOTE_SAMPLE_FADE_OUT_STEPS)

      samplePlaybackHandler.postDelayed(
        {
          synchronized(playbackLock) {
            // Skips the step if the request is stale or the stream was already stopped and removed
            // by stopActivePlayback.
            if (playbackGeneration.get() != generation || !activeSampleStreamIds.contains(streamId)) {
              return@synchronized
            }

            if (step == NOTE_SAMPLE_FADE_OUT_STEPS) {
              noteSampleSoundPool.stop(streamId)
              activeSampleStreamIds.remove(streamId)
              return@synchronized
            }

            val fadeProgress = step.toFloat() / NOTE_SAMPLE_FADE_OUT_STEPS.toFloat()
            val volume = initialVolume * (1.0f - fadeProgress)
            noteSampleSoundPool.setVolume(streamId, volume, volume)
          }
        },
        delayMs,
      )
    }
  }

  private fun playMidiNotes(
    generation: Int,
    notes: List<Int>,
    playbackMode: String,
    noteDurationSeconds: Double,
    gapSeconds: Double,
    harmonicDurationSeconds: Double,
  ) {
    val midiFile = File(reactApplicationContext.cacheDir, "ear-training-$generation.mid")
    midiFile.writeBytes(
      renderMidi(
        notes = notes,
        playbackMode = playbackMode,
        noteDurationSeconds = noteDurationSeconds,
        gapSeconds = gapSeconds,
        harmonicDurationSeconds = harmonicDurationSeconds,
      ),
    )

    Thread {
      var player: MediaPlayer? = null

      try {
        player = MediaPlayer()
        player.setAudioAttributes(
          AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build(),
        )
        player.setDataSource(midiFile.absolutePath)
        player.setOnCompletionListener { completedPlayer ->
          releaseActivePlayer(completedPlayer, midiFile)
        }
        player.setOnErrorListener { erroredPlayer, _, _ ->
          releaseActivePlayer(erroredPlayer, midiFile)
          true
        }
        player.prepare()

        synchronized(playbackLock) {
          if (playbackGeneration.get() != generation) {
            player.release()
            midiFile.delete()
            return@Thread
          }

          activePlayer = player
          activeMidiFile = midiFile
        }

        player.start()
      } catch (error: Exception) {
        try {
          player?.release()
        } catch (_: Exception) {
          // Playback failures are non-blocking; cleanup below handles resources.
        }
        midiFile.delete()
      }
    }.start()
  }

  /**
   * Builds the plan for playSampleNotes. Notes are spaced by note length plus gap, and the audible
   * length is the harmonic duration in simultaneous mode or the note duration otherwise. Chord
   * defaults give SUSTAIN with 1100 ms audible, so each note fades out well before the 4000 ms
   * sample ends.
   */
  private fun buildNoteSamplePlan(
    notes: List<Int>,
    playbackMode: String,
    noteDurationSeconds: Double,
    gapSeconds: Double,
    harmonicDurationSeconds: Double,
  ): NoteSamplePlan {
    val profile = selectNoteSampleProfile(
      notes = notes,
      playbackMode = playbackMode,
      noteDurationSeconds = noteDurationSeconds,
      gapSeconds = gapSeconds,
    )

    val soundIds = notes.map { midiNote ->
      sampleSoundIdForMidiNote(midiNote, profile)
    }

    return NoteSamplePlan(
      soundIds = soundIds,
      profile = profile,
      playbackMode = playbackMode,
      noteSpacingMs = ((noteDurationSeconds + gapSeconds) * 1000.0).toLong(),
      audibleDurationMs = if (playbackMode == "simultaneous") {
        (harmonicDurationSeconds * 1000.0).toLong()
      } else {
        (noteDurationSeconds * 1000.0).toLong()
      },
    )
  }

  /**
   * Rules in order: simultaneous always uses SUSTAIN, any note longer than 1.0 s uses SUSTAIN, and
   * a single note of at most 0.7 s with a gap of at most 0.05 s uses SHORT. Everything else uses
   * MELODY. For example, one 0.5 s note with gap 0.05 picks SHORT, while the same note with gap
   * 0.18 picks MELODY.
   */
  private fun selectNoteSampleProfile(
    notes: List<Int>,
    playbackMode: String,
    noteDurationSeconds: Double,
    gapSeconds: Double,
  ): NoteSampleProfile {
    if (playbackMode == "simultaneous") return NoteSampleProfile.SUSTAIN

    if (noteDurationSeconds > NoteSampleProfile.MELODY.durationMs / 1000.0) {
      return NoteSampleProfile.SUSTAIN
    }

    val isShortSinglePulse = notes.size == 1 &&
      noteDurationSeconds <= SHORT_SAMPLE_MAX_REQUEST_SECONDS &&
      gapSeconds <= SHORT_SAMPLE_MAX_GAP_SECONDS

    return if (isShortSinglePulse) NoteSampleProfile.SHORT else NoteSampleProfile.MELODY
  }

  /**
   * Playable range is 41..84, narrower than the 21..108 clamp applied to inputs.
   */
  private fun sampleSoundIdForMidiNote(midiNote: Int, profile: NoteSampleProfile): Int {
    require(midiNote in NOTE_SAMPLE_MIN_MIDI..NOTE_SAMPLE_MAX_MIDI) {
      "Unsupported MIDI note: $midiNote (supported: $NOTE_SAMPLE_MIN_MIDI..$NOTE_SAMPLE_MAX_MIDI)"
    }

    return noteSampleSoundIds[NoteSampleKey(midiNote, profile)]
      ?: throw IllegalStateException("Missing note sample for $midiNote.")
  }

  /**
   * Plays a feedback sound once loaded, retrying on the main thread up to 10 times at 50 ms (about
   * half a second) before rejecting. Each path settles the promise exactly once. A request
   * overtaken by a newer one resolves with null without playing.
   */
  private fun playFeedbackSound(
    soundId: Int,
    volume: Float,
    generation: Int,
    promise: Promise,
    retryCount: Int = FEEDBACK_LOAD_RETRY_COUNT,
  ) {
    if (playbackGeneration.get() != generation) {
      promise.resolve(null)
      return
    }

    if (loadedFeedbackSoundIds.contains(soundId)) {
      val streamId = feedbackSoundPool.play(soundId, volume, volume, 1, 0, 1.0f)

      // A stream started just as a stop ran is stopped right away rather than tracked, mirroring
      // playSampleSound.
      if (streamId != 0) {
        synchronized(playbackLock) {
          if (playbackGeneration.get() != generation) {
            feedbackSoundPool.stop(streamId)
          } else {
            activeFeedbackStreamIds.add(streamId)
          }
        }
      }

      promise.resolve(null)
      return
    }

    if (retryCount <= 0) {
      promise.reject("feedback_sound_not_loaded", "Feedback sound is not ready.")
      return
    }

    mainHandler.postDelayed(
      {
        try {
          playFeedbackSound(soundId, volume, generation, promise, retryCount - 1)
        } catch (error: Exception) {
          promise.reject("play_feedback_failed", error)
        }
      },
      FEEDBACK_LOAD_RETRY_DELAY_MS,
    )
  }

  /**
   * Callers that have already incremented the generation pass false, so the value they captured
   * stays current. Clearing the sample queue removes pending starts, load retries, fade steps and
   * cleanup messages for every earlier request at once.
   */
  private fun stopActivePlayback(incrementGeneration: Boolean = true) {
    if (incrementGeneration) {
      playbackGeneration.incrementAndGet()
    }

    samplePlaybackHandler.removeCallbacksAndMessages(null)

    synchronized(playbackLock) {
      // stop() may throw if the player is not in a started state; release still runs.
      activePlayer?.let { player ->
        try {
          player.stop()
        } catch (_: Exception) {
          // Player may already be stopping; release below handles cleanup.
        }
        player.release()
      }

      activePlayer = null
      activeMidiFile?.delete()
      activeMidiFile = null
      activeFeedbackStreamIds.forEach { streamId ->
        try {
          feedbackSoundPool.stop(streamId)
        } catch (_: Exception) {
          // Feedback playback failures are non-blocking.
        }
      }
      activeFeedbackStreamIds.clear()
      activeSampleStreamIds.forEach { streamId ->
        try {
          noteSampleSoundPool.stop(streamId)
        } catch (_: Exception) {
          // Sample playback failures are non-blocking.
        }
      }
      activeSampleStreamIds.clear()
    }
  }

  /**
   * The identity check keeps a late completion or error callback from an older player from
   * clearing the fields of a newer one. Release and file deletion run outside the lock.
   */
  private fun releaseActivePlayer(player: MediaPlayer, midiFile: File) {
    synchronized(playbackLock) {
      if (activePlayer == player) {
        activePlayer = null
        activeMidiFile = null
      }
    }

    try {
      player.release()
    } catch (_: Exception) {
      // The player may already be released if completion and stop overlap.
    }

    midiFile.delete()
  }

  private fun renderMidi(
    notes: List<Int>,
    playbackMode: String,
    noteDurationSeconds: Double,
    gapSeconds: Double,
    harmonicDurationSeconds: Double,
  ): ByteArray {
    val events = mutableListOf<MidiNoteEvent>()

    if (playbackMode == "simultaneous") {
      val durationTicks = secondsToTicks(harmonicDurationSeconds)

      notes.forEach { note ->
        events.add(MidiNoteEvent(0, MIDI_NOTE_ON, note, HARMONIC_VELOCITY))
        events.add(MidiNoteEvent(durationTicks, MIDI_NOTE_OFF, note, 0))
      }
    } else {
      val noteDurationTicks = secondsToTicks(noteDurationSeconds)
      val gapTicks = secondsToTicks(gapSeconds)
      var currentTick = 0

      notes.forEach { note ->
        events.add(MidiNoteEvent(currentTick, MIDI_NOTE_ON, note, MELODY_VELOCITY))
        events.add(MidiNoteEvent(currentTick + noteDurationTicks, MIDI_NOTE_OFF, note, 0))
        currentTick += noteDurationTicks + gapTicks
      }
    }

    val trackData = ByteArrayOutputStream()
    trackData.writeVariableLengthQuantity(0)
    trackData.write(byteArrayOf())
    trackData.writeVariableLengthQuantity(0)
    trackData.write(byteArrayOf())
    trackData.writeVariableLengthQuantity(0)
    trackData.write(byteArrayOf())
    trackData.writeVariableLengthQuantity(0)
    trackData.write(byteArrayOf())

    var previousTick = 0
    events.sortedWith(
      compareBy<MidiNoteEvent> { it.tick }
        .thenBy { if (it.status == MIDI_NOTE_OFF) 0 else 1 },
    ).forEach { event ->
      trackData.writeVariableLengthQuantity(event.tick - previousTick)
      trackData.write(byteArrayOf(event.status.toByte(), event.note.toByte(), event.velocity.toByte()))
      previousTick = event.tick
    }

    trackData.writeVariableLengthQuantity(0)
    trackData.write(byteArrayOf())

    val output = ByteArrayOutputStream()
    output.writeAscii("")
    output.writeInt32(6)
    output.writeInt16(0)
    output.writeInt16(1)
    output.writeInt16(TICKS_PER_QUARTER_NOTE)
    output.writeAscii("")
    output.writeInt32(trackData.size())
    output.write(trackData.toByteArray())

    return output.toByteArray()
  }

  /**
   * Converts seconds at 960 ticks per second, with a floor of 1 tick, e.g. 0.76 s gives 729 ticks
   * and 0.0001 s gives 1.
   */
  private fun secondsToTicks(seconds: Double): Int {
    return max(1, (seconds * TICKS_PER_SECOND).toInt())
  }

  private fun ByteArrayOutputStream.writeAscii(value: String) {
    write(value.toByteArray(Charsets.US_ASCII))
  }

  /**
   * Writes the low 16 bits, high byte first.
   */
  private fun ByteArrayOutputStream.writeInt16(value: Int) {
    write((value shr 8) and 0xFF)
    write(value and 0xFF)
  }

  /**
   * Writes all 32 bits, high byte first.
   */
  private fun ByteArrayOutputStream.writeInt32(value: Int) {
    write((value shr 24) and 0xFF)
    write((value shr 16) and 0xFF)
    write((value shr 8) and 0xFF)
    write(value and 0xFF)
  }

  /**
   * Encodes a value 7 bits per byte, most significant group first, setting the high bit on every
   * byte but the last. The first loop packs the groups into buffer in reverse, and the second loop
   * emits them. For example, 200 packs to 0x4881 and is written as 0x81, 0x48, while 0 is written
   * as 0x00.
   */
  private fun ByteArrayOutputStream.writeVariableLengthQuantity(input: Int) {
    var value = input
    var buffer = value and 0x7F

    while (value shr 7 > 0) {
      value = value shr 7
      buffer = buffer shl 8
      buffer = buffer or ((value and 0x7F) or 0x80)
    }

    while (true) {
      write(buffer and 0xFF)

      if (buffer and 0x80 != 0) {
        buffer = buffer shr 8
      } else {
        break
      }
    }
  }

  /**
   * Absent keys and explicit nulls both return null, so callers fall back to their defaults.
   */
  private fun readNumber(options: ReadableMap, key: String): Double? {
    return if (options.hasKey(key) && !options.isNull(key)) options.getDouble(key) else null
  }

  /**
   * toInt truncates toward zero before clamping, so 60.9 becomes 60 and -5.0 becomes 21.
   */
  private fun clampMidiNote(input: Double?, fallback: Int): Int {
    return (input ?: fallback.toDouble()).toInt().coerceIn(21, 108)
  }

  /**
   * Limits intervals to 0..24 semitones (two octaves), so a descending interval cannot come from
   * this field.
   */
  private fun clampSemitones(input: Double?, fallback: Int): Int {
    return (input ?: fallback.toDouble()).toInt().coerceIn(0, 24)
  }

  /**
   * Input is in milliseconds and output in seconds, e.g. a 5 ms gap becomes 0.005 s and is raised
   * to the 0.05 s floor.
   */
  private fun clampSeconds(
    inputMilliseconds: Double?,
    fallbackMilliseconds: Double,
    minSeconds: Double,
    maxSeconds: Double,
  ): Double {
    val seconds = (inputMilliseconds ?: fallbackMilliseconds) / 1000.0
    return seconds.coerceIn(minSeconds, maxSeconds)
  }

  /**
   * getString returns null for an absent key, which fails the require, so the mode has no default.
   */
  private fun requirePlaybackMode(options: ReadableMap): String {
    val playbackMode = options.getString("playbackMode")

    require(playbackMode == "sequential" || playbackMode == "simultaneous") {
      "playbackMode must be sequential or simultaneous."
    }

    return playbackMode
  }

  private data class MidiNoteEvent(
    val tick: Int,
    val status: Int,
    val note: Int,
    val velocity: Int,
  )

  private data class NoteSampleSpec(
    val midiNote: Int,
    val profile: NoteSampleProfile,
    val resId: Int,
  )

  private data class NoteSampleKey(
    val midiNote: Int,
    val profile: NoteSampleProfile,
  )

  /**
   * durationMs is the length this code assumes for each sample. It decides between fading and
   * letting a note ring, and it times the stream cleanup.
   */
  private enum class NoteSampleProfile(val durationMs: Long) {
    SHORT(600L),
    MELODY(1_000L),
    SUSTAIN(4_000L),
  }

  /**
   * Resolved playback for playSampleNotes; all notes in it share one profile and one audible
   * length.
   */
  private data class NoteSamplePlan(
    val soundIds: List<Int>,
    val profile: NoteSampleProfile,
    val playbackMode: String,
    val noteSpacingMs: Long,
    val audibleDurationMs: Long,
  )

  private data class TimedNoteEvent(
    val midiNote: Int,
    val startTimeMs: Long,
    val durationMs: Long,
  )

  /**
   * Per-event plan for timed melodies, where each note chooses its own profile.
   */
  private data class TimedSamplePlan(
    val soundId: Int,
    val profile: NoteSampleProfile,
    val startTimeMs: Long,
    val audibleDurationMs: Long,
  )

  private companion object {
    const val TICKS_PER_QUARTER_NOTE = 480
    /**
     * 480 ticks per quarter note at two quarter notes per second gives 960 ticks per second.
     */
    const val TICKS_PER_SECOND = TICKS_PER_QUARTER_NOTE * 2
    const val MIDI_NOTE_ON = 0x90
    const val MIDI_NOTE_OFF = 0x80
    const val HARMONIC_VELOCITY = 96
    const val MELODY_VELOCITY = 120
    const val MELODY_PLAYBACK_MAX_NOTE_COUNT = 32
    const val TIMED_MELODY_MAX_EVENT_COUNT = 64
    const val FEEDBACK_VOLUME = 0.45f
    const val FEEDBACK_LOAD_RETRY_COUNT = 10
    const val FEEDBACK_LOAD_RETRY_DELAY_MS = 50L
    const val CHORD_PLAYBACK_MIN_NOTE_COUNT = 3
    const val CHORD_PLAYBACK_MAX_NOTE_COUNT = 5
    const val NOTE_SAMPLE_MIN_MIDI = 41
    const val NOTE_SAMPLE_MAX_MIDI = 84
    const val NOTE_SAMPLE_HARMONIC_VOLUME = 0.68f
    const val NOTE_SAMPLE_MELODY_VOLUME = 0.86f
    const val NOTE_SAMPLE_LOAD_RETRY_DELAY_MS = 50L
    /**
     * Timed events longer than this use SUSTAIN samples; events at or below it use MELODY.
     */
    const val NOTE_SAMPLE_PROFILE_LONG_THRESHOLD_MS = 1_000L
    const val NOTE_SAMPLE_FADE_OUT_MS = 120L
    /**
     * 120 ms split into 4 steps gives exactly 30 ms per step with integer division.
     */
    const val NOTE_SAMPLE_FADE_OUT_STEPS = 4
    const val NOTE_SAMPLE_STREAM_CLEANUP_PADDING_MS = 250L
    const val SHORT_SAMPLE_MAX_REQUEST_SECONDS = 0.7
    const val SHORT_SAMPLE_MAX_GAP_SECONDS = 0.05
  }
}
