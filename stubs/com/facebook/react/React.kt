// Stand-in for React Native's host (com.facebook.react), which runs the app's JavaScript on a
// device. This one holds the native modules that the app's packages create and lets a caller do
// what the JavaScript side does: look a module up by name and call its methods by name.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(context: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
  val reactHost: ReactHost
}

class ReactHost(context: Context, packages: List<ReactPackage>) {
  private val reactContext = ReactApplicationContext(context)
  private val modules =
    packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }

  fun getNativeModule(name: String): NativeModule? = modules[name]

  /** Calls a @ReactMethod of a module as the JavaScript does; a Promise parameter is filled in. */
  fun call(module: String, method: String, vararg args: Any?): CallResult {
    val target = modules[module] ?: throw IllegalArgumentException("No native module $module")
    val function = target.javaClass.methods.single {
      it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
    }
    val result = CallResult()
    val takesPromise = function.parameterTypes.lastOrNull() == Promise::class.java
    // Arguments pass through unconverted, whereas React Native converts JavaScript values to each
    // parameter's type.
    function.invoke(target, *(if (takesPromise) arrayOf(*args, result) else args))
    return result
  }
}

/** What a called method's Promise received: a value, or a code and message. */
class CallResult : Promise {
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}

/** Stands for the build's generated list of autolinked packages; none is part of this repository. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = arrayListOf()
}

object ReactNativeApplicationEntryPoint {
  /** On a device this loads React Native's native libraries; here there are none to load. */
  fun loadReactNative(context: Context) {}
}

/** Starts the application's host, where the real activity also renders the main component. */
abstract class ReactActivity : Activity() {
  protected abstract fun getMainComponentName(): String?

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (application as ReactApplication).reactHost
  }
}
