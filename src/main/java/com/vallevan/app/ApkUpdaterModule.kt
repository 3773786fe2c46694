/*
 * Exposes the React Native module "ApkUpdater". Its downloadLatest enqueues a DownloadManager
 * download of the APK into the app's external Downloads files directory. It stores the returned ID
 * in shared preferences so ApkDownloadReceiver can recognise the finished download, then resolves
 * the promise with that ID.
 */
package com.vallevan.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ApkUpdaterModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "ApkUpdater"

  @ReactMethod
  fun downloadLatest(promise: Promise) {
    try {
      val manager = reactApplicationContext.getSystemService(
        Context.DOWNLOAD_SERVICE,
      ) as DownloadManager
      // The system shows its own notification while the download runs and after it completes;
      // metered networks are allowed, but roaming is not.
      val request = DownloadManager.Request(Uri.parse(APK_URL))
        .setTitle("biziQ update")
        .setDescription("Downloading the latest application")
        .setMimeType(APK_MIME_TYPE)
        .setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
        )
        .setAllowedOverMetered(true)
        .setAllowedOverRoaming(false)
        .setDestinationInExternalFilesDir(
          reactApplicationContext,
          Environment.DIRECTORY_DOWNLOADS,
          APK_FILE_NAME,
        )

      val downloadId = manager.enqueue(request)
      // Each call overwrites the stored ID, so the receiver acts only on the most recent download.
      reactApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putLong(DOWNLOAD_ID, downloadId)
        .apply()
      // Converted to Double because bridge numbers reach JS as doubles.
      promise.resolve(downloadId.toDouble())
    } catch (error: Exception) {
      // Any exception thrown while building or enqueuing the request rejects with code
      // DOWNLOAD_FAILED.
      promise.reject("DOWNLOAD_FAILED", error.message, error)
    }
  }

  companion object {
    const val PREFS = "biziq_apk_updater"
    const val DOWNLOAD_ID = "download_id"
    const val APK_URL = "https://updates.example/downloads/biziQ.apk"
    const val APK_FILE_NAME = "biziQ-update.apk"
    /**
     * Used both for the download request and for the installer intent in InstallApkActivity.
     */
    const val APK_MIME_TYPE = "application/vnd.android.package-archive"
  }
}
