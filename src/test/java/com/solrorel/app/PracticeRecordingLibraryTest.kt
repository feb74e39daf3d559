/*
 * Saves, lists, loads and deletes practice recordings through PracticeRecordingLibraryModule, with
 * Device.WavMetadataRetriever registered as a shadow for reading durations. save builds the
 * request and leaves out any optional piece given as null. list reduces an owner's listing to its
 * ids. Each test checks which entries and files survive for each owner.
 */
package com.solrorel.app

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.solrorel.app.audio.PracticeRecordingLibraryModule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.WavMetadataRetriever::class])
class PracticeRecordingLibraryTest {
  private val app = startApp()
  private val module = app.module<PracticeRecordingLibraryModule>("PracticeRecordingLibrary")

  /**
   * The file holds only four bytes, enough for it to exist; where a duration must be read from the
   * file, a real WAV is copied from the raw resources instead.
   */
  private fun recording(name: String) = File(app.get().filesDir, "$name.wav").apply { writeText("RIFF") }

  /**
   * A null duration leaves the key out, so the module must find the duration itself.
   */
  private fun save(file: File?, owner: String? = "u1", title: String? = "Take", analysis: Boolean = false, duration: Double? = 3.5) = call {
    module.saveRecording(Arguments.createMap().apply {
      putString("title", title)
      putString("filePath", file?.absolutePath)
      putString("ownerKey", owner)
      duration?.let { putDouble("duration", it) }
      if (analysis) {
        putMap("analysis", Arguments.createMap().apply {
          // The null pitch checks that nulls survive the round trip through the analysis file.
          putArray("pitches", Arguments.createArray().apply { pushDouble(440.5); pushNull() })
          putMap("summary", Arguments.createMap().apply { putDouble("score", 80.5) })
        })
      }
    }, it)
  }

  private fun list(owner: String) =
    (call { module.listRecordings(owner, it) }.value as ReadableArray).toArrayList().map { (it as Map<*, *>)["id"] }

  private fun analysis(id: String, owner: String) = call { module.loadRecordingAnalysis(id, owner, it) }.value as ReadableMap?

  @Test
  fun savedRecordingsAreListedWithTheirAnalysisAndDeleted() {
    val withAnalysis = recording("one")
    val saved = (save(withAnalysis, analysis = true).value as ReadableMap).toHashMap()
    // The id comes from the file name without .wav, and the given duration is kept.
    assertEquals(mapOf("id" to "one", "duration" to 3.5, "hasAnalysis" to true), saved.filterKeys { it in setOf("id", "duration", "hasAnalysis") })
    val wav = File(app.get().filesDir, "two.wav").apply { writeBytes(app.get().resources.openRawResource(R.raw.tuning_fork).readBytes()) }
    // With no duration given, the tuning_fork recording reads as 0.25 s.
    assertEquals(0.25, (save(wav, duration = null).value as ReadableMap).getDouble("duration"), 0.0)
    // The newest save comes first.
    assertEquals(listOf("two", "one"), list("u1"))
    assertEquals(mapOf("pitches" to listOf(440.5, null), "summary" to mapOf("score" to 80.5)), analysis("one", "u1")!!.toHashMap())
    assertNull(analysis("two", "u1"))

    call { module.deleteRecording("one", "u1", it) }
    assertEquals(listOf("two"), list("u1"))
    // Deleting removes both the recording and its analysis file.
    assertFalse(withAnalysis.exists())
    assertFalse(File(saved["analysisPath"] as String).exists())
  }

  @Test
  fun saveRequiresTitleFileAndOwner() {
    val file = recording("one")
    // A blank title, no file, a file that does not exist, and no owner each make the save fail.
    listOf(save(file, title = " "), save(null), save(File(file.parent, "gone.wav")), save(file, owner = null)).forEach {
      assertEquals("save_recording_failed", it.code)
    }
  }

  @Test
  fun listsKeepOwnersApartReplaceResavesAndDropVanishedFiles() {
    val shared = recording("shared")
    save(shared, owner = "u1", analysis = true)
    save(recording("other"), owner = "u2")
    // Saving the same file for the same owner replaces the entry, keeping one id with the new
    // title.
    val replaced = (save(shared, owner = "u1", title = "Again", analysis = true).value as ReadableMap).toHashMap()
    assertEquals(listOf("shared"), list("u1"))
    assertEquals("Again", ((call { module.listRecordings("u1", it) }.value as ReadableArray).getMap(0)!!).getString("title"))
    // Analysis is looked up per owner, so u2 cannot read u1's.
    assertNull(analysis("shared", "u2"))
    assertNull(analysis("unknown", "u1"))

    assertTrue(shared.delete())
    // An entry whose file has gone is dropped from the list, and its analysis file is removed with
    // it.
    assertEquals(emptyList<Any?>(), list("u1"))
    assertFalse(File(replaced["analysisPath"] as String).exists())
    assertEquals(listOf("other"), list("u2"))
  }

  @Test
  fun deleteRecordingsRemovesOnlyThatOwnersEntriesAndFiles() {
    val mine = recording("mine")
    val theirs = recording("theirs")
    save(mine, owner = "u1")
    save(theirs, owner = "u2")
    // Only u1's entries and files are removed; u2's file and entry remain.
    call { module.deleteRecordings("u1", it) }
    assertFalse(mine.exists())
    assertTrue(theirs.exists())
    assertEquals(emptyList<Any?>(), list("u1"))
    assertEquals(listOf("theirs"), list("u2"))
  }
}
