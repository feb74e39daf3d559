/*
 * Records mono 16-bit PCM from the microphone into a WAV file in the app cache, estimating pitch
 * and loudness as it goes, and reports to JavaScript on one event channel. Start, stop and destroy
 * run on the main thread, which owns the state string, the recorder and the file. A worker thread
 * reads samples, appends them after a 44-byte placeholder header, analyses each buffer and
 * publishes the latest values through volatile fields. A generation counter lets old worker loops
 * and posted callbacks see that their session has ended. Stopping finalizes the file, or deletes
 * it when nothing usable was captured.
 */
package com.solrorel.app.audio

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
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
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class EarImitationRecorderModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var audioRecord: AudioRecord? = null
  private var recordingThread: Thread? = null
  /**
   * Incremented by every cleanup and by each new session; the worker loop and its posted callbacks
   * compare their captured value to this one and stop acting once they differ.
   */
  private var recordingGeneration = 0
  /**
   * Null when no session is active, which makes elapsedSeconds return 0.
   */
  private var recordingStartedAtMs: Long? = null
  private var recordingFile: File? = null

  /**
   * Holds "stopped", "starting", "running", "error" or "destroyed"; only "starting" and "running"
   * block a new start and allow a stop.
   */
  private var currentState = "stopped"
  /**
   * The three latest values are written by the worker thread and read on the main thread.
   */
  @Volatile
  private var latestPitchHz = 0.0
  @Volatile
  private var latestMeterDb = -120.0
  @Volatile
  private var latestPitchConfidence = 0.0
  @Volatile
  private var didCaptureInput = false
  /**
   * Reset to 0 by each cleanup, so the first analysed buffer of a new session passes the 100 ms
   * throttle.
   */
  private var lastProgressEmitMs = 0L
  /**
   * Set just before the worker starts and cleared by stopRecorderIfActive; the worker loop exits
   * once it reads false.
   */
  @Volatile
  private var recorderStarted = false
  /**
   * Holds a start request while the permission dialog is open; a second request during that time
   * is rejected.
   */
  private var pendingStart: PendingStart? = null

  override fun getName(): String = "EarImitationRecorder"

  @ReactMethod
  fun addListener(eventName: String) {
    // No-op: events are emitted regardless of listener count.
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // No-op: events are emitted regardless of listener count.
  }

  @ReactMethod
  fun startRecording(options: ReadableMap, promise: Promise) {
    // The state becomes "starting" before the permission check, so a second call is rejected and
    // the permission callback can tell whether stop or destroy ran in the meantime.
    runOnMain {
      if (currentState == "running" || currentState == "starting") {
        promise.reject("recording_running", "Recording is already running.")
        return@runOnMain
      }

      currentState = "starting"
      emitState("starting")
      ensureRecordPermission(
        onGranted = {
          try {
            promise.resolve(startRecordingSession())
          } catch (error: Exception) {
            // A failed start is torn down so no recorder or placeholder file is left behind.
            cleanup(discardFile = true)
            currentState = "error"
            emitError("start_failed", error.message ?: "Recording start failed.")
            promise.reject("start_failed", error)
          }
        },
        onDenied = {
          currentState = "error"
          emitError("microphone_permission_denied", "Microphone permission is required.")
          promise.reject("microphone_permission_denied", "Microphone permission is required.")
        },
        promise,
        options
      )
    }
  }

  @ReactMethod
  fun stopRecording(promise: Promise) {
    runOnMain {
      // Stop is allowed in "starting" too; with no session yet, the resolved path is null, and a
      // pending permission callback later rejects as cancelled.
      if (currentState != "running" && currentState != "starting") {
        promise.reject("recording_not_running", "Recording is not running.")
        return@runOnMain
      }
      promise.resolve(finishRecording("stopped"))
    }
  }

  @ReactMethod
  fun getMicrophonePermissionStatus(promise: Promise) {
    // The stored flag is set only when this module shows the dialog, so "denied" means not granted
    // after at least one request, and "undetermined" means never asked.
    val status = when {
      reactApplicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED -> "granted"
      !preferences().getBoolean(MICROPHONE_PERMISSION_REQUESTED_KEY, false) -> "undetermined"
      else -> "denied"
    }
    promise.resolve(status)
  }

  @ReactMethod
  fun deleteRecording(filePath: String, promise: Promise) {
    try {
      if (filePath.isNotBlank()) {
        // File.delete returns false instead of throwing for a missing file, so the promise
        // resolves whether or not anything was removed.
        File(filePath).delete()
      }
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("delete_recording_failed", error)
    }
  }

  @ReactMethod
  fun destroy(promise: Promise) {
    runOnMain {
      // Any file being recorded is discarded; a pending permission callback then sees "destroyed"
      // and rejects as cancelled.
      cleanup(discardFile = true)
      currentState = "destroyed"
      emitState("destroyed")
      promise.resolve(null)
    }
  }

  /**
   * Runs onGranted at once when permission is held, treats a host activity that cannot request
   * permissions as a denial, and otherwise parks the request in pendingStart until the dialog
   * answers.
   */
  private fun ensureRecordPermission(
    onGranted: () -> Unit,
    onDenied: () -> Unit,
    promise: Promise,
    options: ReadableMap
  ) {
    if (
      reactApplicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    ) {
      onGranted()
      return
    }

    val activity = reactApplicationContext.currentActivity
    if (activity !is PermissionAwareActivity) {
      onDenied()
      return
    }

    if (pendingStart != null) {
      promise.reject("permission_request_pending", "Microphone permission request is already pending.")
      return
    }

    pendingStart = PendingStart(options, promise)
    // Stored before the dialog so the status query reports "denied" rather than "undetermined"
    // after a refusal.
    preferences().edit().putBoolean(MICROPHONE_PERMISSION_REQUESTED_KEY, true).apply()
    activity.requestPermissions(
      arrayOf(Manifest.permission.RECORD_AUDIO),
      MICROPHONE_PERMISSION_REQUEST_CODE
    ) { requestCode, _, grantResults ->
      if (requestCode != MICROPHONE_PERMISSION_REQUEST_CODE) {
        // Results for other request codes are not handled here.
        return@requestPermissions false
      }

      val pending = pendingStart
      pendingStart = null
      // Stop or destroy ran while the dialog was open, so the session is not started.
      if (currentState != "starting") {
        pending?.promise?.reject("recording_cancelled", "Recording request was cancelled.")
        return@requestPermissions true
      }

      // An empty result array, as from an interrupted request, counts as a denial.
      val result = grantResults.firstOrNull()
      if (result == PackageManager.PERMISSION_GRANTED && pending != null) {
        try {
          pending.promise.resolve(startRecordingSession())
        } catch (error: Exception) {
          cleanup(discardFile = true)
          currentState = "error"
          emitError("start_failed", error.message ?: "Recording start failed.")
          pending.promise.reject("start_failed", error)
        }
      } else {
        currentState = "error"
        emitError("microphone_permission_denied", "Microphone permission is required.")
        pending?.promise?.reject("microphone_permission_denied", "Microphone permission is required.")
      }
      true
    }
  }

  @Throws(IOException::class)
  private fun startRecordingSession(): WritableMap {
    // Clears any earlier recorder and file, which also bumps the generation; the session below
    // bumps it again, e.g. 3 becomes 4 here and the new session runs as 5.
    cleanup(discardFile = true)
    latestPitchHz = 0.0
    latestMeterDb = -120.0
    latestPitchConfidence = 0.0
    didCaptureInput = false
    lastProgressEmitMs = 0L

    val minBufferSize = AudioRecord.getMinBufferSize(
      RECORDING_SAMPLE_RATE,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    if (minBufferSize <= 0) {
      throw IllegalStateException("Microphone input is unavailable.")
    }

    // At least 4096 bytes, the size of the worker's 2048-sample read buffer, or the device minimum
    // when that is larger.
    val bufferSize = maxOf(minBufferSize, AUDIO_RECORD_BUFFER_SIZE_BYTES)
    val targetFile = File(
      recordingDirectory(),
      "ear-imitation-${System.currentTimeMillis()}.wav"
    )
    // The file starts as a valid, empty WAV; the worker writes after the 44-byte header and
    // rewrites the header with the real sizes when it ends.
    writeEmptyWavFile(targetFile)

    val audioSource = preferredRecordingAudioSource()
    val recorder = AudioRecord.Builder()
      .setAudioSource(audioSource)
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(RECORDING_SAMPLE_RATE)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build()
      )
      .setBufferSizeInBytes(bufferSize)
      .build()

    // An uninitialized recorder cannot be started, so it is released and the placeholder removed
    // before the failure is thrown.
    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
      recorder.release()
      targetFile.delete()
      throw IllegalStateException("Microphone input is unavailable.")
    }

    audioRecord = recorder
    recordingFile = targetFile
    recordingStartedAtMs = SystemClock.elapsedRealtime()
    // Set before the worker starts so its loop condition holds on the first check.
    recorderStarted = true
    val generation = recordingGeneration + 1
    recordingGeneration = generation

    recorder.startRecording()
    val thread = Thread({ recordAndAnalyze(recorder, targetFile, generation) }, "EarImitationRecorder")
    thread.start()
    recordingThread = thread

    currentState = "running"
    val snapshot = buildSnapshot()
    emitState("running", snapshot)
    return snapshot
  }

  private fun finishRecording(reason: String): WritableMap {
    // Stopping first lets the worker leave its loop and write the final header before the path is
    // checked.
    stopRecorderIfActive()

    val finalPath = resolvedRecordingPath()
    // The snapshot is built before cleanup so timeSeconds still measures from the session start.
    val snapshot = buildSnapshot(finalPath).apply {
      putString("reason", reason)
    }
    cleanup(discardFile = false)
    currentState = "stopped"
    emitFinished(snapshot)
    emitState("stopped", snapshot)
    return snapshot
  }

  private fun cleanup(discardFile: Boolean) {
    // Bumped first so progress or error callbacks already posted by the worker are ignored.
    recordingGeneration++
    stopRecorderIfActive()

    // Released only after stopRecorderIfActive has stopped the recorder and waited for the worker.
    audioRecord?.release()
    audioRecord = null
    recordingStartedAtMs = null
    latestPitchHz = 0.0
    latestMeterDb = -120.0
    latestPitchConfidence = 0.0
    didCaptureInput = false
    lastProgressEmitMs = 0L

    if (discardFile) {
      recordingFile?.delete()
    }
    recordingFile = null
  }

  private fun stopRecorderIfActive() {
    val recorder = audioRecord
    val thread = recordingThread
    try {
      if (recorderStarted) {
        recorderStarted = false
        try {
          recorder?.stop()
        } catch (error: IllegalStateException) {
          // Recorder may already be stopped.
        }
        // The join waits at most one second for the worker to finish its header; the check keeps a
        // thread from waiting on itself.
        if (thread != null && thread != Thread.currentThread()) {
          thread.join(1000)
        }
      }
    } catch (error: Exception) {
      // Stopping failed; the partial recording is discarded.
      recordingFile?.delete()
    } finally {
      recorderStarted = false
      recordingThread = null
    }
  }

  private fun recordAndAnalyze(recorder: AudioRecord, targetFile: File, generation: Int) {
    // 2048 shorts are 4096 bytes, about 46 ms of audio at 44100 Hz.
    val readBuffer = ShortArray(2048)
    var pcmBytesWritten = 0L

    try {
      RandomAccessFile(targetFile, "rw").use { file ->
        file.seek(WAV_HEADER_BYTES.toLong())

        // Exits when stop clears recorderStarted or when cleanup has moved the generation on.
        while (recorderStarted && generation == recordingGeneration) {
          val samplesRead = recorder.read(readBuffer, 0, readBuffer.size, AudioRecord.READ_BLOCKING)
          // A negative result while recording is an error code: the microphone is unavailable, and
          // the recording ends as a failed write does. Zero carries no samples; the loop re-checks
          // the stop conditions before reading again.
          if (samplesRead < 0 && recorderStarted) throw IllegalStateException("Microphone input is unavailable.")
          if (samplesRead <= 0) continue

          val pcmBytes = shortsToLittleEndianBytes(readBuffer, samplesRead)
          file.write(pcmBytes)
          pcmBytesWritten += pcmBytes.size
          didCaptureInput = true

          val analysis = analyze(readBuffer, samplesRead)
          latestPitchHz = analysis.pitchHz
          latestMeterDb = analysis.meterDb
          latestPitchConfidence = analysis.pitchConfidence

          if (shouldEmitProgress()) {
            mainHandler.post {
              // Re-checked on the main thread because the session may have ended between posting
              // and running.
              if (currentState == "running" && generation == recordingGeneration) {
                emitProgress(buildSnapshot())
              }
            }
          }
        }

        // Writes the real sizes: two seconds is 44100 × 2 × 2 = 176400 data bytes and a RIFF size
        // of 176436.
        file.seek(0)
        file.write(createWavHeader(pcmBytesWritten))
      }
    } catch (error: Exception) {
      // A failed write or read discards the partial file; if this session is still the running one,
      // it is cleaned up, which releases the microphone, and the error is emitted.
      targetFile.delete()
      mainHandler.post {
        if (currentState == "running" && generation == recordingGeneration) {
          cleanup(discardFile = true)
          emitError("record_write_failed", error.message ?: "Recording failed.")
        }
      }
    }
  }

  /**
   * Allows at most one progress event per 100 ms; with buffers about 46 ms apart, that is roughly
   * every third buffer.
   */
  private fun shouldEmitProgress(): Boolean {
    val now = SystemClock.elapsedRealtime()
    if (now - lastProgressEmitMs < PROGRESS_EMIT_INTERVAL_MS) return false
    lastProgressEmitMs = now
    return true
  }

  /**
   * Keeps the file only when more than 50 ms elapsed, at least one buffer was written and the file
   * is longer than its header; otherwise it is deleted and null is returned.
   */
  private fun resolvedRecordingPath(): String? {
    val duration = elapsedSeconds()
    val targetFile = recordingFile
    val finalPath = if (
      duration > 0.05 &&
      didCaptureInput &&
      targetFile?.exists() == true &&
      targetFile.length() > WAV_HEADER_BYTES
    ) {
      targetFile.absolutePath
    } else {
      targetFile?.delete()
      null
    }
    // Cleared so the following cleanup cannot delete a file that was kept.
    recordingFile = null
    return finalPath
  }

  /**
   * While recording, the default path is the file being written.
   */
  private fun buildSnapshot(filePath: String? = recordingFile?.absolutePath): WritableMap {
    return Arguments.createMap().apply {
      putDouble("timeSeconds", elapsedSeconds())
      putDouble("pitchHz", latestPitchHz)
      putDouble("meterDb", latestMeterDb)
      putDouble("pitchConfidence", latestPitchConfidence)
      if (filePath != null) {
        putString("filePath", filePath)
      } else {
        putNull("filePath")
      }
    }
  }

  private fun elapsedSeconds(): Double {
    val startedAt = recordingStartedAtMs ?: return 0.0
    // Uses elapsedRealtime, so changes to the wall clock do not affect the reported time.
    return maxOf(0.0, (SystemClock.elapsedRealtime() - startedAt) / 1000.0)
  }

  private fun emitProgress(snapshot: WritableMap) {
    val payload = Arguments.createMap().apply {
      merge(snapshot)
      putString("type", "progress")
    }
    emit(payload)
  }

  /**
   * The default snapshot is built when the call is made, carrying the values current at that
   * moment.
   */
  private fun emitState(state: String, snapshot: WritableMap = buildSnapshot()) {
    val payload = Arguments.createMap().apply {
      merge(snapshot)
      putString("type", "state")
      putString("state", state)
    }
    emit(payload)
  }

  private fun emitFinished(snapshot: WritableMap) {
    val payload = Arguments.createMap().apply {
      merge(snapshot)
      putString("type", "finished")
    }
    emit(payload)
  }

  private fun emitError(code: String, message: String) {
    // Sets the state itself, so a failed write leaves the module in "error" after its cleanup.
    currentState = "error"
    val payload = buildSnapshot().apply {
      putString("type", "error")
      putString("code", code)
      putString("message", message)
    }
    emit(payload)
  }

  /**
   * Every event type goes out under one event name and is told apart by its "type" key.
   */
  private fun emit(payload: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("EarImitationRecorderEvent", payload)
  }

  private fun recordingDirectory(): File {
    val directory = File(reactApplicationContext.cacheDir, "EarImitationRecordings")
    // mkdirs can fail even when the directory appears in the meantime; the exists check is made
    // first to skip that call.
    if (!directory.exists() && !directory.mkdirs()) {
      throw IllegalStateException("Could not create recording directory.")
    }
    return directory
  }

  private fun preferredRecordingAudioSource(): Int {
    // Prefers the unprocessed source when the device reports support for it; a missing property or
    // any other value falls back to MIC.
    val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    val supportsUnprocessed = audioManager
      ?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
      ?.equals("true", ignoreCase = true) == true
    return if (supportsUnprocessed) {
      MediaRecorder.AudioSource.UNPROCESSED
    } else {
      MediaRecorder.AudioSource.MIC
    }
  }

  private fun preferences(): SharedPreferences =
    reactApplicationContext.getSharedPreferences("ear_imitation_recorder", Context.MODE_PRIVATE)

  @Throws(IOException::class)
  private fun writeEmptyWavFile(file: File) {
    RandomAccessFile(file, "rw").use { output ->
      output.setLength(0)
      output.write(createWavHeader(0))
    }
  }

  private fun createWavHeader(pcmDataSize: Long): ByteArray {
    val header = ByteArray(WAV_HEADER_BYTES)
    // For mono 16-bit at 44100 Hz the byte rate is 88200 and the block align is 2.
    val byteRate = RECORDING_SAMPLE_RATE * RECORDING_CHANNEL_COUNT * RECORDING_BITS_PER_SAMPLE / 8
    val blockAlign = RECORDING_CHANNEL_COUNT * RECORDING_BITS_PER_SAMPLE / 8

    writeAscii(header, 0, "RIFF")
    // The RIFF size counts the 36 header bytes after this field plus the data; clamping to
    // 0xFFFFFFFF keeps the unsigned bit pattern when converted to Int.
    writeLittleEndianInt(header, 4, (minOf(36L + pcmDataSize, MAX_UNSIGNED_INT)).toInt())
    writeAscii(header, 8, "WAVE")
    writeAscii(header, 12, "fmt ")
    // A 16-byte fmt chunk with format code 1, plain PCM.
    writeLittleEndianInt(header, 16, 16)
    writeLittleEndianShort(header, 20, 1)
    writeLittleEndianShort(header, 22, RECORDING_CHANNEL_COUNT)
    writeLittleEndianInt(header, 24, RECORDING_SAMPLE_RATE)
    writeLittleEndianInt(header, 28, byteRate)
    writeLittleEndianShort(header, 32, blockAlign)
    writeLittleEndianShort(header, 34, RECORDING_BITS_PER_SAMPLE)
    writeAscii(header, 36, "data")
    writeLittleEndianInt(header, 40, minOf(pcmDataSize, MAX_UNSIGNED_INT).toInt())
    return header
  }

  private fun writeAscii(target: ByteArray, offset: Int, value: String) {
    value.toByteArray(Charsets.US_ASCII).copyInto(target, offset)
  }

  private fun writeLittleEndianInt(target: ByteArray, offset: Int, value: Int) {
    target[offset] = (value and 0xff).toByte()
    target[offset + 1] = ((value shr 8) and 0xff).toByte()
    target[offset + 2] = ((value shr 16) and 0xff).toByte()
    target[offset + 3] = ((value shr 24) and 0xff).toByte()
  }

  private fun writeLittleEndianShort(target: ByteArray, offset: Int, value: Int) {
    target[offset] = (value and 0xff).toByte()
    target[offset + 1] = ((value shr 8) and 0xff).toByte()
  }

  /**
   * Each sample becomes two bytes, low byte first, e.g. -2 (0xFFFE) becomes FE FF.
   */
  private fun shortsToLittleEndianBytes(samples: ShortArray, count: Int): ByteArray {
    val bytes = ByteArray(count * 2)
    for (index in 0 until count) {
      val sample = samples[index].toInt()
      bytes[index * 2] = (sample and 0xff).toByte()
      bytes[index * 2 + 1] = ((sample shr 8) and 0xff).toByte()
    }
    return bytes
  }

  /**
   * Scales samples to [-1, 1), removes the mean so a DC offset does not raise the level, then
   * measures RMS in dBFS, e.g. an RMS of 0.1 gives -20 dB.
   */
  private fun analyze(samples: ShortArray, count: Int): PitchAnalysis {
    if (count <= 0) {
      return PitchAnalysis(0.0, -120.0, 0.0)
    }

    val values = FloatArray(count)
    var sum = 0.0
    for (index in 0 until count) {
      val value = samples[index].toFloat() / 32768.0f
      values[index] = value
      sum += value
    }
    val mean = sum / count

    var sumSquares = 0.0
    for (index in 0 until count) {
      val centered = values[index] - mean
      values[index] = centered.toFloat()
      sumSquares += centered * centered
    }

    val rms = sqrt(sumSquares / count)
    val meterDb = if (rms > 0.0) 20.0 * log10(rms) else -120.0
    // Below -80 dB the buffer is treated as silence and no pitch is estimated.
    if (meterDb < -80.0) {
      return PitchAnalysis(0.0, meterDb, 0.0)
    }

    // Lags 50 to 630 cover about 70 to 882 Hz at 44100 Hz; a 2048-sample buffer always allows the
    // full range.
    val minLag = max(1, RECORDING_SAMPLE_RATE / 880)
    val maxLag = min(count - 1, RECORDING_SAMPLE_RATE / 70)
    if (maxLag <= minLag) {
      return PitchAnalysis(0.0, meterDb, 0.0)
    }

    val best = bestCorrelationLag(values, minLag, maxLag)
    if (best.lag <= 0) {
      return PitchAnalysis(0.0, meterDb, 0.0)
    }

    // The period in samples gives the frequency, e.g. lag 100 gives 441 Hz; confidence is the
    // correlation clamped to 0..1.
    return PitchAnalysis(
      pitchHz = RECORDING_SAMPLE_RATE.toDouble() / best.lag.toDouble(),
      meterDb = meterDb,
      pitchConfidence = min(max(best.correlation, 0.0), 1.0)
    )
  }

  /**
   * Compares the signal with itself shifted by each lag over the overlapping part, normalized by
   * both parts' energy, and keeps the highest correlation; with no positive correlation it returns
   * lag 0.
   */
  private fun bestCorrelationLag(samples: FloatArray, minLag: Int, maxLag: Int): CorrelationLag {
    val safeMaxLag = min(maxLag, samples.size - 1)
    if (samples.isEmpty() || safeMaxLag < minLag || minLag <= 0) {
      return CorrelationLag(0, 0.0)
    }

    var bestLag = 0
    var bestCorrelation = 0.0

    for (lag in minLag..safeMaxLag) {
      val usable = samples.size - lag
      var dot = 0.0
      var leftEnergy = 0.0
      var rightEnergy = 0.0

      for (index in 0 until usable) {
        val left = samples[index].toDouble()
        val right = samples[index + lag].toDouble()
        dot += left * right
        leftEnergy += left * left
        rightEnergy += right * right
      }

      val denominator = sqrt(leftEnergy * rightEnergy)
      // An overlap with no energy cannot be normalized and is skipped.
      if (denominator <= 0.0) continue
      val correlation = dot / denominator
      if (correlation > bestCorrelation) {
        bestCorrelation = correlation
        bestLag = lag
      } else if (bestCorrelation >= FIRST_PEAK_CORRELATION) {
        // The first strong peak is the period. Its multiples correlate almost as well and would read
        // one or more octaves low.
        break
      }
    }

    return CorrelationLag(bestLag, bestCorrelation)
  }

  private data class PitchAnalysis(
    val pitchHz: Double,
    val meterDb: Double,
    val pitchConfidence: Double
  )

  private data class CorrelationLag(
    val lag: Int,
    val correlation: Double
  )

  private data class PendingStart(
    val options: ReadableMap,
    val promise: Promise
  )

  private fun runOnMain(block: () -> Unit) {
    /**
     * Callers already on the main thread run synchronously; others are queued on the main looper.
     */
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
    } else {
      mainHandler.post { block() }
    }
  }

  private companion object {
    const val RECORDING_SAMPLE_RATE = 44100
    const val RECORDING_CHANNEL_COUNT = 1
    const val RECORDING_BITS_PER_SAMPLE = 16
    const val AUDIO_RECORD_BUFFER_SIZE_BYTES = 4096
    const val WAV_HEADER_BYTES = 44
    const val PROGRESS_EMIT_INTERVAL_MS = 100L
    /**
     * Largest value a 32-bit WAV size field can hold.
     */
    const val MAX_UNSIGNED_INT = 0xffff_ffffL
    /**
     * Once the best correlation reaches this, the first drop after it ends the lag search.
     */
    const val FIRST_PEAK_CORRELATION = 0.9
    const val MICROPHONE_PERMISSION_REQUEST_CODE = 20002
    const val MICROPHONE_PERMISSION_REQUESTED_KEY = "microphonePermissionRequested"
  }
}
