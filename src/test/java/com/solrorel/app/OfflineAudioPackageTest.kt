/*
 * Drives OfflineAudioPackageModule through the bridge using archives built in memory. The tar and
 * zip helpers write the bytes, file turns them into a temporary file: URI, and install sends the
 * package request and waits on its promise. Each test then checks what the module leaves under
 * filesDir/OfflinePracticeAudio or cacheDir/OfflinePracticeScores. The install, read, summary and
 * clear calls run in the order an app would make them.
 */
package com.solrorel.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.solrorel.app.audio.OfflineAudioPackageModule
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineAudioPackageTest {
  private val app = startApp()
  private val module = app.module<OfflineAudioPackageModule>("OfflineAudioPackageModule")
  private val offlineDirectory = File(app.get().filesDir, "OfflinePracticeAudio")

  /**
   * toHashMap returns bridge numbers as Double, which is why counts below are compared with 1.0.
   */
  private fun map(value: Any?) = (value as ReadableMap).toHashMap()

  /**
   * Writes a minimal tar: a 512-byte header with the name at offset 0 and the size as 11 octal
   * digits at offset 124, then the content zero-padded to whole blocks; "MAIN" (4 bytes) takes (4
   * + 511) / 512 * 512 = 512 bytes.
   */
  private fun tar(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().apply {
    entries.forEach { (name, content) ->
      val header = ByteArray(512)
      name.toByteArray().copyInto(header)
      "%011o".format(content.length).toByteArray().copyInto(header, 124)
      write(header)
      write(content.toByteArray().copyOf((content.length + 511) / 512 * 512))
    }
    // Two zero blocks mark the end of the archive.
    write(ByteArray(1024))
  }.toByteArray()

  private fun zip(stored: Boolean, vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { zip ->
      entries.forEach { (name, content) ->
        val data = content.toByteArray()
        zip.putNextEntry(ZipEntry(name).apply {
          // ZipOutputStream throws if a STORED entry lacks its size and CRC before putNextEntry;
          // with stored false the entries use the default, deflated.
          if (stored) {
            method = ZipEntry.STORED
            size = data.size.toLong()
            crc = CRC32().apply { update(data) }.value
          }
        })
        zip.write(data)
        zip.closeEntry()
      }
    }
  }.toByteArray()

  private fun file(bytes: ByteArray, suffix: String) =
    File.createTempFile("package", suffix).apply { writeBytes(bytes); deleteOnExit() }.toURI().toString()

  /**
   * audioId defaults to "a1", so tests that install more than one package give each its own id;
   * expected lists the names the package must supply.
   */
  private fun install(url: String, vararg expected: String, audioId: String = "a1") = call {
    module.installPackage(Arguments.createMap().apply {
      putString("audioId", audioId)
      putString("lessonCode", "L1")
      putString("audioRevision", "r1")
      putString("packageUrl", url)
      putArray("expectedFiles", Arguments.createArray().apply { expected.forEach(::pushString) })
    }, it)
  }

  @Test
  fun installFromTarThenReadSummarizeAndClear() {
    // The archive nests main.mp3 under pkg/ and adds a file that is not expected; the expected
    // name is still found by its base name.
    val installed = install(file(tar("pkg/main.mp3" to "MAIN", "pkg/extra.txt" to "skip"), ".tar"), "main.mp3")
    val files = map(installed.value)["files"] as Map<*, *>
    assertEquals("MAIN", File(files["main.mp3"] as String).readText())
    assertEquals(map(installed.value), map(call { module.getInstalledPackage("a1", it) }.value))
    assertEquals(mapOf("packageCount" to 1.0), map(call { module.getCacheSummary(it) }.value).filterKeys { it == "packageCount" })

    val cleared = map(call { module.clearInstalledPackages(it) }.value)
    assertEquals(1.0, cleared["packageCountCleared"])
    // At least the four bytes of "MAIN" must be counted.
    assertTrue((cleared["bytesCleared"] as Double) > 4)
    assertNull(call { module.getInstalledPackage("a1", it) }.value)
  }

  @Test
  fun installFromStoredZipOverHttpAndRejectsAFailedStatus() {
    // Port 0 lets the system pick a free port, which is read back from server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val archive = zip(true, "main.m4a" to "M4A")
    server.createContext("/") { exchange ->
      val ok = exchange.requestURI.path == "/p.zip"
      // Only /p.zip gets a 200 with a body; every other path gets a 404 with length -1, meaning no
      // body, and that must turn into a rejected install.
      exchange.sendResponseHeaders(if (ok) 200 else 404, if (ok) archive.size.toLong() else -1)
      if (ok) exchange.responseBody.write(archive)
      exchange.close()
    }
    server.start()
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      // The query string must not stop the download, and an expected .mp3 is satisfied by the .m4a
      // of the same base name.
      val files = map(install("$base/p.zip?sig=1", "main.mp3").value)["files"] as Map<*, *>
      assertTrue((files["main.mp3"] as String).endsWith("main.m4a"))
      assertEquals("offline_audio_install_failed", install("$base/missing.zip", "main.mp3").code)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun archivesThatDoNotFitAreRejectedWithoutLeavingStaging() {
    // A null code means the install resolved: the mp3/m4a swap works in both directions and, two
    // lines down, regardless of letter case.
    assertEquals(null, install(file(tar("a.m4a" to "A"), ".tar"), "a.mp3").code)
    assertEquals(null, install(file(tar("b.mp3" to "B"), ".tar"), "b.m4a", audioId = "b").code)
    val upperCase = map(install(file(tar("TONE.M4A" to "T"), ".tar"), "TONE.MP3", audioId = "t").value)["files"] as Map<*, *>
    assertTrue((upperCase["TONE.MP3"] as String).endsWith("TONE.M4A"))
    // Rejected cases: a missing expected file, a path climbing out with "..", and a deflated zip.
    assertEquals("offline_audio_install_failed", install(file(tar("a.mp3" to "A"), ".tar"), "a.mp3", "b.mp3", audioId = "c").code)
    assertEquals("offline_audio_install_failed", install(file(tar("../a.mp3" to "A"), ".tar"), "a.mp3", audioId = "d").code)
    assertEquals("offline_audio_install_failed", install(file(zip(false, "a.mp3" to "A"), ".zip"), "a.mp3", audioId = "e").code)
    // Only the three successful ids leave a directory, so failed installs must leave no partial
    // files behind.
    assertEquals(listOf("a1", "b", "t"), offlineDirectory.list()!!.sorted())
  }

  @Test
  fun anInstalledPackageWithAFileGoneReadsAsNotInstalled() {
    val files = map(install(file(tar("a.mp3" to "A", "b.mp3" to "B"), ".tar"), "a.mp3", "b.mp3").value)["files"] as Map<*, *>
    // Removing one installed file is enough for the whole package to read as not installed.
    assertTrue(File(files["b.mp3"] as String).delete())
    assertNull(call { module.getInstalledPackage("a1", it) }.value)
  }

  @Test
  fun scoresAreCachedByLessonAndRevision() {
    fun cache(xml: String) = call {
      module.cacheScore(Arguments.createMap().apply {
        putString("lessonCode", "L1")
        putString("scoreRevision", "r1")
        putString("musicXml", xml)
      }, it)
    }
    val xml = "<score-partwise version=\"4.0\"></score-partwise>"
    // Text that is not a score-partwise document is refused and, as the count below shows, not
    // stored.
    assertEquals("practice_score_cache_write_failed", cache("<html></html>").code)
    assertEquals(xml, map(cache(xml).value)["musicXml"])
    assertEquals(xml, map(call { module.getCachedScore("L1", "r1", it) }.value)["musicXml"])
    // Lookups key on lesson and revision together, so a different revision of L1 misses.
    assertNull(call { module.getCachedScore("L1", "r2", it) }.value)
    assertEquals(1.0, map(call { module.getScoreCacheSummary(it) }.value)["scoreCount"])

    assertEquals(1.0, map(call { module.clearCachedScores(it) }.value)["scoreCountCleared"])
    assertNull(call { module.getCachedScore("L1", "r1", it) }.value)
    // After clearing, the directory must still exist (list()!!) but be empty.
    assertFalse(File(app.get().cacheDir, "OfflinePracticeScores").list()!!.isNotEmpty())
  }
}
