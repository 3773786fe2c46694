/*
 * The app's launch screen, showing the React root registered as main.
 */
package com.vallevan.app

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  /** The name the JavaScript side registers its root component under. */
  override fun getMainComponentName() = "main"
}
