/*
 * Application class that builds the React host lazily from the autolinked package list plus two
 * packages added here. In onCreate it sets the release level, loads React Native and notifies the
 * Expo lifecycle dispatcher. It also forwards configuration changes to that dispatcher.
 */
package com.vallevan.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Added by hand to the autolinked list; JS can reach only the modules of packages in
          // this list.
          add(ApkUpdaterPackage())
          add(MpesaListenerPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Set before loadReactNative so the host starts with this release level.
    DefaultNewArchitectureEntryPoint.releaseLevel = ReleaseLevel.STABLE
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
