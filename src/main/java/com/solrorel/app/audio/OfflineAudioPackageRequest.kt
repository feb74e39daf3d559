package com.solrorel.app.audio

/**
 * File-private, so only code in this file can create or read it.
 */
private data class OfflineAudioPackageRequest(
  val audioId: String,
  val lessonCode: String,
  val audioRevision: String,
  val packageUrl: String,
  val expectedFiles: List<String>,
)
