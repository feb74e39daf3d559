package com.solrorel.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.AudioRecord
import android.media.MediaMetadataRetriever
import android.media.SoundPool
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.util.DataSource

/**
 * The device's part, told to Robolectric's shadows: media durations come from each source's WAV
 * header, each recorder's microphone hears one steady sine tone (or silence) at its real rate, and
 * RECORD_AUDIO is granted unless asked otherwise.
 */
object Device {
  const val SAMPLE_RATE = 44100

  fun install(application: Application, microphoneHz: Double? = null, grantMicrophone: Boolean = true) {
    ShadowMediaPlayer.setMediaInfoProvider { source -> ShadowMediaPlayer.MediaInfo(wavDurationMs(application, source), 0) }
    val microphones = WeakHashMap<AudioRecord, Microphone>()
    ShadowAudioRecord.setSourceProvider { record -> synchronized(microphones) { microphones.getOrPut(record) { Microphone(microphoneHz) } } }
    if (grantMicrophone) shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
  }

  /** Reads the data size and byte rate of a canonical 44-byte WAV header. */
  fun wavDurationMs(context: Context, source: DataSource): Int {
    val name = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
    val uri = Uri.parse(name)
    val input: InputStream = when (uri.scheme) {
      "android.resource" -> context.resources.openRawResource(uri.lastPathSegment!!.toInt())
      "file" -> File(uri.path!!).inputStream()
      else -> File(name).inputStream()
    }
    val header = input.use { it.readNBytes(44) }
    val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
    require(header.size == 44 && String(header, 0, 4) == "RIFF") { "$name is not a WAV file." }
    return (buffer.getInt(40).toLong() * 1000 / buffer.getInt(28)).toInt()
  }

  /** A read of n samples takes n / 44100 s, as on a real microphone. */
  class Microphone(private val hz: Double?) : ShadowAudioRecord.AudioRecordSource {
    private var position = 0L

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
      Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE)
      for (index in 0 until sizeInShorts) {
        val value = if (hz == null) 0.0 else 8000 * sin(2 * PI * hz * (position + index) / SAMPLE_RATE)
        audioData[offsetInShorts + index] = value.toInt().toShort()
      }
      position += sizeInShorts
      return sizeInShorts
    }
  }

  /** A MediaMetadataRetriever that reads a file's duration from its WAV header, as MediaPlayer does. */
  @Implements(MediaMetadataRetriever::class)
  class WavMetadataRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
      val source = DataSource.toDataSource(path)
      addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, wavDurationMs(RuntimeEnvironment.getApplication(), source).toString())
      super.setDataSource(path)
    }
  }

  /** A SoundPool whose sounds report loaded as soon as they are loaded. */
  @Implements(SoundPool::class)
  class LoadingSoundPool : ShadowSoundPool() {
    @Implementation
    override fun load(context: Context, resId: Int, priority: Int): Int =
      super.load(context, resId, priority).also { notifyResourceLoaded(resId, true) }
  }
}
