package com.solrorel.app

import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts MainActivity from the manifest, as Android does, which starts MainApplication's host. */
fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

val ActivityController<MainActivity>.reactContext: ReactContext
  get() = (get().application as MainApplication).reactHost.currentReactContext!!

@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> ActivityController<MainActivity>.module(name: String): T = reactContext.getNativeModule(name) as T

/** Every event the modules emit, as (name, payload). */
fun ReactContext.recordEvents(): MutableList<Pair<String, Any?>> =
  Collections.synchronizedList(mutableListOf<Pair<String, Any?>>()).also { events ->
    setEventListener { name, data -> events.add(name to data) }
  }

/** Lets time pass on the main looper and, alongside, in real time for the worker threads. */
fun passTime(milliseconds: Long, step: Long = 10) {
  var passed = 0L
  while (passed < milliseconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
    Thread.sleep(step)
    passed += step
  }
}

/** Calls a module as JavaScript does and waits for the promise. */
fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()

/** A bridge map of strings and numbers, as JavaScript passes them. */
fun bridgeMap(vararg entries: Pair<String, Any>): WritableMap = Arguments.createMap().apply {
  entries.forEach { (key, value) -> if (value is String) putString(key, value) else putDouble(key, (value as Number).toDouble()) }
}

class TestPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    check(!settled) { "Promise settled twice." }
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    check(!settled) { "Promise settled twice." }
    this.code = code
    this.message = message
    settled = true
  }

  /** Runs the main looper until the promise settles. */
  fun await(timeoutMs: Long = 5000): TestPromise {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!settled && System.currentTimeMillis() < deadline) passTime(5, 5)
    check(settled) { "Promise did not settle." }
    return this
  }
}
