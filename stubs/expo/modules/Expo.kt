// Stand-in for Expo's Android runtime (expo.modules), which is not served as a package.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

/** Passes application events on to Expo modules' listeners; no such module is in this build. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

object ExpoReactHostFactory {
  /**
   * Only builds this host from the packages; Expo's also configures JavaScript loading.
   */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) =
    ReactHost(context, packageList)
}
