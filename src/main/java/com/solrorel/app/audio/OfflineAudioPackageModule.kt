/*
 * Downloads an audio package as a tar or uncompressed ZIP archive, keeps only the requested audio
 * files, and installs them under the app's files directory with a JSON manifest; it also caches
 * MusicXML scores per lesson under the cache directory. Every bridge method starts a new thread
 * and settles its promise there, so thrown exceptions become rejections with a fixed code.
 * Installs and score writes first fill a dot-prefixed staging directory beside the destination,
 * then delete the destination and rename staging into place. Summaries and counts skip
 * dot-prefixed names, so staging directories in progress are never counted.
 */
package com.solrorel.app.audio

import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Keeps no mutable fields; all state lives on disk under the two base directories, so concurrent
 * calls share only those files.
 */
class OfflineAudioPackageModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "OfflineAudioPackageModule"

  @ReactMethod
  fun installPackage(
    options: ReadableMap,
    promise: Promise,
  ) {
    // Download and extraction block, so they run on a fresh thread; parse errors from require and
    // IllegalArgumentException reach the same rejection as download or disk failures.
    Thread {
      try {
        val request = parseRequest(options)
        promise.resolve(install(request))
      } catch (error: Exception) {
        promise.reject("offline_audio_install_failed", error)
      }
    }.start()
  }

  @ReactMethod
  fun getInstalledPackage(
    audioId: String,
    promise: Promise,
  ) {
    Thread {
      try {
        promise.resolve(readInstalledPackage(audioId))
      } catch (error: Exception) {
        promise.reject("offline_audio_read_failed", error)
      }
    }.start()
  }

  @ReactMethod
  fun getCacheSummary(promise: Promise) {
    Thread {
      try {
        promise.resolve(readCacheSummary())
      } catch (error: Exception) {
        promise.reject("offline_audio_cache_read_failed", error)
      }
    }.start()
  }

  @ReactMethod
  fun clearInstalledPackages(promise: Promise) {
    Thread {
      try {
        // The summary is taken before deletion, so the resolved counts describe what was removed
        // rather than the empty directory left afterwards.
        val summary = readCacheSummary()
        val baseDirectory = offlineBaseDirectory(create = false)
        if (baseDirectory.exists()) {
          baseDirectory.deleteRecursively()
        }
        // The base directory is recreated straight away so later installs and reads find it in
        // place.
        offlineBaseDirectory(create = true)

        promise.resolve(Arguments.createMap().apply {
          putDouble("bytesCleared", summary.getDouble("bytes"))
          putDouble("packageCountCleared", summary.getDouble("packageCount"))
        })
      } catch (error: Exception) {
        promise.reject("offline_audio_cache_clear_failed", error)
      }
    }.start()
  }

  @ReactMethod
  fun getCachedScore(
    lessonCode: String,
    scoreRevision: String,
    promise: Promise,
  ) {
    Thread {
      try {
        promise.resolve(readCachedScore(lessonCode, scoreRevision))
      } catch (error: Exception) {
        promise.reject("practice_score_cache_read_failed", error)
      }
    }.start()
  }

  @ReactMethod
  fun cacheScore(
    options: ReadableMap,
    promise: Promise,
  ) {
    Thread {
      try {
        promise.resolve(writeCachedScore(options))
      } catch (error: Exception) {
        promise.reject("practice_score_cache_write_failed", error)
      }
    }.start()
  }

  @ReactMethod
  fun getScoreCacheSummary(promise: Promise) {
    Thread {
      try {
        promise.resolve(readScoreCacheSummary())
      } catch (error: Exception) {
        promise.reject("practice_score_cache_summary_failed", error)
      }
    }.start()
  }

  @ReactMethod
  fun clearCachedScores(promise: Promise) {
    Thread {
      try {
        // As with audio, the counts are read first, then the whole score tree is removed and its
        // empty base recreated.
        val summary = readScoreCacheSummary()
        val baseDirectory = scoreBaseDirectory(create = false)
        if (baseDirectory.exists()) {
          baseDirectory.deleteRecursively()
        }
        scoreBaseDirectory(create = true)

        promise.resolve(Arguments.createMap().apply {
          putDouble("bytesCleared", summary.getDouble("bytes"))
          putDouble("scoreCountCleared", summary.getDouble("scoreCount"))
        })
      } catch (error: Exception) {
        promise.reject("practice_score_cache_clear_failed", error)
      }
    }.start()
  }

  private fun parseRequest(options: ReadableMap): OfflineAudioPackageRequest {
    // Each required string must be present and, by the require below, non-blank; the first missing
    // field stops parsing with its own message.
    val audioId = options.getString("audioId") ?: throw IllegalArgumentException("audioId is required.")
    val lessonCode = options.getString("lessonCode") ?: throw IllegalArgumentException("lessonCode is required.")
    val audioRevision = options.getString("audioRevision") ?: throw IllegalArgumentException("audioRevision is required.")
    val packageUrl = options.getString("packageUrl") ?: throw IllegalArgumentException("packageUrl is required.")
    val expectedFiles = options.getArray("expectedFiles") ?: throw IllegalArgumentException("expectedFiles is required.")

    val expectedList = mutableListOf<String>()
    for (index in 0 until expectedFiles.size()) {
      // Null entries are dropped instead of failing, so an array of only nulls leaves the list
      // empty and fails the check below.
      expectedFiles.getString(index)?.let(expectedList::add)
    }

    require(audioId.isNotBlank() && lessonCode.isNotBlank() && audioRevision.isNotBlank() && packageUrl.isNotBlank() && expectedList.isNotEmpty()) {
      "Invalid offline audio package request."
    }

    return OfflineAudioPackageRequest(
      audioId = audioId,
      lessonCode = lessonCode,
      audioRevision = audioRevision,
      packageUrl = packageUrl,
      expectedFiles = expectedList,
    )
  }

  /**
   * Control runs download, extract by format, write to staging, swap into place, then manifest;
   * the promise resolves with the same map that was saved as the manifest.
   */
  private fun install(request: OfflineAudioPackageRequest): WritableMap {
    val archiveBytes = downloadPackage(request.packageUrl)
    val extracted = if (request.packageUrl.substringBefore('?').lowercase().endsWith(".zip")) {
      extractStoredZip(archiveBytes, request.expectedFiles)
    } else {
      extractTar(archiveBytes, request.expectedFiles)
    }
    val destination = packageDirectory(request.audioId)
    // The staging name starts with a dot and carries nanoTime, so it is hidden from the summaries
    // and two installs of the same id do not share a staging directory.
    val staging = File(destination.parentFile, ".${destination.name}-staging-${System.nanoTime()}")
    if (!staging.mkdirs() && !staging.isDirectory) {
      throw IllegalStateException("Could not create staging directory.")
    }

    try {
      val files = mutableMapOf<String, String>()
      var totalBytes = 0
      // Each expected name must resolve to one extracted entry, or the whole install fails and
      // staging is removed; the first missing name is reported.
      request.expectedFiles.forEach { fileName ->
        // The archive may carry the other audio format under the same base name.
        val otherExtension = when {
          fileName.endsWith(".mp3", true) -> fileName.substringBeforeLast(".") + "." + if (fileName.substringAfterLast(".").none(Character::isLowerCase)) "M4A" else "m4a"
          fileName.endsWith(".m4a", true) -> fileName.substringBeforeLast(".") + "." + if (fileName.substringAfterLast(".").none(Character::isLowerCase)) "MP3" else "mp3"
          else -> null
        }
        // Lookup tries the exact name, then the other format with matching case, then any entry
        // that findMatchedExpectedName maps back; for expected "tone.mp3" the first two miss
        // "tone.M4A", but the third matches it.
        val matchedKey = when {
          extracted.containsKey(fileName) -> fileName
          otherExtension != null && extracted.containsKey(otherExtension) -> otherExtension
          // As extraction does, the other format's extension may differ in case: "tone.M4A" for "tone.mp3".
          else -> extracted.keys.firstOrNull { findMatchedExpectedName(setOf(fileName), it) == fileName }
        } ?: throw IllegalStateException("Offline audio package is missing $fileName.")
        // Extracted keys are already single path components, so each file lands directly in
        // staging under the name it had in the archive.
        val target = File(staging, matchedKey)
        target.parentFile?.mkdirs()
        val content = extracted.getValue(matchedKey)
        target.writeBytes(content)
        // The result is keyed by the requested name even when a different-format file was
        // installed for it, and totalBytes sums the written content sizes.
        files[fileName] = target.absolutePath
        totalBytes += content.size
      }

      // The old package is removed first so the rename has a free target; the manifest goes with
      // it and is rewritten below.
      if (destination.exists()) {
        destination.deleteRecursively()
      }
      if (!staging.renameTo(destination)) {
        throw IllegalStateException("Could not move audio package into place.")
      }

      // Paths are rebuilt under the final directory, since the ones gathered above point into
      // staging, which no longer exists after the rename.
      val installedFiles = files.mapValues { (_, internalPath) ->
        File(destination, File(internalPath).name).absolutePath
      }
      val result = buildResult(
        request.audioId,
        request.lessonCode,
        request.audioRevision,
        destination.absolutePath,
        installedFiles,
        totalBytes,
        System.currentTimeMillis(),
      )
      // The manifest goes into the installed directory after the rename, so readInstalledPackage
      // sees it only once the files are in place.
      writeMetadata(request.audioId, result)
      return result
    } catch (error: Exception) {
      // Any failure removes the staging copy and rethrows, so the caller's promise is rejected
      // with the original error.
      staging.deleteRecursively()
      throw error
    }
  }

  /**
   * The whole body is read into memory before extraction; an empty body is refused so it never
   * reaches either parser.
   */
  private fun downloadPackage(packageUrl: String): ByteArray {
    val connection = URL(packageUrl).openConnection()
    configureConnection(connection)

    try {
      if (connection is HttpURLConnection) {
        // Reading responseCode sends the request; only 2xx passes, and non-HTTP connections skip
        // the status check entirely.
        val status = connection.responseCode
        if (status !in 200..299) {
          throw IllegalStateException("Offline audio package download failed with HTTP $status.")
        }
      }

      return connection.getInputStream().use { input ->
        input.readBytes().also { bytes ->
          if (bytes.isEmpty()) {
            throw IllegalStateException("Offline audio package download is empty.")
          }
        }
      }
    } finally {
      // The finally block disconnects after both success and failure, including a bad status or an
      // empty body.
      if (connection is HttpURLConnection) {
        connection.disconnect()
      }
    }
  }

  private fun configureConnection(connection: URLConnection) {
    // The same limit applies separately to connecting and to each read, so a slow but steady
    // download is not cut off by the total time.
    connection.connectTimeout = DOWNLOAD_TIMEOUT_MS
    connection.readTimeout = DOWNLOAD_TIMEOUT_MS
    connection.useCaches = false
    if (connection is HttpURLConnection) {
      connection.instanceFollowRedirects = true
    }
  }

  /**
   * Returns which expected name an archive name satisfies: itself, or the same base with the other
   * audio format. Other extensions give null, so only exact names match for them.
   */
  private fun findMatchedExpectedName(expectedNames: Set<String>, safeName: String): String? {
    if (expectedNames.contains(safeName)) return safeName

    val base = safeName.substringBeforeLast(".")
    val archiveExtension = safeName.substringAfterLast(".").lowercase()
    val otherExtension = when (archiveExtension) {
      "mp3" -> "m4a"
      "m4a" -> "mp3"
      else -> return null
    }

    val lowercaseMatch = "$base.$otherExtension"
    // Lowercase is tried before uppercase: archive "tone.MP3" with expected "tone.m4a" matches
    // here.
    if (expectedNames.contains(lowercaseMatch)) return lowercaseMatch

    // The uppercase form is used only when the archive extension has no lowercase letters:
    // "TONE.MP3" yields "TONE.M4A".
    val uppercaseMatch = "$base.${if (safeName.substringAfterLast(".").none(Character::isLowerCase)) otherExtension.uppercase() else otherExtension}"
    if (expectedNames.contains(uppercaseMatch)) return uppercaseMatch

    return null
  }

  /**
   * Walks 512-byte tar headers in order, keeping the contents of entries whose safe name matches
   * an expected file; every other entry is skipped by its size.
   */
  private fun extractTar(archiveBytes: ByteArray, expectedFiles: List<String>): Map<String, ByteArray> {
    val expected = expectedFiles.toSet()
    val extracted = mutableMapOf<String, ByteArray>()
    var offset = 0

    // Scanning stops at an all-zero block or when fewer than 512 bytes remain, so a truncated tail
    // without an end marker is simply ignored.
    while (offset + 512 <= archiveBytes.size) {
      val header = archiveBytes.copyOfRange(offset, offset + 512)
      // An all-zero header block marks the end of the archive.
      if (header.all { it == 0.toByte() }) {
        break
      }

      // Name, prefix and size fields sit at ustar offsets 0, 345 and 124; a non-empty prefix is
      // joined in front of the name before the path is checked.
      val name = tarString(header, 0, 100)
      val prefix = tarString(header, 345, 155)
      val archiveName = if (prefix.isBlank()) name else "$prefix/$name"
      val safeName = safeArchiveFileName(archiveName)
      val size = tarOctal(header, 124, 12)
      val contentStart = offset + 512
      // Content is padded to whole blocks: a 1000-byte entry fills 1024 bytes, so the next header
      // sits 1536 bytes after this one.
      val paddedSize = ((size + 511) / 512) * 512
      val nextOffset = contentStart + paddedSize
      // Either the content or its padding running past the end marks the archive as corrupted
      // rather than reading short.
      if (contentStart + size > archiveBytes.size || nextOffset > archiveBytes.size) {
        throw IllegalStateException("Offline audio package archive is corrupted.")
      }
      if (findMatchedExpectedName(expected, safeName) != null) {
        // A later entry with the same safe name replaces an earlier one.
        extracted[safeName] = archiveBytes.copyOfRange(contentStart, contentStart + size)
      }
      offset = nextOffset
    }

    return extracted
  }

  /**
   * Reads ZIP local file headers in sequence, without the central directory; only stored entries
   * whose sizes are known in the local header are accepted.
   */
  private fun extractStoredZip(archiveBytes: ByteArray, expectedFiles: List<String>): Map<String, ByteArray> {
    val expected = expectedFiles.toSet()
    val extracted = mutableMapOf<String, ByteArray>()
    var offset = 0

    while (offset + 30 <= archiveBytes.size) {
      // Central directory or end-of-central-directory records follow the last local file entry.
      val signature = littleEndianInt(archiveBytes, offset)
      // These are the standard central directory and end-of-central-directory signatures; anything
      // else that is not a local file header stops extraction with an error.
      if (signature == 0x02014b50 || signature == 0x06054b50) {
        break
      }
      if (signature != 0x04034b50) {
        throw IllegalStateException("Offline audio package archive is corrupted.")
      }

      // Fields are read at the fixed local-header offsets: flags 6, method 8, compressed size 18,
      // name length 26, extra length 28.
      val flags = littleEndianShort(archiveBytes, offset + 6)
      val compression = littleEndianShort(archiveBytes, offset + 8)
      val compressedSize = littleEndianInt(archiveBytes, offset + 18)
      val fileNameLength = littleEndianShort(archiveBytes, offset + 26)
      val extraLength = littleEndianShort(archiveBytes, offset + 28)
      val fileNameStart = offset + 30
      val contentStart = fileNameStart + fileNameLength + extraLength
      val nextOffset = contentStart + compressedSize
      // The bounds check runs before the method check, so a truncated entry reports corruption
      // even if it is also compressed.
      if (nextOffset > archiveBytes.size) {
        throw IllegalStateException("Offline audio package archive is corrupted.")
      }
      // Bit 3 means the sizes follow the data, so the header's size cannot be trusted; method 0 is
      // stored, the only one handled since no inflater is used.
      if (flags and 0x0008 != 0 || compression != 0) {
        throw IllegalStateException("Only uncompressed ZIP packages are supported.")
      }

      val archiveName = archiveBytes.copyOfRange(fileNameStart, fileNameStart + fileNameLength).toString(Charsets.UTF_8)
      val safeName = safeArchiveFileName(archiveName)
      if (findMatchedExpectedName(expected, safeName) != null) {
        extracted[safeName] = archiveBytes.copyOfRange(contentStart, nextOffset)
      }
      offset = nextOffset
    }

    return extracted
  }

  /**
   * Masking gives an unsigned value, so bytes FF FF read as 65535, not -1, which keeps name and
   * extra lengths from going negative.
   */
  private fun littleEndianShort(bytes: ByteArray, offset: Int): Int = ByteBuffer
    .wrap(bytes, offset, 2)
    .order(ByteOrder.LITTLE_ENDIAN)
    .short
    .toInt() and 0xFFFF

  /**
   * Unlike the short reader this stays signed; signatures compare correctly because the constants
   * fit in a positive Int.
   */
  private fun littleEndianInt(bytes: ByteArray, offset: Int): Int = ByteBuffer
    .wrap(bytes, offset, 4)
    .order(ByteOrder.LITTLE_ENDIAN)
    .int

  /**
   * With create false this only builds the path, letting callers test for existence without making
   * the directory.
   */
  private fun offlineBaseDirectory(create: Boolean): File {
    val directory = File(reactApplicationContext.filesDir, "OfflinePracticeAudio")
    if (create && !directory.mkdirs() && !directory.isDirectory) {
      throw IllegalStateException("Could not create offline audio directory.")
    }
    return directory
  }

  /**
   * URL-safe Base64 without padding yields only letters, digits, '-' and '_', so any lesson code
   * becomes one path component: "L1" becomes "TDE". Callers also use it just for its blank check.
   */
  private fun scoreCacheKey(lessonCode: String): String {
    require(lessonCode.isNotBlank()) { "Invalid practice score cache key." }
    return Base64.encodeToString(
      lessonCode.toByteArray(Charsets.UTF_8),
      Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
    )
  }

  private fun scoreBaseDirectory(create: Boolean): File {
    // Scores live under cacheDir, unlike audio packages, which live under filesDir.
    val directory = File(reactApplicationContext.cacheDir, "OfflinePracticeScores")
    if (create && !directory.mkdirs() && !directory.isDirectory) {
      throw IllegalStateException("Could not create practice score cache directory.")
    }
    return directory
  }

  private fun scoreDirectory(lessonCode: String): File = File(
    scoreBaseDirectory(create = true),
    scoreCacheKey(lessonCode),
  )

  /**
   * Missing fields become empty strings, so they fail the checks below with an
   * IllegalArgumentException instead of a null error.
   */
  private fun writeCachedScore(options: ReadableMap): WritableMap {
    val lessonCode = options.getString("lessonCode") ?: ""
    val scoreRevision = options.getString("scoreRevision") ?: ""
    val musicXml = options.getString("musicXml") ?: ""
    scoreCacheKey(lessonCode)
    require(scoreRevision.isNotBlank()) { "Invalid practice score revision." }
    // The check only looks for either MusicXML root tag text; the document itself is not parsed.
    require(musicXml.isNotBlank() && (musicXml.contains("<score-partwise") || musicXml.contains("<score-timewise"))) {
      "Invalid MusicXML score."
    }

    val destination = scoreDirectory(lessonCode)
    val staging = File(destination.parentFile, ".${destination.name}-score-staging-${System.nanoTime()}")
    if (!staging.mkdirs() && !staging.isDirectory) {
      throw IllegalStateException("Could not create practice score staging directory.")
    }

    try {
      // bytesWritten counts UTF-8 bytes, so "é" adds 2 while adding only 1 to the string length.
      val musicXmlBytes = musicXml.toByteArray(Charsets.UTF_8)
      File(staging, "score.musicxml").writeBytes(musicXmlBytes)
      val cachedAt = System.currentTimeMillis()
      val metadata = JSONObject()
        .put("lessonCode", lessonCode)
        .put("scoreRevision", scoreRevision)
        .put("bytesWritten", musicXmlBytes.size)
        .put("cachedAt", cachedAt)
      File(staging, "manifest.json").writeText(metadata.toString(), Charsets.UTF_8)

      if (destination.exists()) {
        destination.deleteRecursively()
      }
      if (!staging.renameTo(destination)) {
        throw IllegalStateException("Could not install practice score cache.")
      }
      // The result is built from the in-memory metadata and string instead of reading the files
      // back.
      return cachedScoreResult(metadata, musicXml)
    } catch (error: Exception) {
      staging.deleteRecursively()
      throw error
    }
  }

  /**
   * Returns null for any miss: no files, a different lesson code or revision in the manifest, or
   * content without a score root. An unreadable manifest throws instead.
   */
  private fun readCachedScore(lessonCode: String, scoreRevision: String): WritableMap? {
    scoreCacheKey(lessonCode)
    require(scoreRevision.isNotBlank()) { "Invalid practice score revision." }
    // Resolving the directory creates the base score directory as a side effect, even on a miss.
    val directory = scoreDirectory(lessonCode)
    val metadataFile = File(directory, "manifest.json")
    val musicXmlFile = File(directory, "score.musicxml")
    if (!metadataFile.exists() || !musicXmlFile.exists()) {
      return null
    }

    val metadata = JSONObject(metadataFile.readText(Charsets.UTF_8))
    if (
      metadata.optString("lessonCode") != lessonCode ||
      metadata.optString("scoreRevision") != scoreRevision
    ) {
      return null
    }

    val musicXml = musicXmlFile.readText(Charsets.UTF_8)
    if (musicXml.isBlank() || (!musicXml.contains("<score-partwise") && !musicXml.contains("<score-timewise"))) {
      return null
    }

    return cachedScoreResult(metadata, musicXml)
  }

  /**
   * getString throws if a manifest lacks the lesson code or revision, while missing numbers
   * default to 0; longs are sent as doubles because the bridge map has no long type.
   */
  private fun cachedScoreResult(metadata: JSONObject, musicXml: String): WritableMap = Arguments.createMap().apply {
    putString("lessonCode", metadata.getString("lessonCode"))
    putString("scoreRevision", metadata.getString("scoreRevision"))
    putString("musicXml", musicXml)
    putDouble("bytesWritten", metadata.optLong("bytesWritten", 0).toDouble())
    putDouble("cachedAt", metadata.optLong("cachedAt", 0).toDouble())
  }

  private fun readScoreCacheSummary(): WritableMap {
    val baseDirectory = scoreBaseDirectory(create = false)
    if (!baseDirectory.exists()) {
      return Arguments.createMap().apply {
        putDouble("bytes", 0.0)
        putDouble("scoreCount", 0.0)
      }
    }

    // Dot-prefixed directories are not entered and dot-prefixed files are ignored, so in-progress
    // staging bytes are left out.
    val bytes = baseDirectory.walkTopDown()
      .onEnter { !it.name.startsWith(".") }
      .filter { it.isFile && !it.name.startsWith(".") }
      .sumOf(File::length)
    // Each non-hidden top-level directory counts as one cached score, whether or not its manifest
    // is present.
    val scoreCount = baseDirectory.listFiles()
      ?.count { it.isDirectory && !it.name.startsWith(".") }
      ?: 0

    return Arguments.createMap().apply {
      putDouble("bytes", bytes.toDouble())
      putDouble("scoreCount", scoreCount.toDouble())
    }
  }

  /**
   * Resolves the install path and rejects any id whose canonical path does not lie strictly inside
   * the base: "../x" escapes it, and "" resolves to the base itself, which lacks the trailing
   * separator.
   */
  private fun packageDirectory(audioId: String): File {
    val baseDirectory = offlineBaseDirectory(create = true)
    val directory = File(baseDirectory, audioId)
    val basePath = baseDirectory.canonicalFile.path + File.separator
    if (!directory.canonicalPath.startsWith(basePath)) {
      throw IllegalArgumentException("Invalid offline audio package id.")
    }
    return directory
  }

  private fun metadataFile(audioId: String): File = File(packageDirectory(audioId), "manifest.json")

  /**
   * Copies the result map into JSON, turning doubles back into longs, so readInstalledPackage can
   * rebuild the same shape.
   */
  private fun writeMetadata(audioId: String, result: WritableMap) {
    val filesMap = result.getMap("files") ?: Arguments.createMap()
    val filesJson = JSONObject().apply {
      val iterator = filesMap.keySetIterator()
      while (iterator.hasNextKey()) {
        val key = iterator.nextKey()
        put(key, filesMap.getString(key))
      }
    }
    val metadata = JSONObject()
      .put("audioId", result.getString("audioId"))
      .put("lessonCode", result.getString("lessonCode"))
      .put("audioRevision", result.getString("audioRevision"))
      .put("directoryPath", result.getString("directoryPath"))
      .put("bytesWritten", result.getDouble("bytesWritten").toLong())
      .put("installedAt", result.getDouble("installedAt").toLong())
      .put("files", filesJson)
    metadataFile(audioId).writeText(metadata.toString(), Charsets.UTF_8)
  }

  /**
   * Resolves null when there is no manifest or when any recorded file is gone, so a partly removed
   * package reads as not installed.
   */
  private fun readInstalledPackage(audioId: String): WritableMap? {
    val file = metadataFile(audioId)
    if (!file.exists()) {
      return null
    }

    val metadata = JSONObject(file.readText(Charsets.UTF_8))
    val filesJson = metadata.getJSONObject("files")
    val files = mutableMapOf<String, String>()
    val keys = filesJson.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      val path = filesJson.getString(key)
      if (!File(path).exists()) {
        return null
      }
      files[key] = path
    }

    return buildResult(
      audioId,
      metadata.optString("lessonCode").ifBlank { null },
      metadata.optString("audioRevision").ifBlank { null },
      metadata.getString("directoryPath"),
      files,
      metadata.optLong("bytesWritten", 0).toInt(),
      metadata.optLong("installedAt", 0),
    )
  }

  private fun readCacheSummary(): WritableMap {
    val baseDirectory = offlineBaseDirectory(create = false)
    if (!baseDirectory.exists()) {
      return buildCacheSummary(0, 0)
    }

    var bytes = 0L
    val packageIds = mutableSetOf<String>()

    // Every non-hidden file is counted, manifests included, and grouped by its first path segment
    // under the base to count packages.
    baseDirectory.walkTopDown()
      .onEnter { directory -> !directory.name.startsWith(".") }
      .filter { file -> file.isFile && !file.name.startsWith(".") }
      .forEach { file ->
        bytes += file.length()
        // For a file at "lessonA/tone.mp3" the package id is "lessonA".
        val packageId = file.relativeTo(baseDirectory).path
          .split(File.separatorChar)
          .firstOrNull()
        if (!packageId.isNullOrBlank()) {
          packageIds.add(packageId)
        }
      }

    return buildCacheSummary(bytes, packageIds.size)
  }

  private fun buildCacheSummary(bytes: Long, packageCount: Int): WritableMap = Arguments.createMap().apply {
    putDouble("bytes", bytes.toDouble())
    putDouble("packageCount", packageCount.toDouble())
  }

  /**
   * Builds the map shape shared by installs and reads; lessonCode and audioRevision may be null
   * when read back from an older manifest.
   */
  private fun buildResult(
    audioId: String,
    lessonCode: String?,
    audioRevision: String?,
    directoryPath: String,
    files: Map<String, String>,
    bytesWritten: Int,
    installedAt: Long,
  ): WritableMap {
    return Arguments.createMap().apply {
      putString("audioId", audioId)
      putString("lessonCode", lessonCode)
      putString("audioRevision", audioRevision)
      putString("directoryPath", directoryPath)
      putMap(
        "files",
        Arguments.createMap().apply {
          files.forEach { (key, value) -> putString(key, value) }
        },
      )
      putDouble("bytesWritten", bytesWritten.toDouble())
      putDouble("installedAt", installedAt.toDouble())
    }
  }

  /**
   * Tar text fields are NUL-padded, so the text ends at the first zero byte, or fills the whole
   * field if none is present.
   */
  private fun tarString(bytes: ByteArray, start: Int, length: Int): String {
    val raw = bytes.copyOfRange(start, start + length)
    val terminator = raw.indexOfFirst { it == 0.toByte() }
    val trimmed = if (terminator >= 0) raw.copyOfRange(0, terminator) else raw
    return trimmed.toString(Charsets.UTF_8)
  }

  private fun tarOctal(bytes: ByteArray, start: Int, length: Int): Int {
    // Size fields may be padded with spaces as well as NULs; an empty field counts as zero, and
    // non-octal text throws and fails the install.
    val raw = tarString(bytes, start, length).trim()
    if (raw.isEmpty()) {
      return 0
    }
    return raw.toInt(8)
  }

  /**
   * Backslashes become slashes before splitting, so absolute paths and any ".." segment are
   * refused in either style, e.g. "a\..\b". Only the last non-blank segment is kept:
   * "pkg/audio/tone.mp3" becomes "tone.mp3".
   */
  private fun safeArchiveFileName(name: String): String {
    val normalized = name.replace('\\', '/')
    val parts = normalized.split('/').filter { it.isNotBlank() }
    if (normalized.startsWith("/") || parts.contains("..")) {
      throw IllegalStateException("Offline audio package contains an unsafe path.")
    }
    return parts.lastOrNull() ?: throw IllegalStateException("Offline audio package contains an unsafe path.")
  }

  private companion object {
    /**
     * Sixty seconds, applied to both the connect and the read timeout.
     */
    const val DOWNLOAD_TIMEOUT_MS = 60_000
  }
}
