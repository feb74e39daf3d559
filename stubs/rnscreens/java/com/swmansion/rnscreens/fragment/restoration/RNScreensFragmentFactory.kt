// Stand-in for react-native-screens' RNScreensFragmentFactory: the real one restores the library's
// screen fragments, which need React Native internals. This one is a plain FragmentFactory.
package com.swmansion.rnscreens.fragment.restoration

import androidx.fragment.app.FragmentFactory

class RNScreensFragmentFactory : FragmentFactory()
