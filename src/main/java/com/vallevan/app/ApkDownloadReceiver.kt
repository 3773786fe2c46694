/*
 * Handles a broadcast that carries a DownloadManager download ID and acts only when that ID
 * matches the one ApkUpdaterModule saved in shared preferences. It checks through DownloadManager
 * that the download succeeded, removes the saved ID, and posts a notification. Tapping the
 * notification opens InstallApkActivity with the downloaded file's URI. createChannel runs before
 * notify so the notification has a channel on Android 8 and later.
 */
package com.vallevan.app

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class ApkDownloadReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
    val preferences =
      context.getSharedPreferences(ApkUpdaterModule.PREFS, Context.MODE_PRIVATE)
    // -1L means the extra is missing, and -2L is the fallback when no ID is stored, so the two
    // fallbacks can never match; for example, a stored 42 lets broadcast 42 through and returns
    // for 17.
    if (downloadId == -1L || downloadId != preferences.getLong(ApkUpdaterModule.DOWNLOAD_ID, -2L)) {
      return
    }

    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // use closes the cursor; an empty cursor, such as when the download record is gone, counts as
    // not successful.
    val isSuccessful =
      manager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
        if (!cursor.moveToFirst()) {
          false
        } else {
          val statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
          cursor.getInt(statusColumn) == DownloadManager.STATUS_SUCCESSFUL
        }
      }
    if (!isSuccessful) return

    // A null URI returns before the saved ID is removed, so a later broadcast for the same ID
    // still matches.
    val apkUri = manager.getUriForDownloadedFile(downloadId) ?: return
    // Removing the ID here makes a repeated broadcast for this download return at the ID check.
    preferences.edit().remove(ApkUpdaterModule.DOWNLOAD_ID).apply()
    createChannel(context)
    // The read grant lets InstallApkActivity open the content URI that DownloadManager returned.
    val installerIntent =
      Intent(context, InstallApkActivity::class.java)
        .setData(apkUri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Request code 4102 (NOTIFICATION_ID + 1); FLAG_UPDATE_CURRENT makes a matching pending intent
    // that already exists take this intent's extras.
    val pendingIntent =
      PendingIntent.getActivity(
        context,
        NOTIFICATION_ID + 1,
        installerIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

    // The same pending intent serves both the body tap and the Install action, and auto-cancel
    // removes the notification when it is tapped.
    val notification =
      NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle("biziQ update downloaded")
        .setContentText("Tap to give permission and install the update.")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .addAction(0, "Install", pendingIntent)
        .build()

    // POST_NOTIFICATIONS is a runtime permission from API 33; without it nothing is shown, and the
    // ID has already been cleared.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    ) {
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
  }

  private fun createChannel(context: Context) {
    // Notification channels exist only from API 26, and older versions ignore the channel ID
    // passed to the builder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        "Application updates",
        NotificationManager.IMPORTANCE_HIGH
      )
    channel.description = "Notifies you when a biziQ update is ready to install"
    context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }

  companion object {
    private const val CHANNEL_ID = "biziq_updates"
    /**
     * Notifying again with this fixed ID replaces the earlier update notification.
     */
    private const val NOTIFICATION_ID = 4101
  }
}
