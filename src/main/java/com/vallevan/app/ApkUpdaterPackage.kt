/*
 * Hands the React host one new ApkUpdater module, built from the host's context, each time the
 * host asks for native modules; the host then finds it by name.
 */
package com.vallevan.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers only the ApkUpdater native module; it provides no native views.
 */
class ApkUpdaterPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(ApkUpdaterModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
