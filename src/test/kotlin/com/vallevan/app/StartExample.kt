/*
 * Prints each outcome through CallResult's toString, as resolved with a value or rejected with a
 * code and message. It asserts nothing, so it passes whatever the modules return.
 */
package com.vallevan.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: launches the app in Robolectric and, in the JavaScript's place, calls its
 * native modules by name and prints what each resolves.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost
    for ((module, method) in listOf(
      "MpesaListener" to "isDetectionEnabled",
      "MpesaListener" to "isAccessEnabled",
      "MpesaListener" to "getPending",
      "ApkUpdater" to "downloadLatest",
    )) {
      println("$module.$method: ${host.call(module, method)}")
    }
  }
}
