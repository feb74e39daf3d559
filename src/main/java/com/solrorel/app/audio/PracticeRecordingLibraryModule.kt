/*
 * Keeps a per-owner library of practice recordings for the React Native side. Recording metadata
 * is stored as one JSON array string in SharedPreferences, and optional analysis data is stored as
 * separate JSON files under the app's files directory. Every bridge method reads through
 * persistedRecordings, which parses and sorts the list. When asked, it also prunes entries whose
 * media file is gone and corrects drifted durations, writing back only when something changed.
 * Mutating methods then rewrite the whole list through persist. Promises resolve with maps built
 * by recordingPayload or reject with a method-specific code, and the conversion helpers translate
 * analysis data between bridge maps and org.json.
 */
package com.solrorel.app.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.time.Instant
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * No list is cached in memory; each call re-reads preferences, so the stored JSON string is the
 * only state the methods share.
 */
class PracticeRecordingLibraryModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * The returned string is the name under which the module is registered with the React Native
   * bridge.
   */
  override fun getName(): String = "PracticeRecordingLibrary"

  @ReactMethod
  fun listRecordings(ownerKey: String, promise: Promise) {
    try {
      val array = Arguments.createArray()
      // Pruning runs over every owner's entries before the owner filter, so listing one owner can
      // delete stale analysis files of other owners and rewrite storage.
      persistedRecordings(removingMissingFiles = true)
        .filter { it.ownerKey == ownerKey }
        .forEach { array.pushMap(recordingPayload(it)) }
      promise.resolve(array)
    } catch (error: Exception) {
      promise.reject("list_recordings_failed", error)
    }
  }

  @ReactMethod
  fun saveRecording(options: ReadableMap, promise: Promise) {
    try {
      val title = options.getString("title").orEmpty()
      // A blank title fails require, whose IllegalArgumentException reaches the catch and rejects
      // with save_recording_failed; the other required fields work the same way.
      require(title.isNotBlank()) { "Recording title is required." }

      val filePath = options.getString("filePath").orEmpty()
      require(filePath.isNotBlank()) { "Recording file path is required." }
      // The source file is not copied or moved; only its absolute path is stored, so the entry
      // lives as long as that file does.
      val sourceFile = File(filePath)
      require(sourceFile.exists()) { "Recording file does not exist." }
      val ownerKey = options.getString("ownerKey").orEmpty()
      require(ownerKey.isNotBlank()) { "Recording owner is required." }

      // The id is the file's base name, e.g. ".../take-3.m4a" gives "take-3", so saving another
      // file with the same base name replaces the earlier entry and overwrites its analysis file.
      val recording = StoredPracticeRecording(
        id = sourceFile.nameWithoutExtension,
        title = title,
        mediaType = if (options.hasKey("mediaType")) options.getString("mediaType") ?: "audio" else "audio",
        filePath = sourceFile.absolutePath,
        createdAt = Instant.now().toString(),
        duration = resolvedDurationSeconds(
          sourceFile = sourceFile,
          fallback = if (options.hasKey("duration")) options.getDouble("duration") else 0.0,
        ),
        ownerKey = ownerKey,
        clientRecordId = if (options.hasKey("clientRecordId")) options.getString("clientRecordId") else null,
        analysisPath = if (options.hasKey("analysis") && !options.isNull("analysis")) {
          // The analysis file is written before the list is persisted, so a stored analysisPath
          // refers to a file that was already written.
          persistAnalysis(
            analysis = options.getMap("analysis"),
            recordingId = sourceFile.nameWithoutExtension,
          )
        } else null,
      )

      val recordings = persistedRecordings(removingMissingFiles = true).toMutableList()
      recordings.removeAll { it.id == recording.id }
      // Inserting at index 0 keeps newest first, matching the order persistedRecordings produces.
      recordings.add(0, recording)
      persist(recordings)
      promise.resolve(recordingPayload(recording))
    } catch (error: Exception) {
      promise.reject("save_recording_failed", error)
    }
  }

  @ReactMethod
  fun loadRecordingAnalysis(id: String, ownerKey: String, promise: Promise) {
    try {
      // Both id and owner must match, so another owner's id yields no analysis.
      val analysisPath = persistedRecordings(removingMissingFiles = true)
        .firstOrNull { it.id == id && it.ownerKey == ownerKey }
        ?.analysisPath
      // Resolves null both when there is no record or path and when the analysis file has vanished
      // from disk.
      if (analysisPath == null || !File(analysisPath).exists()) {
        promise.resolve(null)
        return
      }
      // Malformed file contents make JSONObject throw, which rejects with
      // load_recording_analysis_failed.
      promise.resolve(jsonObjectToWritableMap(JSONObject(File(analysisPath).readText())))
    } catch (error: Exception) {
      promise.reject("load_recording_analysis_failed", error)
    }
  }

  @ReactMethod
  fun deleteRecording(id: String, ownerKey: String, promise: Promise) {
    try {
      // Pruning is skipped here so an entry whose media file is already gone can still be found
      // and have its analysis file removed.
      val recordings = persistedRecordings(removingMissingFiles = false).toMutableList()
      val target = recordings.firstOrNull { it.id == id && it.ownerKey == ownerKey }
      target?.let {
        // The results of delete are not checked, so the entry is dropped from the list whether or
        // not its files were removed.
        File(it.filePath).delete()
        it.analysisPath?.let { analysisPath -> File(analysisPath).delete() }
      }
      recordings.removeAll { it.id == id && it.ownerKey == ownerKey }
      persist(recordings)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("delete_recording_failed", error)
    }
  }

  @ReactMethod
  fun deleteRecordings(ownerKey: String, promise: Promise) {
    try {
      val recordings = persistedRecordings(removingMissingFiles = false)
      // Only paths that exist yet could not be deleted count as failures; already missing files
      // are ignored.
      val deletionFailures = recordings
        .filter { it.ownerKey == ownerKey }
        .flatMap { recording ->
          listOfNotNull(recording.filePath, recording.analysisPath)
            .filter { path -> File(path).let { file -> file.exists() && !file.delete() } }
        }
      // The list is rewritten before the throw, so the owner's entries are removed even when the
      // promise then rejects.
      persist(recordings.filter { it.ownerKey != ownerKey })
      if (deletionFailures.isNotEmpty()) {
        throw IllegalStateException("Could not delete all account recording files.")
      }
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("delete_recordings_failed", error)
    }
  }

  private fun persistedRecordings(removingMissingFiles: Boolean): List<StoredPracticeRecording> {
    // A missing key gives null, turned into an empty string, so a fresh install returns an empty
    // list without parsing.
    val raw = preferences().getString(STORAGE_KEY, null).orEmpty()
    if (raw.isBlank()) return emptyList()
    val array = JSONArray(raw)
    // fromJson throws on a missing required field, so one damaged entry makes every reading method
    // reject.
    val parsed = (0 until array.length()).map { index ->
      StoredPracticeRecording.fromJson(array.getJSONObject(index))
    }.sortedByDescending { it.createdAt }
    if (!removingMissingFiles) return parsed

    // Drop entries whose audio file is gone and refresh durations that drifted from the file metadata.
    val staleRecordings = parsed.filterNot { File(it.filePath).exists() }
    // Analysis files of dropped entries are deleted here because nothing else will reference them
    // after the write-back.
    staleRecordings.forEach { recording ->
      recording.analysisPath?.let { path -> File(path).delete() }
    }
    val validRecordings = parsed.filter { File(it.filePath).exists() }
      .map { recording ->
        val durationSeconds = resolvedDurationSeconds(
          sourceFile = File(recording.filePath),
          fallback = recording.duration,
        )
        // A tolerance of 0.25 s means a stored 12.0 with metadata 12.2 stays as is, while metadata
        // 12.5 replaces it; every surviving file is opened with a retriever on each such read.
        if (abs(durationSeconds - recording.duration) > 0.25) {
          recording.copy(duration = durationSeconds)
        } else {
          recording
        }
      }
    // The size check short-circuits first, so zip only compares lists of equal length position by
    // position, using data class equality.
    val hasChanged = validRecordings.size != parsed.size ||
      validRecordings.zip(parsed).any { (updated, original) -> updated != original }
    // Writing back only on change keeps plain reads from rewriting preferences.
    if (hasChanged) persist(validRecordings)
    return validRecordings
  }

  /**
   * The list is stored in the order given; apply updates the in-memory preferences at once and
   * writes to disk in the background.
   */
  private fun persist(recordings: List<StoredPracticeRecording>) {
    val array = JSONArray()
    recordings.forEach { array.put(it.toJson()) }
    preferences().edit().putString(STORAGE_KEY, array.toString()).apply()
  }

  private fun persistAnalysis(analysis: ReadableMap?, recordingId: String): String? {
    // getMap may return null, which yields no analysis path rather than an empty file.
    if (analysis == null) return null
    val directory = File(reactContext.filesDir, "PracticeRecordingAnalysis")
    if (!directory.exists()) {
      // If mkdirs fails, check throws IllegalStateException, which aborts the save.
      check(directory.mkdirs()) { "Could not create analysis directory." }
    }
    // The file name comes from the recording id, so re-saving the same id overwrites the previous
    // analysis.
    val file = File(directory, "$recordingId.analysis.json")
    file.writeText(readableMapToJsonObject(analysis).toString())
    return file.absolutePath
  }

  private fun recordingPayload(recording: StoredPracticeRecording): WritableMap {
    return Arguments.createMap().apply {
      putString("id", recording.id)
      putString("title", recording.title)
      putString("mediaType", recording.mediaType)
      putString("filePath", recording.filePath)
      putString("createdAt", recording.createdAt)
      putDouble("duration", recording.duration)
      // Null fields are sent as explicit nulls so every key is present on the JS side.
      if (recording.ownerKey == null) putNull("ownerKey") else putString("ownerKey", recording.ownerKey)
      if (recording.clientRecordId == null) putNull("clientRecordId") else putString("clientRecordId", recording.clientRecordId)
      if (recording.analysisPath == null) putNull("analysisPath") else putString("analysisPath", recording.analysisPath)
      // hasAnalysis reflects only whether a path is stored, not whether the file still exists.
      putBoolean("hasAnalysis", recording.analysisPath != null)
    }
  }

  private fun resolvedDurationSeconds(sourceFile: File, fallback: Double): Double {
    // The retriever is released in finally on every path, including when setDataSource throws.
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(sourceFile.absolutePath)
      val milliseconds = retriever
        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        ?.toDoubleOrNull()
      when {
        // The metadata is in milliseconds, e.g. "4500" becomes 4.5 seconds.
        milliseconds != null && milliseconds > 0 -> milliseconds / 1_000
        else -> fallback.coerceAtLeast(0.0)
      }
    } catch (_: Exception) {
      // Unreadable files fall back to the given value clamped at zero, e.g. -3.0 becomes 0.0.
      fallback.coerceAtLeast(0.0)
    } finally {
      retriever.release()
    }
  }

  /**
   * Values are copied by their bridge type, recursing into nested maps and arrays; all numbers are
   * read as doubles.
   */
  private fun readableMapToJsonObject(map: ReadableMap): JSONObject {
    return JSONObject().apply {
      val iterator = map.keySetIterator()
      while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        when (map.getType(key)) {
          ReadableType.Null -> put(key, JSONObject.NULL)
          ReadableType.Boolean -> put(key, map.getBoolean(key))
          ReadableType.Number -> put(key, map.getDouble(key))
          ReadableType.String -> put(key, map.getString(key))
          // The non-null assertion relies on getType having reported Map for this key.
          ReadableType.Map -> put(key, readableMapToJsonObject(map.getMap(key)!!))
          ReadableType.Array -> put(key, readableArrayToJsonArray(map.getArray(key)!!))
        }
      }
    }
  }

  /**
   * Mirrors readableMapToJsonObject element by element, keeping array order.
   */
  private fun readableArrayToJsonArray(array: ReadableArray): JSONArray {
    val result = JSONArray()
    for (index in 0 until array.size()) {
      when (array.getType(index)) {
        ReadableType.Null -> result.put(JSONObject.NULL)
        ReadableType.Boolean -> result.put(array.getBoolean(index))
        ReadableType.Number -> result.put(array.getDouble(index))
        ReadableType.String -> result.put(array.getString(index))
        ReadableType.Map -> result.put(readableMapToJsonObject(array.getMap(index)!!))
        ReadableType.Array -> result.put(readableArrayToJsonArray(array.getArray(index)!!))
      }
    }
    return result
  }

  /**
   * Long and Float values are widened to double; values of any type not matched below are left out
   * of the result.
   */
  private fun jsonObjectToWritableMap(json: JSONObject): WritableMap {
    val result = Arguments.createMap()
    val keys = json.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      when (val value = json.get(key)) {
        JSONObject.NULL -> result.putNull(key)
        is Boolean -> result.putBoolean(key, value)
        is Int -> result.putInt(key, value)
        is Long -> result.putDouble(key, value.toDouble())
        is Float -> result.putDouble(key, value.toDouble())
        is Double -> result.putDouble(key, value)
        is String -> result.putString(key, value)
        is JSONObject -> result.putMap(key, jsonObjectToWritableMap(value))
        is JSONArray -> result.putArray(key, jsonArrayToWritableArray(value))
      }
    }
    return result
  }

  /**
   * The array counterpart of jsonObjectToWritableMap, with the same widening and skipping of
   * unmatched types.
   */
  private fun jsonArrayToWritableArray(json: JSONArray): WritableArray {
    val result = Arguments.createArray()
    for (index in 0 until json.length()) {
      when (val value = json.get(index)) {
        JSONObject.NULL -> result.pushNull()
        is Boolean -> result.pushBoolean(value)
        is Int -> result.pushInt(value)
        is Long -> result.pushDouble(value.toDouble())
        is Float -> result.pushDouble(value.toDouble())
        is Double -> result.pushDouble(value)
        is String -> result.pushString(value)
        is JSONObject -> result.pushMap(jsonObjectToWritableMap(value))
        is JSONArray -> result.pushArray(jsonArrayToWritableArray(value))
      }
    }
    return result
  }

  private fun preferences(): SharedPreferences {
    // MODE_PRIVATE limits the preferences file to this app, and every call returns the store named
    // "practice_recording_library".
    return reactContext.getSharedPreferences("practice_recording_library", Context.MODE_PRIVATE)
  }

  /**
   * Data class equality is what persistedRecordings uses to detect changed entries.
   */
  private data class StoredPracticeRecording(
    val id: String,
    val title: String,
    val mediaType: String,
    val filePath: String,
    val createdAt: String,
    val duration: Double,
    val ownerKey: String?,
    val clientRecordId: String?,
    val analysisPath: String?,
  ) {
    /**
     * Null fields are written as JSONObject.NULL so fromJson's isNull checks map them back to
     * null.
     */
    fun toJson(): JSONObject {
      return JSONObject()
        .put("id", id)
        .put("title", title)
        .put("mediaType", mediaType)
        .put("filePath", filePath)
        .put("createdAt", createdAt)
        .put("duration", duration)
        .put("ownerKey", ownerKey ?: JSONObject.NULL)
        .put("clientRecordId", clientRecordId ?: JSONObject.NULL)
        .put("analysisPath", analysisPath ?: JSONObject.NULL)
    }

    companion object {
      /**
       * Required fields throw JSONException when absent. mediaType and duration get defaults, and
       * blank or missing values for the three nullable fields become null.
       */
      fun fromJson(json: JSONObject): StoredPracticeRecording {
        return StoredPracticeRecording(
          id = json.getString("id"),
          title = json.getString("title"),
          mediaType = json.optString("mediaType", "audio"),
          filePath = json.getString("filePath"),
          createdAt = json.getString("createdAt"),
          duration = json.optDouble("duration", 0.0),
          ownerKey = if (json.isNull("ownerKey")) null else json.optString("ownerKey").takeIf { it.isNotBlank() },
          clientRecordId = if (json.isNull("clientRecordId")) null else json.optString("clientRecordId").takeIf { it.isNotBlank() },
          analysisPath = if (json.isNull("analysisPath")) null else json.optString("analysisPath").takeIf { it.isNotBlank() },
        )
      }
    }
  }

  private companion object {
    /**
     * Changing this key leaves previously stored lists unread.
     */
    const val STORAGE_KEY = "practiceRecordings.v1"
  }
}
