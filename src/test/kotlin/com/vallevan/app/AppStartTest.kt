/*
 * Starts MainActivity with the manifest's application under Robolectric and checks that its React
 * host holds both native modules, each found by its registered name.
 */
package com.vallevan.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsFromManifestWithBothModules() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as MainApplication).reactHost
    assertTrue(host.getNativeModule("ApkUpdater") is ApkUpdaterModule)
    assertTrue(host.getNativeModule("MpesaListener") is MpesaListenerModule)
  }
}
