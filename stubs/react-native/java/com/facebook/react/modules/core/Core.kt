// Stand-in for React Native's core modules (com.facebook.react.modules.core): the event emitter
// that JavaScript subscribes to, and the activity contract for runtime permission requests.
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
  /** ReactContext.getJSModule gives one that hands each event to the context's listener. */
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}

fun interface PermissionListener {
  /** Returns true once the listener has handled the result and may be dropped. */
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}

interface PermissionAwareActivity {
  fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}
