/*
 * Runs a file of bridge calls against the started app and prints one line per outcome, so a script
 * can drive native modules without JavaScript. Each call line is matched to a @ReactMethod by
 * reflection and its JSON arguments are converted to the parameter types. A ConsolePromise is
 * passed into the call and polled until it settles or ten seconds pass. While it waits, any
 * permission dialog the app raises is answered as denied. Event lines from the context listener
 * are printed in between, through the same synchronized say, so the output keeps the order things
 * happened in.
 */
package com.solrorel.app

import android.content.pm.PackageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Plays JavaScript's part: starts the app and runs a file of calls, one JSON object a line:
 * {"module": ..., "method": ..., "args": [...]} calls a @ReactMethod and waits for its promise, and
 * {"wait": ms} lets that much time pass. Prints each outcome and every event, in order.
 *
 *   mvn -q test -Dtest=Console -Dcalls=FILE [-Dmicrophone.hz=440] [-Dmicrophone.denied=true]
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Device.LoadingSoundPool::class, Device.WavMetadataRetriever::class])
class Console {
  @Test
  fun run() {
    // The calls file is required; without -Dcalls the run stops with that message instead of doing
    // nothing.
    val calls = File(System.getProperty("calls") ?: error("Name a calls file with -Dcalls=FILE."))
    val denied = System.getProperty("microphone.denied") == "true"
    val app = startApp()
    // With no microphone.hz the device microphone yields silence; the permission is pre-granted
    // unless microphone.denied is true, in which case the app must ask and gets the denial below.
    Device.install(app.get().application, System.getProperty("microphone.hz")?.toDouble(), grantMicrophone = !denied)
    app.reactContext.setEventListener { name, data -> say("event $name ${json(data)}") }

    var answered: Any? = null
    // Blank lines are skipped; every other line must be a JSON object, or JSONObject throws and
    // ends the run.
    calls.readLines().filter { it.isNotBlank() }.forEach { line ->
      val call = JSONObject(line)
      if (call.has("wait")) {
        passTime(call.getLong("wait"))
        return@forEach
      }
      val label = "${call.getString("module")}.${call.getString("method")}"
      // say returns Unit, so returning its result still ends this line's work; unknown modules and
      // methods are reported and the next line is run.
      val module = app.reactContext.getNativeModule(call.getString("module")) ?: return@forEach say("$label reject no_module")
      // Only the first public method with this name carries through, so of overloads with the same
      // name only one is reachable.
      val method = module.javaClass.methods.firstOrNull {
        it.name == call.getString("method") && it.isAnnotationPresent(ReactMethod::class.java)
      } ?: return@forEach say("$label reject no_method")
      val args = call.optJSONArray("args") ?: JSONArray()
      val promise = ConsolePromise(label)
      // The index counts every parameter, the Promise too; for method(options, promise) with args
      // [{...}], index 0 gets the map and index 1 gets the promise, and args beyond the list
      // become null through opt.
      val values = method.parameterTypes.mapIndexed { index, type ->
        if (type == Promise::class.java) promise else convert(args.opt(index), type)
      }
      method.invoke(module, *values.toTypedArray())
      // Methods that take no Promise last are fire-and-forget: nothing is awaited and no outcome
      // line is printed.
      if (method.parameterTypes.lastOrNull() != Promise::class.java) return@forEach
      val deadline = System.currentTimeMillis() + 10_000
      while (!promise.settled && System.currentTimeMillis() < deadline) {
        passTime(5, 5)
        // The user's answer to a permission dialog: denied, since a granted one is never asked.
        val activity = app.get()
        // lastRequestedPermission keeps returning the same request after it is answered, so the
        // identity check makes each dialog get exactly one answer.
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let {
          answered = it
          // One PERMISSION_DENIED per requested permission, matching the length the activity
          // expects.
          activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
      }
      if (!promise.settled) say("$label timeout")
    }
  }

  private class ConsolePromise(private val label: String) : Promise {
    /**
     * Volatile because the module may settle the promise on another thread while the loop above
     * reads the flag.
     */
    @Volatile var settled = false

    override fun resolve(value: Any?) {
      settled = true
      say("$label resolve ${json(value)}")
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) {
      settled = true
      say("$label reject $code $message")
    }
  }

  private companion object {
    /**
     * Synchronized so event lines and outcome lines from different threads print one whole line at
     * a time.
     */
    @Synchronized
    fun say(line: String) = println(line)

    /**
     * Strings are quoted and escaped; other values print through toString, so true prints as true
     * and a Double 2 as 2.0.
     */
    fun json(value: Any?): String = when (value) {
      null -> "null"
      is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
      is ReadableArray -> JSONArray(value.toArrayList()).toString()
      is String -> JSONObject.quote(value)
      else -> value.toString()
    }

    /** JSON objects and arrays become the bridge's maps and arrays; numbers take the parameter's type. */
    fun convert(value: Any?, type: Class<*>): Any? = when {
      // A JSON null and a missing argument both reach the method as null.
      value == null || value == JSONObject.NULL -> null
      // Numbers take the parameter's type, so 3 for a double parameter arrives as 3.0; a
      // non-number here throws ClassCastException.
      type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
      type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
      // Nested values are converted with Any as their type, so numbers inside maps and arrays are
      // not coerced to int; putAny stores them as doubles.
      value is JSONObject -> WritableNativeMap().apply {
        value.keys().forEach { key -> putAny(key, convert(value.get(key), Any::class.java)) }
      }
      value is JSONArray -> WritableNativeArray().apply {
        (0 until value.length()).forEach { index -> pushAny(convert(value.get(index), Any::class.java)) }
      }
      else -> value
    }

    /**
     * Every Number becomes a double, so {"n": 2} reads back as 2.0; anything not null, Boolean,
     * Number, map or array is stored as its string.
     */
    fun WritableNativeMap.putAny(key: String, value: Any?) = when (value) {
      null -> putNull(key)
      is Boolean -> putBoolean(key, value)
      is Number -> putDouble(key, value.toDouble())
      is ReadableMap -> putMap(key, value)
      is ReadableArray -> putArray(key, value)
      else -> putString(key, value.toString())
    }

    fun WritableNativeArray.pushAny(value: Any?) = when (value) {
      null -> pushNull()
      is Boolean -> pushBoolean(value)
      is Number -> pushDouble(value.toDouble())
      is ReadableMap -> pushMap(value)
      is ReadableArray -> pushArray(value)
      else -> pushString(value.toString())
    }
  }
}
