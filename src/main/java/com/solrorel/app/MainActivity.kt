/*
 * Hosts the React Native UI for the component "SolroRel", installs a screens-aware fragment
 * factory before base creation, and builds a delegate whose Fabric use follows the
 * new-architecture entry point flag.
 */
package com.solrorel.app

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // 启用 RN Screens fragment restoration 兼容层
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    // The factory must already be set here, because saved fragments are restored inside
    // super.onCreate.
    super.onCreate(savedInstanceState)
  }
  override fun getMainComponentName(): String = "SolroRel"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled
    )
}
