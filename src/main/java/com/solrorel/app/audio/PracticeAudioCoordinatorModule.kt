/*
 * Runs a practice session for a React Native caller: a backing track plays, optionally after a
 * lead-in clip repeated up to eight times, while the microphone is recorded to a 16-bit mono WAV
 * file and each buffer is measured for level and pitch. startPractice settles microphone
 * permission, then startPracticeSession prepares both players and the recorder, but recording only
 * begins when the main track starts. A worker thread writes PCM, stores the latest analysis in
 * volatile fields and posts analysis frames to the main looper, where a self-rescheduling runnable
 * also emits progress snapshots. Positions are derived from elapsed clock time multiplied by the
 * rate, never read from the players. finishPractice or cleanupPractice tears everything down, and
 * recordingGeneration stops a stale worker from writing or emitting into a later session.
 */
package com.solrorel.app.audio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity

import java.io.File
import java.io.RandomAccessFile

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Every outgoing message goes through emit under one event name and is told apart by its "type"
 * field: progress, state, finished or error.
 */
class PracticeAudioCoordinatorModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * A start that waits for the permission dialog. At most one exists, because
   * ensureRecordPermission rejects a second request while this is set.
   */
  private data class PendingStart(val options: ReadableMap, val promise: Promise)

  /**
   * A pitchHz and confidence of 0 mean no pitch was found; -120 dB is the level used for silence
   * or no input.
   */
  private data class PitchAnalysis(
    val pitchHz: Double,
    val meterDb: Double,
    val pitchConfidence: Double
  )

  /**
   * Progress ticks, analysis frames and recorder failures are all handled on the main looper, so
   * session fields other than the volatile ones are changed from one thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var mediaPlayer: MediaPlayer? = null
  private var leadInPlayer: MediaPlayer? = null
  private var audioRecord: AudioRecord? = null
  /**
   * Only set while the worker runs; stopRecorderIfActive joins it and then clears it.
   */
  private var recordingThread: Thread? = null
  /**
   * Read as the worker's loop condition and cleared from the main thread to end that loop.
   */
  @Volatile
  private var recorderStarted = false

  /**
   * One of "stopped", "starting", "running", "error" or "destroyed"; the entry points accept or
   * reject calls by this value.
   */
  private var currentState = "stopped"
  private var currentRate = 1f
  private var progressIntervalMs = 50L
  /**
   * Set when the lead-in or, without one, the main track starts, so the measured timeline includes
   * the lead-in. Null outside a session, and positions then read as 0.
   */
  private var playbackStartedAtMs: Long? = null
  /**
   * Set only when the recorder starts, which is at the start of the main phase;
   * recorderMainTimeSeconds measures from it.
   */
  private var recordingStartedAtMs: Long? = null
  private var recordingFile: File? = null
  /**
   * Clamped to 1..8; leadInCompletedCount counts finished plays of the clip against it.
   */
  private var leadInRepeatCount = 1
  private var leadInCompletedCount = 0
  private var leadInUnitDurationMs = 0
  private var mainDurationMs = 0
  /**
   * Clamped to 0..mainDurationMs; every main position is measured from this offset.
   */
  private var playbackStartPositionMs = 0
  private var playbackPhase = "main"
  /**
   * The three latest analysis values are written by the recording thread and read on the main
   * thread.
   */
  @Volatile
  private var latestPitchHz = 0.0
  @Volatile
  private var latestMeterDb = -120.0
  @Volatile
  private var latestPitchConfidence = 0.0
  /**
   * Becomes true once any PCM has been written; resolvedRecordingPath drops the file while it is
   * false.
   */
  @Volatile
  private var didCapturePracticeInput = false
  /**
   * Incremented on each recorder start. The worker and every block it posts carry their value and
   * stop or do nothing when it no longer matches.
   */
  private var recordingGeneration = 0
  private var pendingStart: PendingStart? = null
  /**
   * Emits one progress event and re-posts itself every progressIntervalMs. Once the state leaves
   * "running" it returns without re-posting, which ends the chain.
   */
  private val progressRunnable = object : Runnable {
    override fun run() {
      if (currentState != "running") {
        return
      }

      emitProgress()
      mainHandler.postDelayed(this, progressIntervalMs)
    }
  }

  override fun getName(): String = "PracticeAudioCoordinator"

  /**
   * No-op; emit sends events whatever listeners the JavaScript side has registered.
   */
  @ReactMethod
  @Suppress("UNUSED_PARAMETER")
  fun addListener(eventName: String) = Unit

  @ReactMethod
  @Suppress("UNUSED_PARAMETER")
  fun removeListeners(count: Double) = Unit

  /**
   * Resolves on the calling thread; it reads audio routing and touches no session fields.
   */
  @ReactMethod
  fun isHeadsetPluggedIn(promise: Promise) {
    promise.resolve(isHeadsetPluggedIn())
  }

  /**
   * The state becomes "starting" before the permission check so that a second start is rejected
   * and stopPractice can cancel while the dialog is open.
   */
  @ReactMethod
  fun startPractice(options: ReadableMap, promise: Promise) {
    runOnMain {
      if (currentState == "running" || currentState == "starting") {
        promise.reject("practice_running", "Practice session is already running.")
        return@runOnMain
      }

      currentState = "starting"
      emitState("starting")

      // A thrown start failure releases whatever was created, moves to "error", and emits and
      // rejects with the same code.
      ensureRecordPermission(
        onGranted = {
          try {
            promise.resolve(startPracticeSession(options))
          } catch (exception: Exception) {
            cleanupPractice()
            currentState = "error"
            emitError("start_failed", exception.message ?: "Practice start failed.")
            promise.reject("start_failed", exception)
          }
        },
        onDenied = {
          currentState = "error"
          emitError("microphone_permission_denied", "Microphone permission is required.")
          promise.reject("microphone_permission_denied", "Microphone permission is required.")
        },
        promise = promise,
        options = options
      )
    }
  }

  /**
   * Also allowed in "starting": finishPractice then sets "stopped", and a permission answer that
   * arrives later rejects the pending start with practice_cancelled.
   */
  @ReactMethod
  fun stopPractice(promise: Promise) {
    runOnMain {
      if (currentState != "running" && currentState != "starting") {
        promise.reject("practice_not_running", "Practice session is not running.")
        return@runOnMain
      }

      promise.resolve(finishPractice("stopped"))
    }
  }

  /**
   * Works in any state, returns no snapshot and emits no finished event.
   */
  @ReactMethod
  fun destroyPractice(promise: Promise) {
    runOnMain {
      cleanupPractice()
      currentState = "destroyed"
      emitState("destroyed")
      promise.resolve(null)
    }
  }

  /**
   * "denied" means the permission is not held but a request was made before, as recorded by
   * ensureRecordPermission; with no record it is "undetermined".
   */
  @ReactMethod
  fun getMicrophonePermissionStatus(promise: Promise) {
    promise.resolve(
      when {
        reactContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
          "granted"
        preferences().getBoolean(MICROPHONE_PERMISSION_REQUESTED_KEY, false) -> "denied"
        else -> "undetermined"
      }
    )
  }

  /**
   * Calls onGranted at once when the permission is held. Without a PermissionAwareActivity it
   * reports denial without asking. Otherwise it stores the start, records that a request was made
   * and resolves it in the dialog callback.
   */
  private fun ensureRecordPermission(
    onGranted: () -> Unit,
    onDenied: () -> Unit,
    promise: Promise,
    options: ReadableMap
  ) {
    if (reactContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      onGranted()
      return
    }

    val activity = reactContext.currentActivity
    if (activity !is PermissionAwareActivity) {
      onDenied()
      return
    }

    if (pendingStart != null) {
      promise.reject("permission_request_pending", "Microphone permission request is already pending.")
      return
    }

    pendingStart = PendingStart(options, promise)
    preferences().edit().putBoolean(MICROPHONE_PERMISSION_REQUESTED_KEY, true).apply()
    // Returning true tells the activity this listener is done; a result for another request code
    // returns false and leaves it registered.
    activity.requestPermissions(
      arrayOf(Manifest.permission.RECORD_AUDIO),
      MICROPHONE_PERMISSION_REQUEST_CODE
    ) { requestCode, _, grantResults ->
      if (requestCode != MICROPHONE_PERMISSION_REQUEST_CODE) {
        return@requestPermissions false
      }

      val pending = pendingStart
      pendingStart = null
      // Stop or destroy during the dialog changes the state, so no session starts even if access
      // was granted.
      if (currentState != "starting") {
        pending?.promise?.reject("practice_cancelled", "Practice request was cancelled.")
        return@requestPermissions true
      }

      // An empty grantResults, as when the dialog is dismissed, counts as a denial.
      if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED && pending != null) {
        try {
          pending.promise.resolve(startPracticeSession(pending.options))
        } catch (exception: Exception) {
          cleanupPractice()
          currentState = "error"
          emitError("start_failed", exception.message ?: "Practice start failed.")
          pending.promise.reject("start_failed", exception)
        }
      } else {
        currentState = "error"
        emitError("microphone_permission_denied", "Microphone permission is required.")
        pending?.promise?.reject(
          "microphone_permission_denied",
          "Microphone permission is required."
        )
      }

      true
    }
  }

  /**
   * Releases any previous session first. It throws if the main source cannot be resolved or
   * prepared, and the caller then cleans up. Each player is held in its field from creation, so
   * that cleanup releases it.
   */
  private fun startPracticeSession(options: ReadableMap): WritableMap {
    cleanupPractice()

    // Throws before any player exists, so there is nothing for the caller's cleanup to release.
    val mainSource = resolveSource(options) ?: throw IllegalStateException("Audio resource not found.")

    MediaPlayer().also { mediaPlayer = it }.apply {
      setAudioAttributes(
        AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .build()
      )
      setDataSource(reactContext, mainSource)
      setOnCompletionListener {
        if (currentState == "running") {
          finishPractice("ended")
        }
      }
      prepare()
    }

    resolveLeadInSource(options)?.let { leadInSource ->
      MediaPlayer().also { leadInPlayer = it }.apply {
        setAudioAttributes(
          AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        )
        setDataSource(reactContext, leadInSource)
        setOnCompletionListener {
          handleLeadInCompleted()
        }
        prepare()
      }
    }
    leadInCompletedCount = 0
    // Read from the prepared player; 0 without a lead-in, which makes leadInDurationSeconds 0 too.
    leadInUnitDurationMs = leadInPlayer?.duration ?: 0
    leadInRepeatCount = clampLeadInRepeatCount(
      if (options.hasKey("leadInRepeatCount")) options.getDouble("leadInRepeatCount") else null
    )

    // Must be set before clampStartPositionMs, which caps by it: 95 s against a 90 s track gives
    // 90000 ms.
    mainDurationMs = mediaPlayer?.duration ?: 0
    playbackStartPositionMs = clampStartPositionMs(
      if (options.hasKey("startPositionSeconds")) options.getDouble("startPositionSeconds") else null
    )
    playbackPhase = if (leadInPlayer != null) "leadIn" else "main"
    currentRate = clampRate(if (options.hasKey("rate")) options.getDouble("rate") else null)
    progressIntervalMs = clampProgressInterval(
      if (options.hasKey("progressIntervalMs")) options.getDouble("progressIntervalMs") else null
    )
    // Reset so the first snapshot does not show values from a previous session.
    latestPitchHz = 0.0
    latestMeterDb = -120.0
    latestPitchConfidence = 0.0
    didCapturePracticeInput = false

    // Prepared but not started, so a missing microphone throws before any audio plays.
    prepareRecorder()

    playbackStartedAtMs = SystemClock.elapsedRealtime()
    // With a lead-in, the recorder and the main track wait for handleLeadInCompleted. Without one,
    // recording starts just before the main track, so recording time 0 lines up with the start
    // position.
    if (leadInPlayer != null) {
      leadInPlayer?.start()
      leadInPlayer?.applyPlaybackRate()
    } else {
      startRecorderIfNeeded()
      mediaPlayer?.seekTo(playbackStartPositionMs)
      mediaPlayer?.start()
      mediaPlayer?.applyPlaybackRate()
    }
    updateKeepScreenOn(true)
    // Must be "running" before startProgressUpdates, or the runnable would return on its first
    // run.
    currentState = "running"
    startProgressUpdates()

    val snapshot = buildSnapshot()
    emitState("running", snapshot)
    return snapshot
  }

  /**
   * Fails fast when the platform reports no valid buffer size (a value of 0 or below), then uses
   * at least 4096 bytes. It creates the output file with an empty WAV header and assigns fields
   * only after the AudioRecord has initialized.
   */
  private fun prepareRecorder() {
    val minBufferSize = AudioRecord.getMinBufferSize(
      RECORDING_SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )

    if (minBufferSize <= 0) {
      throw IllegalStateException("Microphone input is unavailable.")
    }

    val bufferSize = maxOf(minBufferSize, AUDIO_RECORD_BUFFER_SIZE_BYTES)
    val finalFile = File(recordingDirectory(), "practice-${System.currentTimeMillis()}.wav")
    writeEmptyWavFile(finalFile)

    val record = AudioRecord.Builder()
      .setAudioSource(preferredRecordingAudioSource())
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(RECORDING_SAMPLE_RATE)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build()
      )
      .setBufferSizeInBytes(bufferSize)
      .build()

    if (record.state != AudioRecord.STATE_INITIALIZED) {
      record.release()
      throw IllegalStateException("Microphone input is unavailable.")
    }

    audioRecord = record
    recordingFile = finalFile
    recorderStarted = false
    recordingStartedAtMs = null
  }

  /**
   * Does nothing once the recorder has started or when none is prepared, so both start paths may
   * call it. The generation is bumped before the thread starts, so the new worker's loop condition
   * holds and any older worker's fails.
   */
  private fun startRecorderIfNeeded() {
    if (recorderStarted) {
      return
    }

    val record = audioRecord ?: return
    val targetFile = recordingFile ?: return
    val generation = ++recordingGeneration

    recordingStartedAtMs = SystemClock.elapsedRealtime()
    recorderStarted = true
    didCapturePracticeInput = false
    record.startRecording()
    recordingThread = Thread({
      recordAndAnalyze(record, targetFile, generation)
    }, "PracticeAudioCoordinatorRecorder").also { thread ->
      thread.start()
    }
  }

  /**
   * Runs on its own thread. PCM goes after a 44-byte placeholder header, and the header is
   * rewritten with the real length once the loop ends. If any write or read fails, the file is
   * deleted instead.
   */
  private fun recordAndAnalyze(record: AudioRecord, targetFile: File, generation: Int) {
    // 2048 shorts equal the 4096-byte buffer; a full read holds about 46 ms at 44100 Hz.
    val shortBuffer = ShortArray(2048)
    var pcmByteCount = 0L

    try {
      RandomAccessFile(targetFile, "rw").use { output ->
        output.seek(WAV_HEADER_BYTES.toLong())

        // Ends when stopRecorderIfActive clears the flag or a newer recorder start changes the
        // generation.
        while (recorderStarted && generation == recordingGeneration) {
          val read = record.read(shortBuffer, 0, shortBuffer.size, AudioRecord.READ_BLOCKING)
          // A negative result while recording is an error code: the microphone is unavailable, and
          // the recording ends as a failed write does. A zero result is skipped; only the flags
          // above stop recording.
          if (read < 0 && recorderStarted) {
            throw IllegalStateException("Microphone input is unavailable.")
          }
          if (read <= 0) {
            continue
          }

          // Each buffer is written before it is analyzed; the worker itself only updates the
          // volatile fields and posts the frame.
          val pcmBytes = shortsToLittleEndianBytes(shortBuffer, read)
          output.write(pcmBytes)
          pcmByteCount += pcmBytes.size
          didCapturePracticeInput = true

          val analysis = analyze(shortBuffer, read)
          latestPitchHz = analysis.pitchHz
          latestMeterDb = analysis.meterDb
          latestPitchConfidence = analysis.pitchConfidence

          // Taken on the worker when the buffer arrives; the posted block drops the frame if the
          // session ended or another recording began meanwhile.
          val displayTime = recorderMainTimeSeconds()
          mainHandler.post {
            if (currentState == "running" && generation == recordingGeneration) {
              emitAnalysisFrame(displayTime, analysis)
            }
          }
        }

        // The data length is known only now: 10 s of audio gives 882000 bytes, written into the
        // header at offset 40.
        output.seek(0)
        output.write(createWavHeader(pcmByteCount))
      }
    } catch (exception: Exception) {
      // The file is removed right away on the worker; teardown is posted and skipped when the
      // session already ended or restarted.
      targetFile.delete()
      mainHandler.post {
        if (currentState == "running" && generation == recordingGeneration) {
          // The session ends here: playback, progress and the microphone are released.
          cleanupPractice()
          emitError("record_write_failed", exception.message ?: "Recording failed.")
        }
      }
    }
  }

  /**
   * Main-track position from the recorder's own start time, capped at the track length: starting
   * at 30 s with rate 1.5, 4 s after recording began gives 36 s.
   */
  private fun recorderMainTimeSeconds(): Double {
    val startedAt = recordingStartedAtMs ?: return 0.0
    val elapsedSeconds = (SystemClock.elapsedRealtime() - startedAt).toDouble() / 1000.0
    return min(
      mainDurationMs.toDouble() / 1000.0,
      playbackStartPositionMs.toDouble() / 1000.0 + maxOf(0.0, elapsedSeconds * currentRate)
    )
  }

  /**
   * With a repeat count of 3, the first and second completions replay the clip and the third
   * starts the main track. The clip is rewound and left paused, and the rate is applied again
   * after each start.
   */
  private fun handleLeadInCompleted() {
    val leadIn = leadInPlayer ?: return
    leadInCompletedCount += 1

    if (leadInCompletedCount < leadInRepeatCount) {
      leadIn.seekTo(0)
      leadIn.start()
      leadIn.applyPlaybackRate()
      return
    }

    leadIn.seekTo(0)
    playbackPhase = "main"
    mediaPlayer?.seekTo(playbackStartPositionMs)
    startRecorderIfNeeded()
    mediaPlayer?.start()
    mediaPlayer?.applyPlaybackRate()
  }

  /**
   * A natural end uses the full durations; any other reason measures the clock. The recorder is
   * stopped before resolvedRecordingPath so the worker can finish the header, and the snapshot is
   * built before cleanupPractice zeroes the durations.
   */
  private fun finishPractice(reason: String): WritableMap {
    val endTimelinePosition = if (reason == "ended") {
      totalTimelineDurationSeconds()
    } else {
      measuredTimelinePosition()
    }
    val endMainPosition = if (reason == "ended") {
      mainDurationMs.toDouble() / 1000.0
    } else {
      measuredMainPositionSeconds(endTimelinePosition)
    }
    // Main time actually covered, for example ending at 42 s after starting at 30 s gives 12 s;
    // this replaces the snapshot's own recordingDuration.
    val duration = maxOf(
      0.0,
      endMainPosition - playbackStartPositionMs.toDouble() / 1000.0
    )

    stopRecorderIfActive()

    val filePath = resolvedRecordingPath(endMainPosition)

    val snapshot = buildSnapshot(endMainPosition, endTimelinePosition, filePath)
    snapshot.putString("reason", reason)
    snapshot.putDouble("recordingDuration", duration)

    cleanupPractice()
    currentState = "stopped"
    emitFinished(snapshot)
    emitState("stopped", snapshot)
    return snapshot
  }

  /**
   * Can be called with nothing active, since every release is null-checked. It leaves currentState
   * to the caller. The recorder is stopped and its thread joined before the AudioRecord is
   * released.
   */
  private fun cleanupPractice() {
    stopProgressUpdates()
    updateKeepScreenOn(false)
    playbackStartedAtMs = null
    recordingStartedAtMs = null
    leadInCompletedCount = 0
    leadInUnitDurationMs = 0
    leadInRepeatCount = 1
    mainDurationMs = 0
    playbackStartPositionMs = 0
    playbackPhase = "main"
    latestPitchHz = 0.0
    latestMeterDb = -120.0
    latestPitchConfidence = 0.0
    didCapturePracticeInput = false

    mediaPlayer?.release()
    leadInPlayer?.release()
    mediaPlayer = null
    leadInPlayer = null

    stopRecorderIfActive()
    audioRecord?.release()
    audioRecord = null
  }

  /**
   * Skips the join when called on the worker itself and waits at most one second otherwise. An
   * exception deletes the recording file, and the flags are cleared in every case.
   */
  private fun stopRecorderIfActive() {
    val thread = recordingThread

    try {
      if (recorderStarted) {
        recorderStarted = false
        try {
          audioRecord?.stop()
        } catch (_: IllegalStateException) {
          // AudioRecord may already be stopped.
        }

        if (thread != null && thread !== Thread.currentThread()) {
          thread.join(1000L)
        }
      }
    } catch (_: Exception) {
      recordingFile?.delete()
    } finally {
      recorderStarted = false
      recordingThread = null
    }
  }

  /**
   * Keeps the file only when more than 0.05 s of main track passed the start position, PCM was
   * captured, and the file is longer than its header. Stopping at 30.03 s from a 30 s start drops
   * it. recordingFile is cleared either way, so later snapshots report no path.
   */
  private fun resolvedRecordingPath(endMainPosition: Double): String? {
    val file = recordingFile
    val shouldKeepRecording =
      endMainPosition - (playbackStartPositionMs.toDouble() / 1000.0) > 0.05 &&
        didCapturePracticeInput &&
        file != null &&
        file.exists() &&
        file.length() > WAV_HEADER_BYTES

    val filePath = if (shouldKeepRecording) {
      file.absolutePath
    } else {
      file?.delete()
      null
    }
    recordingFile = null

    return filePath
  }

  /**
   * A non-blank filePath wins over assetName. The asset's extension is stripped because raw
   * resource names have none, so "click.mp3" looks up "click". Null when neither resolves, and
   * getIdentifier returns 0 for an unknown name.
   */
  private fun resolveSource(options: ReadableMap): Uri? {
    if (options.hasKey("filePath")) {
      val filePath = options.getString("filePath")
      if (!filePath.isNullOrBlank()) {
        return Uri.fromFile(File(filePath))
      }
    }

    if (options.hasKey("assetName")) {
      val assetName = options.getString("assetName")?.substringBeforeLast('.')
      if (assetName != null) {
        val resourceId = reactContext.resources.getIdentifier(
          assetName,
          "raw",
          reactContext.packageName
        )

        if (resourceId != 0) {
          return Uri.parse("android.resource://${reactContext.packageName}/$resourceId")
        }
      }
    }

    return null
  }

  /**
   * Same rules for the lead-in keys; null means the session has no lead-in.
   */
  private fun resolveLeadInSource(options: ReadableMap): Uri? {
    if (options.hasKey("leadInFilePath")) {
      val filePath = options.getString("leadInFilePath")
      if (!filePath.isNullOrBlank()) {
        return Uri.fromFile(File(filePath))
      }
    }

    if (options.hasKey("leadInAssetName")) {
      val assetName = options.getString("leadInAssetName")?.substringBeforeLast('.')
      if (assetName != null) {
        val resourceId = reactContext.resources.getIdentifier(
          assetName,
          "raw",
          reactContext.packageName
        )

        if (resourceId != 0) {
          return Uri.parse("android.resource://${reactContext.packageName}/$resourceId")
        }
      }
    }

    return null
  }

  /**
   * Missing positions come from the measured clock, and the path default reads recordingFile at
   * call time. For a 2 s lead-in played twice, timeline 5.5 s and start 10 s, this gives main 11.5
   * s, phase "main" and recordingDuration 1.5 s.
   */
  private fun buildSnapshot(
    currentTime: Double? = null,
    timelinePosition: Double? = null,
    filePath: String? = recordingFile?.absolutePath
  ): WritableMap {
    val position = timelinePosition ?: measuredTimelinePosition()
    val mainPosition = currentTime ?: measuredMainPositionSeconds(position)
    val recordingDuration = minOf(
      maxOf(0.0, mainDurationMs.toDouble() / 1000.0 - playbackStartPositionMs.toDouble() / 1000.0),
      maxOf(0.0, position - leadInDurationSeconds())
    )

    return Arguments.createMap().apply {
      putDouble("currentTime", mainPosition)
      putDouble("duration", mainDurationMs.toDouble() / 1000.0)
      putDouble("rate", currentRate.toDouble())
      putDouble("pitchHz", latestPitchHz)
      putDouble("meterDb", latestMeterDb)
      putDouble("pitchConfidence", latestPitchConfidence)
      putString("phase", if (position < leadInDurationSeconds()) "leadIn" else "main")
      putDouble("leadInDuration", leadInDurationSeconds())
      putDouble("leadInPosition", minOf(leadInDurationSeconds(), position))
      putDouble("recordingDuration", recordingDuration)
      putBoolean("isAnalysisFrame", false)
      putDouble("analysisDisplayTime", mainPosition)
      putBoolean("isHeadsetPluggedIn", isHeadsetPluggedIn())
      if (filePath == null) {
        putNull("filePath")
      } else {
        putString("filePath", filePath)
      }
    }
  }

  /**
   * Copies the snapshot into a fresh map before adding the type.
   */
  private fun emitProgress(snapshot: WritableMap = buildSnapshot()) {
    val payload = Arguments.createMap()
    payload.merge(snapshot)
    payload.putString("type", "progress")
    emit(payload)
  }

  private fun emitState(state: String, snapshot: WritableMap = buildSnapshot()) {
    val payload = Arguments.createMap()
    payload.merge(snapshot)
    payload.putString("type", "state")
    payload.putString("state", state)
    emit(payload)
  }

  private fun emitFinished(snapshot: WritableMap) {
    val payload = Arguments.createMap()
    payload.merge(snapshot)
    payload.putString("type", "finished")
    emit(payload)
  }

  /**
   * Sets "error" and clears keep-screen-on itself, but releases nothing; callers run
   * cleanupPractice where needed. The path is reported as null.
   */
  private fun emitError(code: String, message: String) {
    currentState = "error"
    updateKeepScreenOn(false)
    val payload = buildSnapshot(null, null, null)
    payload.putString("type", "error")
    payload.putString("code", code)
    payload.putString("message", message)
    emit(payload)
  }

  /**
   * Rebuilds the timeline position from the capture time so phase and lead-in fields agree with
   * it: a 4 s lead-in, a 10 s start and display time 12 s give a timeline of 6 s.
   */
  private fun emitAnalysisFrame(displayTime: Double, analysis: PitchAnalysis) {
    val timelinePosition = leadInDurationSeconds() +
      maxOf(0.0, displayTime - playbackStartPositionMs.toDouble() / 1000.0)
    val snapshot = buildSnapshot(displayTime, timelinePosition)
    snapshot.putDouble("pitchHz", analysis.pitchHz)
    snapshot.putDouble("meterDb", analysis.meterDb)
    snapshot.putDouble("pitchConfidence", analysis.pitchConfidence)
    snapshot.putBoolean("isAnalysisFrame", true)
    snapshot.putDouble("analysisDisplayTime", displayTime)
    emitProgress(snapshot)
  }

  private fun emit(payload: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("PracticeAudioCoordinatorEvent", payload)
  }

  /**
   * Called after each start(); pitch 1 keeps the pitch while the speed changes.
   */
  private fun MediaPlayer.applyPlaybackRate() {
    playbackParams = PlaybackParams()
      .setSpeed(currentRate)
      .setPitch(1f)
  }

  /**
   * Assumes the rate stays fixed for the session, which holds because it is only set at start:
   * rate 2 and 3 s elapsed give 6 s, capped at the total timeline.
   */
  private fun measuredTimelinePosition(): Double {
    val startedAt = playbackStartedAtMs ?: return 0.0
    val naturalElapsedMs = (SystemClock.elapsedRealtime() - startedAt).toDouble()
    val elapsedSeconds = naturalElapsedMs / 1000.0
    return min(totalTimelineDurationSeconds(), elapsedSeconds * currentRate)
  }

  /**
   * Subtracts the lead-in from the timeline and adds the start offset, never below the start and
   * never past the track end.
   */
  private fun measuredMainPositionSeconds(timelinePosition: Double): Double {
    return min(
      mainDurationMs.toDouble() / 1000.0,
      playbackStartPositionMs.toDouble() / 1000.0 +
        maxOf(0.0, timelinePosition - leadInDurationSeconds())
    )
  }

  /**
   * Nominal length from the unit duration times the repeat count, for example 1500 ms times 4
   * gives 6 s.
   */
  private fun leadInDurationSeconds(): Double {
    if (leadInPlayer == null) {
      return 0.0
    }

    return leadInUnitDurationMs.toDouble() * leadInRepeatCount.toDouble() / 1000.0
  }

  /**
   * Lead-in plus the part of the main track from the start position to its end.
   */
  private fun totalTimelineDurationSeconds(): Double {
    return leadInDurationSeconds() +
      maxOf(0.0, mainDurationMs.toDouble() / 1000.0 - playbackStartPositionMs.toDouble() / 1000.0)
  }

  /**
   * Under the app's private files directory, created on first use.
   */
  private fun recordingDirectory(): File {
    val directory = File(reactContext.filesDir, "PracticeRecordings")
    if (!directory.exists() && !directory.mkdirs()) {
      throw IllegalStateException("Could not create recording directory.")
    }

    return directory
  }

  /**
   * Uses the unprocessed source when the AudioManager property reports support for it, and the
   * regular microphone source otherwise.
   */
  private fun preferredRecordingAudioSource(): Int {
    val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    val supportsUnprocessedSource = audioManager
      ?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
      ?.equals("true", ignoreCase = true) == true

    return if (supportsUnprocessedSource) {
      MediaRecorder.AudioSource.UNPROCESSED
    } else {
      MediaRecorder.AudioSource.MIC
    }
  }

  /**
   * Does nothing without a current activity.
   */
  private fun updateKeepScreenOn(keepScreenOn: Boolean) {
    val activity: Activity = reactContext.currentActivity ?: return
    if (keepScreenOn) {
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  /**
   * On API 33 and later it checks the devices routed for media, and every one must be a headset.
   * When none are reported, or on older versions, any connected headset output counts, even if it
   * is not routed.
   */
  private fun isHeadsetPluggedIn(): Boolean {
    val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      ?: return false

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val routedDevices = audioManager.getAudioDevicesForAttributes(
        AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .build()
      )

      if (routedDevices.isNotEmpty()) {
        return routedDevices.all { device -> device.isHeadsetOutput() }
      }
    }

    return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .any { device -> device.isHeadsetOutput() }
  }

  private fun AudioDeviceInfo.isHeadsetOutput(): Boolean {
    return when (type) {
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> true
      else -> isBleHeadset(this)
    }
  }

  /**
   * TYPE_BLE_HEADSET only exists from API 31, hence the version check.
   */
  private fun isBleHeadset(device: AudioDeviceInfo): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return false
    }

    return device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
  }

  /**
   * Removing first keeps a single runnable chain when a session restarts.
   */
  private fun startProgressUpdates() {
    stopProgressUpdates()
    mainHandler.post(progressRunnable)
  }

  private fun stopProgressUpdates() {
    mainHandler.removeCallbacks(progressRunnable)
  }

  /**
   * Runs inline on the main thread and otherwise posts, so promises from worker-thread calls
   * settle later.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
    } else {
      mainHandler.post(block)
    }
  }

  /**
   * Default 1; the result stays within 0.5..8, so 10 becomes 8.
   */
  private fun clampRate(rate: Double?): Float {
    return min(max((rate ?: 1.0).toFloat(), 0.5f), 8.0f)
  }

  /**
   * Non-finite input gives 0, and negative input gives 0; toInt truncates, so 1.2345 s gives 1234
   * ms.
   */
  private fun clampStartPositionMs(startPositionSeconds: Double?): Int {
    val seconds = startPositionSeconds ?: 0.0
    if (!seconds.isFinite()) {
      return 0
    }

    return min(max((seconds * 1000.0).toInt(), 0), mainDurationMs)
  }

  /**
   * Default 50 ms, kept within 50..1000 ms.
   */
  private fun clampProgressInterval(intervalMs: Double?): Long {
    val value = (intervalMs ?: 50.0).toLong()
    return min(max(value, 50L), 1000L)
  }

  /**
   * Fractions truncate, so 2.9 gives 2; the result stays within 1..8.
   */
  private fun clampLeadInRepeatCount(repeatCount: Double?): Int {
    return min(max((repeatCount ?: 1.0).toInt(), 1), 8)
  }

  private fun preferences() =
    reactContext.getSharedPreferences("practice_audio_coordinator", Context.MODE_PRIVATE)

  /**
   * Truncates any old content so the file is a valid WAV holding no data.
   */
  private fun writeEmptyWavFile(file: File) {
    RandomAccessFile(file, "rw").use { output ->
      output.setLength(0)
      output.write(createWavHeader(0L))
    }
  }

  /**
   * A 44-byte PCM header: byteRate is 44100 × 1 × 16 / 8 = 88200 and blockAlign is 2. Sizes are
   * capped at 4294967295 and written as their low 32 bits, which reads as unsigned; 882000 data
   * bytes give a RIFF size of 882036.
   */
  private fun createWavHeader(dataBytes: Long): ByteArray {
    val byteRate = RECORDING_SAMPLE_RATE * RECORDING_CHANNEL_COUNT * RECORDING_BITS_PER_SAMPLE / 8
    val blockAlign = RECORDING_CHANNEL_COUNT * RECORDING_BITS_PER_SAMPLE / 8
    val totalDataLength = minOf(dataBytes, MAX_UNSIGNED_INT)
    val riffChunkSize = minOf(36L + dataBytes, MAX_UNSIGNED_INT)
    val header = ByteArray(WAV_HEADER_BYTES)

    header.writeAscii(0, "RIFF")
    header.writeLittleEndianInt(4, riffChunkSize.toInt())
    header.writeAscii(8, "WAVE")
    header.writeAscii(12, "fmt ")
    // The fmt chunk is 16 bytes, and format tag 1 means uncompressed PCM.
    header.writeLittleEndianInt(16, 16)
    header.writeLittleEndianShort(20, 1)
    header.writeLittleEndianShort(22, RECORDING_CHANNEL_COUNT)
    header.writeLittleEndianInt(24, RECORDING_SAMPLE_RATE)
    header.writeLittleEndianInt(28, byteRate)
    header.writeLittleEndianShort(32, blockAlign)
    header.writeLittleEndianShort(34, RECORDING_BITS_PER_SAMPLE)
    header.writeAscii(36, "data")
    header.writeLittleEndianInt(40, totalDataLength.toInt())

    return header
  }

  private fun ByteArray.writeAscii(offset: Int, value: String) {
    value.toByteArray(Charsets.US_ASCII).copyInto(this, offset)
  }

  /**
   * Lowest byte first, as WAV requires.
   */
  private fun ByteArray.writeLittleEndianInt(offset: Int, value: Int) {
    this[offset] = (value and 0xff).toByte()
    this[offset + 1] = ((value shr 8) and 0xff).toByte()
    this[offset + 2] = ((value shr 16) and 0xff).toByte()
    this[offset + 3] = ((value shr 24) and 0xff).toByte()
  }

  private fun ByteArray.writeLittleEndianShort(offset: Int, value: Int) {
    this[offset] = (value and 0xff).toByte()
    this[offset + 1] = ((value shr 8) and 0xff).toByte()
  }

  /**
   * Converts only the first size samples, two bytes each with the low byte first.
   */
  private fun shortsToLittleEndianBytes(samples: ShortArray, size: Int): ByteArray {
    val bytes = ByteArray(size * 2)
    for (index in 0 until size) {
      val sample = samples[index].toInt()
      bytes[index * 2] = (sample and 0xff).toByte()
      bytes[index * 2 + 1] = ((sample shr 8) and 0xff).toByte()
    }

    return bytes
  }

  // Level in dB plus a normalized-autocorrelation pitch estimate.
  private fun analyze(samples: ShortArray, size: Int): PitchAnalysis {
    if (size <= 0) {
      return PitchAnalysis(0.0, -120.0, 0.0)
    }

    // Scales samples to about -1..1 and then removes the mean, so a DC offset neither raises the
    // level nor biases the correlation.
    val buffer = FloatArray(size)
    var sum = 0.0
    for (index in 0 until size) {
      buffer[index] = samples[index].toFloat() / 32768f
      sum += buffer[index].toDouble()
    }

    val mean = sum / size
    var signalPower = 0.0
    for (index in 0 until size) {
      val centered = buffer[index].toDouble() - mean
      buffer[index] = centered.toFloat()
      signalPower += centered * centered
    }

    val rms = sqrt(signalPower / size)
    // Level relative to full scale: an RMS of 0.1 reads as -20 dB.
    val meterDb = if (rms > 0.0) 20.0 * log10(rms) else -120.0
    // Below -80 dB no pitch is attempted.
    if (meterDb < -80.0) {
      return PitchAnalysis(0.0, meterDb, 0.0)
    }

    // Pitch is the sample rate divided by the lag, so lag 50 caps detection at 882 Hz and lag 551
    // sets the floor at 80 Hz. Short reads lower maxLag to size - 1.
    val minLag = max(1, RECORDING_SAMPLE_RATE / 882)
    val maxLag = min(size - 1, RECORDING_SAMPLE_RATE / 80)
    if (maxLag <= minLag) {
      return PitchAnalysis(0.0, meterDb, 0.0)
    }

    var bestLag = 0
    var bestScore = 0.0
    // Each score is a normalized correlation in -1..1; lags with zero energy are skipped. A best
    // lag of 100 would give 441 Hz.
    for (lag in minLag..maxLag) {
      var product = 0.0
      var leftPower = 0.0
      var rightPower = 0.0
      for (index in 0 until size - lag) {
        val left = buffer[index].toDouble()
        val right = buffer[index + lag].toDouble()
        product += left * right
        leftPower += left * left
        rightPower += right * right
      }

      val denominator = sqrt(leftPower * rightPower)
      if (denominator <= 0.0) {
        continue
      }

      val score = product / denominator
      if (score > bestScore) {
        bestScore = score
        bestLag = lag
      } else if (bestScore >= FIRST_PEAK_CORRELATION) {
        // The first strong peak is the period. Its multiples correlate almost as well and would read
        // one or more octaves low.
        break
      }
    }

    // Stays 0 when no lag scored above 0.
    if (bestLag <= 0) {
      return PitchAnalysis(0.0, meterDb, 0.0)
    }

    return PitchAnalysis(
      RECORDING_SAMPLE_RATE.toDouble() / bestLag.toDouble(),
      meterDb,
      min(max(bestScore, 0.0), 1.0)
    )
  }

  /**
   * Recording is fixed at 44100 Hz, one channel, 16 bits, and createWavHeader and prepareRecorder
   * share these values.
   */
  private companion object {
    const val MICROPHONE_PERMISSION_REQUEST_CODE = 20001
    const val MICROPHONE_PERMISSION_REQUESTED_KEY = "microphonePermissionRequested"
    const val RECORDING_SAMPLE_RATE = 44100
    const val RECORDING_CHANNEL_COUNT = 1
    const val RECORDING_BITS_PER_SAMPLE = 16
    const val AUDIO_RECORD_BUFFER_SIZE_BYTES = 4096
    /**
     * Both the header length and the offset where PCM starts.
     */
    const val WAV_HEADER_BYTES = 44
    const val MAX_UNSIGNED_INT = 0xFFFFFFFFL
    /**
     * Once the best score reaches this, the first lag that scores lower ends the search in
     * analyze.
     */
    const val FIRST_PEAK_CORRELATION = 0.9
  }
}
