// Stand-in for React Native's ReactContext (com.facebook.react.bridge): the real one is tied to the
// native bridge. This one holds the host's native modules, follows the resumed activity and hands
// every event emitted through RCTDeviceEventEmitter to a listener that a caller sets.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import androidx.annotation.Nullable;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  /** Receives each event that a module emits, on the thread that emits it. */
  public interface EventListener {
    void onEvent(String eventName, @Nullable Object data);
  }

  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private volatile @Nullable WeakReference<Activity> currentActivity;
  private volatile boolean active;
  private volatile @Nullable EventListener eventListener;

  public ReactContext(Context base) {
    super(base);
  }

  public @Nullable Activity getCurrentActivity() {
    WeakReference<Activity> reference = currentActivity;
    return reference == null ? null : reference.get();
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public <T> T getJSModule(Class<T> type) {
    if (type != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JavaScript module " + type.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
      EventListener listener = eventListener;
      if (listener != null) {
        listener.onEvent(eventName, data);
      }
    };
    return type.cast(emitter);
  }

  public void setEventListener(@Nullable EventListener listener) {
    eventListener = listener;
  }

  public @Nullable NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  /** Called by the host once its packages have made their modules. */
  public void initializeWithModules(Collection<NativeModule> modules) {
    for (NativeModule module : modules) {
      nativeModules.put(module.getName(), module);
    }
    active = true;
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  public void onHostPause() {
    currentActivity = null;
  }

  /** The host went down: every module is told, as React Native tells it on teardown. */
  @SuppressWarnings("deprecation")
  public void destroy() {
    active = false;
    currentActivity = null;
    for (NativeModule module : nativeModules.values()) {
      module.invalidate();
      module.onCatalystInstanceDestroy();
    }
  }
}
