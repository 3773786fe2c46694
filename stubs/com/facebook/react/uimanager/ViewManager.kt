// Stand-in for React Native's ViewManager: the app's packages provide none.
package com.facebook.react.uimanager

/**
 * Empty here; React Native's declares getName and createViewInstance.
 */
abstract class ViewManager<T, C>
