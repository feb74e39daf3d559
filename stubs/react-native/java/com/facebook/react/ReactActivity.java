// Stand-in for React Native's ReactActivity: a real androidx FragmentActivity whose delegate starts
// the application's ReactHost and reports the activity's lifecycle to it. It asks Android for
// runtime permissions for its modules and hands the answer to their listener.
package com.facebook.react;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public abstract class ReactActivity extends FragmentActivity implements PermissionAwareActivity {
  private final ReactActivityDelegate delegate;
  private @Nullable PermissionListener permissionListener;

  protected ReactActivity() {
    delegate = createReactActivityDelegate();
  }

  /** The component that JavaScript registers for this activity. */
  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, @Nullable PermissionListener listener) {
    permissionListener = listener;
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionListener listener = permissionListener;
    if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      permissionListener = null;
    }
  }
}
