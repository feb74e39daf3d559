package com.solrorel.app.audio

/**
 * Internal, so OfflineAudioPackageModule in this module can create and read it.
 */
internal data class OfflineAudioPackageRequest(
  val audioId: String,
  val lessonCode: String,
  val audioRevision: String,
  val packageUrl: String,
  val expectedFiles: List<String>,
)
