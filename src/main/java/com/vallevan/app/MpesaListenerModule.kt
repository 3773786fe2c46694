/*
 * Exposes the React Native module "MpesaListener" to JS. It reports whether this app has
 * notification-listener access and opens the settings screen for it. It reads and sets a detection
 * flag and lists or removes pending items, all through MpesaNotificationStore. getPending turns
 * each stored JSON object into a native map for the bridge.
 */
package com.vallevan.app

import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject

class MpesaListenerModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName() = "MpesaListener"

  @ReactMethod
  fun isAccessEnabled(promise: Promise) {
    // True only when this app's package appears among the enabled notification-listener packages.
    promise.resolve(
      NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName),
    )
  }

  @ReactMethod
  fun isDetectionEnabled(promise: Promise) {
    promise.resolve(MpesaNotificationStore.enabled(context))
  }

  @ReactMethod
  fun setDetectionEnabled(value: Boolean, promise: Promise) {
    MpesaNotificationStore.setEnabled(context, value)
    promise.resolve(value)
  }

  @ReactMethod
  fun openNotificationAccessSettings() {
    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
    // context, not from an activity.
    context.startActivity(
      Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }

  @ReactMethod
  fun getPending(promise: Promise) {
    val pending = MpesaNotificationStore.all(context)
    val result = Arguments.createArray()
    for (index in 0 until pending.length()) {
      val item = pending.getJSONObject(index)
      // Each element is turned into a map first, because makeNativeMap takes a Map and not a
      // JSONObject.
      result.pushMap(Arguments.makeNativeMap(item.jsonToMap()))
    }
    promise.resolve(result)
  }

  @ReactMethod
  fun markReviewed(id: String, promise: Promise) {
    MpesaNotificationStore.remove(context, id)
    promise.resolve(true)
  }

  /**
   * JSON nulls become Kotlin null so the native map holds a null entry; other values are copied as
   * they are.
   */
  private fun JSONObject.jsonToMap(): Map<String, Any?> =
    buildMap {
      keys().forEach { key -> put(key, if (isNull(key)) null else this@jsonToMap.get(key)) }
    }
}
