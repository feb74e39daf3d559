// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  @Override
  public void invalidate() {}

  @Override
  @Deprecated
  public void onCatalystInstanceDestroy() {}
}
