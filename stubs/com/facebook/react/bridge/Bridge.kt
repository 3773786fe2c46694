// Stand-in for React Native's bridge classes (com.facebook.react.bridge), which need React
// Native's native libraries on a device: only the members this app's native modules use.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/** Marks a module method that the JavaScript side may call by its name. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

/** Settles once a native method's result is known; the host hands its answer back to the caller. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

open class ReactApplicationContext(base: Context) : ContextWrapper(base)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
  NativeModule

/** A JavaScript array handed back from native code. */
class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) {
    add(map)
  }
}

/** A JavaScript object handed back from native code. */
class WritableMap(values: Map<String, Any?>) : LinkedHashMap<String, Any?>(values)

object Arguments {
  fun createArray() = WritableArray()

  /**
   * Nested maps and lists stay as given here, whereas React Native's makeNativeMap converts them
   * into native maps and arrays.
   */
  fun makeNativeMap(values: Map<String, Any?>) = WritableMap(values)
}
