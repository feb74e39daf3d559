/*
 * Plays an optional lead-in clip, repeated a set number of times, followed by a main clip, and
 * presents both to JavaScript as one timeline measured on the main clip. Every bridge call is
 * moved onto the main thread by runOnMain, so the player fields and counters shared with the
 * MediaPlayer completion listeners change on one thread. prepare must succeed first: play, stop,
 * seekTo and setRate reject through requirePlayer until it has. Each change goes out under one
 * event name with a type field (ready, progress, state, error) and a snapshot from buildSnapshot,
 * and progressRunnable repeats progress events while the state is "playing".
 */
package com.solrorel.app.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import kotlin.math.max
import kotlin.math.min

class PracticeAudioPlayerModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "PracticeAudioPlayerModule"

  /**
   * Main-looper handler that both runOnMain and the progress loop post to.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var mediaPlayer: MediaPlayer? = null
  private var leadInPlayer: MediaPlayer? = null
  private var currentRate = 1f
  /**
   * Takes "loading", "ready", "playing", "paused", "ended" or "error"; only "playing" keeps
   * progressRunnable rescheduling itself.
   */
  private var currentState = "ready"
  /**
   * "leadIn" or "main"; play uses it to pick which player to start, and buildSnapshot uses it to
   * pick how position is computed.
   */
  private var playbackPhase = "main"
  private var progressIntervalMs = 100L
  private var leadInRepeatCount = 1
  /**
   * Number of lead-in passes finished in the current run; it is compared against leadInRepeatCount
   * in handleLeadInCompleted.
   */
  private var leadInCompletedCount = 0
  private var leadInUnitDurationMs = 0
  private var mainDurationMs = 0
  /**
   * Emits one progress event, then reposts itself after progressIntervalMs only while playing, so
   * any other state ends the loop after one more emission.
   */
  private val progressRunnable = object : Runnable {
    override fun run() {
      emitProgress()
      if (currentState == "playing") {
        mainHandler.postDelayed(this, progressIntervalMs)
      }
    }
  }

  @ReactMethod
  fun prepare(options: ReadableMap, promise: Promise) {
    runOnMain {
      try {
        // Releasing first means a second prepare drops the old players and resets counters before
        // building new ones.
        releasePlayer()

        currentState = "loading"
        emitState(currentState)

        val player = MediaPlayer().also { mediaPlayer = it }
        val source = resolveSource(options)
          ?: throw IllegalStateException("Audio resource not found.")

        player.setAudioAttributes(
          AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        )
        player.setDataSource(reactApplicationContext, source)
        // On main-clip completion the clip rewinds and "ended" is emitted with position 0; state
        // then returns to "ready" and the lead-in phase is re-armed, so the next play starts with
        // the lead-in again.
        player.setOnCompletionListener {
          stopProgressUpdates()
          it.seekTo(0)
          updateKeepScreenOn(false)
          currentState = "ended"
          emitState(currentState, buildSnapshot(0.0))
          currentState = "ready"
          playbackPhase = if (leadInPlayer != null) "leadIn" else "main"
        }
        player.prepare()

        val leadInSource = resolveLeadInSource(options)
        val preparedLeadInPlayer = leadInSource?.let { source ->
          MediaPlayer().also { leadInPlayer = it }.apply {
            setAudioAttributes(
              AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            )
            setDataSource(reactApplicationContext, source)
            // Each finished lead-in pass goes to handleLeadInCompleted, which either repeats it or
            // hands off to the main player.
            setOnCompletionListener {
              handleLeadInCompleted()
            }
            prepare()
          }
        }

        // Each player is held in its field from creation, so a throw before this point releases
        // both through releasePlayer in the catch, which leaves mediaPlayer null.
        leadInCompletedCount = 0
        // Length of one lead-in pass; it is 0 when there is no lead-in.
        leadInUnitDurationMs = preparedLeadInPlayer?.duration ?: 0
        // A missing key means one pass; values are truncated and clamped, so 2.7 gives 2, 0 gives
        // 1 and 12 gives 8.
        leadInRepeatCount =
          clampLeadInRepeatCount(
            if (options.hasKey("leadInRepeatCount")) options.getDouble("leadInRepeatCount") else null
          )
        mainDurationMs = player.duration
        playbackPhase = if (preparedLeadInPlayer != null) "leadIn" else "main"
        currentRate = clampRate(if (options.hasKey("rate")) options.getDouble("rate") else null)
        progressIntervalMs =
          clampProgressInterval(
            if (options.hasKey("progressIntervalMs")) options.getDouble("progressIntervalMs") else null
          )
        currentState = "ready"

        // With a lead-in present, phase is "leadIn" and position is 0 at this point.
        val snapshot = buildSnapshot()
        emitReady(snapshot)
        emitState(currentState, snapshot)
        promise.resolve(snapshot)
      } catch (error: Exception) {
        // releasePlayer sets the state to "ready", but emitError then changes it to "error", which
        // is the state left after a failed prepare.
        releasePlayer()
        emitError("prepare_failed", error.message ?: "Audio player init failed.")
        promise.reject("prepare_failed", error)
      }
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by RN event emitter contract.
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // Required by RN event emitter contract.
  }

  @ReactMethod
  fun play(promise: Promise) {
    runOnMain {
      try {
        val player = requirePlayer()
        if (playbackPhase == "leadIn") {
          val leadIn = requireLeadInPlayer()
          // A player left at its end is rewound, so play after a finished pass restarts it rather
          // than doing nothing.
          if (leadIn.currentPosition >= leadIn.duration) {
            leadIn.seekTo(0)
          }
          leadIn.start()
          // The rate is re-applied on every start, so a setRate made while paused takes effect
          // here.
          applyPlaybackRateTo(leadIn)
        } else {
          if (player.currentPosition >= player.duration) {
            player.seekTo(0)
          }
          player.start()
          applyPlaybackRateTo(player)
        }
        updateKeepScreenOn(true)
        currentState = "playing"
        emitState(currentState)
        // startProgressUpdates removes any pending tick before posting, so repeated play calls do
        // not stack progress loops.
        startProgressUpdates()
        promise.resolve(null)
      } catch (error: Exception) {
        emitError("play_failed", error.message ?: "Playback start failed.")
        promise.reject("play_failed", error)
      }
    }
  }

  @ReactMethod
  fun pause(promise: Promise) {
    runOnMain {
      try {
        // pauseActivePlayer handles null players, so pause resolves a snapshot even without a
        // prepared player.
        pauseActivePlayer()
        stopProgressUpdates()
        updateKeepScreenOn(false)
        currentState = "paused"
        val snapshot = buildSnapshot()
        emitState(currentState, snapshot)
        promise.resolve(snapshot)
      } catch (error: Exception) {
        emitError("pause_failed", error.message ?: "Playback pause failed.")
        promise.reject("pause_failed", error)
      }
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    runOnMain {
      try {
        val player = requirePlayer()
        pauseActivePlayer()
        player.seekTo(0)
        // Stop rewinds both players and clears the pass count, so playback restarts from the first
        // lead-in pass.
        leadInPlayer?.seekTo(0)
        leadInCompletedCount = 0
        playbackPhase = if (leadInPlayer != null) "leadIn" else "main"
        stopProgressUpdates()
        updateKeepScreenOn(false)
        currentState = "ready"
        val snapshot = buildSnapshot(0.0)
        emitState(currentState, snapshot)
        promise.resolve(snapshot)
      } catch (error: Exception) {
        emitError("stop_failed", error.message ?: "Playback stop failed.")
        promise.reject("stop_failed", error)
      }
    }
  }

  @ReactMethod
  fun seekTo(seconds: Double, promise: Promise) {
    runOnMain {
      try {
        val player = requirePlayer()
        // seconds is on the main clip's timeline: with a 2 x 1500 ms lead-in and an 8 s clip,
        // seeking to 10 clamps to 8, timelineSeconds is 11, and the snapshot position becomes 11 -
        // 3 = 8.
        val totalSeconds = mainDurationMs / 1000.0
        val clampedSeconds = min(max(seconds, 0.0), totalSeconds)
        val timelineSeconds = leadInDurationSeconds() + clampedSeconds
        // Read before pausing, so a seek during playback keeps playing.
        val shouldResume = isActivePlayerPlaying()
        pauseActivePlayer()
        // A seek always skips the rest of the lead-in: the lead-in is rewound, its count is
        // cleared, and the phase switches to main.
        leadInPlayer?.seekTo(0)
        leadInCompletedCount = 0
        player.seekTo((clampedSeconds * 1000.0).toInt())
        playbackPhase = "main"

        if (shouldResume) {
          player.start()
          applyPlaybackRateTo(player)
          currentState = "playing"
          startProgressUpdates()
        }

        val snapshot = buildSnapshot(timelineSeconds)
        emitProgress(snapshot, isActivePlayerPlaying())
        // Reports "playing" if the main player resumed; otherwise the existing state, such as
        // "paused" or "ready", is kept.
        emitState(if (isActivePlayerPlaying()) "playing" else currentState, snapshot)
        promise.resolve(snapshot)
      } catch (error: Exception) {
        emitError("seek_failed", error.message ?: "Seek failed.")
        promise.reject("seek_failed", error)
      }
    }
  }

  @ReactMethod
  fun setRate(rate: Double, promise: Promise) {
    runOnMain {
      try {
        requirePlayer()
        // The new rate is applied at once only to the player that is playing; a paused player
        // picks it up on its next start.
        currentRate = clampRate(rate)
        if (isActivePlayerPlaying()) {
          activePlayer()?.let(::applyPlaybackRateTo)
        }
        val snapshot = buildSnapshot()
        emitProgress(snapshot, isActivePlayerPlaying())
        promise.resolve(snapshot)
      } catch (error: Exception) {
        emitError("rate_failed", error.message ?: "Rate change failed.")
        promise.reject("rate_failed", error)
      }
    }
  }

  @ReactMethod
  fun destroy(promise: Promise) {
    runOnMain {
      // Releases without emitting any event.
      releasePlayer()
      promise.resolve(null)
    }
  }

  /**
   * A non-blank filePath wins; otherwise assetName is looked up as a raw resource with its
   * extension stripped, so "intro.mp3" becomes "intro". getIdentifier returns 0 when no resource
   * matches, which leads to null.
   */
  private fun resolveSource(options: ReadableMap): Uri? {
    if (options.hasKey("filePath")) {
      val filePath = options.getString("filePath")
      if (!filePath.isNullOrBlank()) {
        return Uri.fromFile(File(filePath))
      }
    }

    if (options.hasKey("assetName")) {
      val assetName = options.getString("assetName") ?: return null
      val resourceName = assetName.substringBeforeLast('.')
      val resourceId = reactApplicationContext.resources.getIdentifier(
        resourceName,
        "raw",
        reactApplicationContext.packageName
      )
      if (resourceId != 0) {
        return Uri.parse("android.resource://${reactApplicationContext.packageName}/$resourceId")
      }
    }

    return null
  }

  /**
   * Uses the same rules as resolveSource with the leadIn keys; null means the prepared session has
   * no lead-in.
   */
  private fun resolveLeadInSource(options: ReadableMap): Uri? {
    if (options.hasKey("leadInFilePath")) {
      val filePath = options.getString("leadInFilePath")
      if (!filePath.isNullOrBlank()) {
        return Uri.fromFile(File(filePath))
      }
    }

    if (options.hasKey("leadInAssetName")) {
      val assetName = options.getString("leadInAssetName") ?: return null
      val resourceName = assetName.substringBeforeLast('.')
      val resourceId = reactApplicationContext.resources.getIdentifier(
        resourceName,
        "raw",
        reactApplicationContext.packageName
      )
      if (resourceId != 0) {
        return Uri.parse("android.resource://${reactApplicationContext.packageName}/$resourceId")
      }
    }

    return null
  }

  private fun requirePlayer(): MediaPlayer {
    return mediaPlayer ?: throw IllegalStateException("Audio player is not prepared.")
  }

  private fun requireLeadInPlayer(): MediaPlayer {
    return leadInPlayer ?: throw IllegalStateException("Lead-in audio player is not prepared.")
  }

  /**
   * Speed comes from currentRate, and pitch is held at 1 so speed changes leave pitch unchanged.
   */
  private fun applyPlaybackRateTo(player: MediaPlayer) {
    player.playbackParams = PlaybackParams()
      .setSpeed(currentRate)
      .setPitch(1f)
  }

  /**
   * An absolute position on the combined timeline (given, or derived from the phase) has the full
   * lead-in subtracted and is clamped to the main clip. For example, with 1500 ms x 2 of lead-in,
   * one pass done and 500 ms into the next, the absolute position is 2.0 and position is max(0, 2
   * - 3) = 0; main at 4000 ms gives 3 + 4 = 7 and position 4.
   */
  private fun buildSnapshot(position: Double? = null): WritableMap {
    val snapshot = Arguments.createMap()
    val player = mediaPlayer
    val currentLeadInPosition = leadInPositionSeconds()
    val snapshotAbsolutePosition = position
      ?: if (playbackPhase == "leadIn") currentLeadInPosition else leadInDurationSeconds() + ((player?.currentPosition ?: 0) / 1000.0)
    snapshot.putDouble(
      "position",
      min(mainDurationMs / 1000.0, max(0.0, snapshotAbsolutePosition - leadInDurationSeconds()))
    )
    snapshot.putDouble("duration", mainDurationMs / 1000.0)
    snapshot.putDouble("rate", currentRate.toDouble())
    snapshot.putString("phase", if (playbackPhase == "leadIn") "leadIn" else "main")
    snapshot.putDouble("leadInDuration", leadInDurationSeconds())
    snapshot.putDouble("leadInPosition", currentLeadInPosition)
    return snapshot
  }

  private fun emitReady(snapshot: WritableMap) {
    val event = Arguments.createMap()
    event.merge(snapshot)
    event.putString("type", "ready")
    emit(event)
  }

  /**
   * The defaults build a fresh snapshot and derive isPlaying from currentState; seekTo and setRate
   * pass the real player status instead.
   */
  private fun emitProgress(snapshot: WritableMap = buildSnapshot(), isPlaying: Boolean = currentState == "playing") {
    val event = Arguments.createMap()
    event.merge(snapshot)
    event.putString("type", "progress")
    event.putBoolean("isPlaying", isPlaying)
    emit(event)
  }

  private fun emitState(state: String, snapshot: WritableMap = buildSnapshot()) {
    val event = Arguments.createMap()
    event.merge(snapshot)
    event.putString("type", "state")
    event.putString("state", state)
    emit(event)
  }

  /**
   * Setting "error" also ends the progress loop on its next tick, because progressRunnable only
   * reposts while playing.
   */
  private fun emitError(code: String, message: String) {
    currentState = "error"
    updateKeepScreenOn(false)
    val snapshot = buildSnapshot()
    snapshot.putString("type", "error")
    snapshot.putString("code", code)
    snapshot.putString("message", message)
    emit(snapshot)
  }

  /**
   * All events share one name, and JavaScript tells them apart by the type field.
   */
  private fun emit(snapshot: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("PracticeAudioPlayerEvent", snapshot)
  }

  /**
   * Resets the player fields and counters, but currentRate and progressIntervalMs are kept until
   * the next prepare overwrites them.
   */
  private fun releasePlayer() {
    stopProgressUpdates()
    updateKeepScreenOn(false)
    mediaPlayer?.release()
    leadInPlayer?.release()
    mediaPlayer = null
    leadInPlayer = null
    currentState = "ready"
    playbackPhase = "main"
    leadInRepeatCount = 1
    leadInCompletedCount = 0
    leadInUnitDurationMs = 0
    mainDurationMs = 0
  }

  /**
   * With a repeat count of 3, the first two completions rewind and restart the lead-in; the third
   * rewinds it, clears the count, switches to main and starts the main clip from 0. The method
   * returns early if the lead-in was already released.
   */
  private fun handleLeadInCompleted() {
    val player = leadInPlayer ?: return
    leadInCompletedCount += 1
    if (leadInCompletedCount < leadInRepeatCount) {
      player.seekTo(0)
      player.start()
      applyPlaybackRateTo(player)
      return
    }

    player.seekTo(0)
    leadInCompletedCount = 0
    playbackPhase = "main"
    mediaPlayer?.seekTo(0)
    mediaPlayer?.start()
    mediaPlayer?.let(::applyPlaybackRateTo)
  }

  private fun pauseActivePlayer() {
    mediaPlayer?.let {
      if (it.isPlaying) it.pause()
    }
    leadInPlayer?.let {
      if (it.isPlaying) it.pause()
    }
  }

  private fun isActivePlayerPlaying(): Boolean {
    return mediaPlayer?.isPlaying == true || leadInPlayer?.isPlaying == true
  }

  private fun activePlayer(): MediaPlayer? {
    // The lead-in is checked first, so setRate targets it during the lead-in phase.
    if (leadInPlayer?.isPlaying == true) return leadInPlayer
    if (mediaPlayer?.isPlaying == true) return mediaPlayer
    return null
  }

  private fun leadInDurationSeconds(): Double {
    if (leadInPlayer == null) return 0.0
    // Covers all repeats: 1500 ms x 2 gives 3.0 s, and it is 0 without a lead-in player.
    return (leadInUnitDurationMs * leadInRepeatCount) / 1000.0
  }

  private fun leadInPositionSeconds(): Double {
    val player = leadInPlayer ?: return 0.0
    // Finished passes plus the position in the current pass, so it grows across repeats.
    return ((leadInCompletedCount * leadInUnitDurationMs) + player.currentPosition) / 1000.0
  }

  private fun totalTimelineDurationSeconds(): Double {
    return leadInDurationSeconds() + (mainDurationMs / 1000.0)
  }

  private fun updateKeepScreenOn(keepScreenOn: Boolean) {
    // With no current activity the flag change is skipped.
    val activity = reactApplicationContext.currentActivity ?: return
    if (keepScreenOn) {
      activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  private fun startProgressUpdates() {
    stopProgressUpdates()
    mainHandler.post(progressRunnable)
  }

  private fun stopProgressUpdates() {
    mainHandler.removeCallbacks(progressRunnable)
  }

  /**
   * Runs inline on the main thread and otherwise posts the block, so from bridge threads the
   * promise settles later on the main thread.
   */
  private fun runOnMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block()
      return
    }
    mainHandler.post { block() }
  }

  private fun clampRate(rate: Double?): Float {
    // A missing rate gives 1x, and values are clamped to 0.5–8x.
    return min(max((rate ?: 1.0).toFloat(), 0.5f), 8.0f)
  }

  private fun clampProgressInterval(intervalMs: Double?): Long {
    // Truncated then clamped to 50–1000 ms, so 75.9 gives 75 and 20 gives 50; a missing value
    // defaults to 100.
    return min(max((intervalMs ?: 100.0).toLong(), 50L), 1000L)
  }

  private fun clampLeadInRepeatCount(repeatCount: Double?): Int {
    return min(max((repeatCount ?: 1.0).toInt(), 1), 8)
  }
}
