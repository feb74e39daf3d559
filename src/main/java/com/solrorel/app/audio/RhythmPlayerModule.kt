package com.solrorel.app.audio

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class RhythmPlayerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * JavaScript looks this module up by this exact name.
   */
  override fun getName(): String = "RhythmPlayerModule"
}
