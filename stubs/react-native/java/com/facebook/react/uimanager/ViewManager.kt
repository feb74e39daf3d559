// Stand-in for React Native's ViewManager: this app's packages provide none, so it is only a type.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
