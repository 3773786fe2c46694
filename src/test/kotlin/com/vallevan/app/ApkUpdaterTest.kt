/*
 * Robolectric tests of the in-app updater. The test calls downloadLatest through the React host,
 * as the JavaScript would, while shadowed DownloadManager, NotificationManager and package manager
 * play the system. The download id stored in the module's shared preferences links the two halves:
 * enqueueing saves it, and the completion receiver clears it once that download succeeds.
 * InstallApkActivity is then driven through its lifecycle to check the permission detour before
 * the installer opens.
 */
package com.vallevan.app

import android.Manifest
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val prefs = app.getSharedPreferences(ApkUpdaterModule.PREFS, Context.MODE_PRIVATE)

  /**
   * The promise resolves the id as a Double, like any JavaScript number, so it is narrowed back to
   * Long to look up the queued request.
   */
  private fun download(status: Int = DownloadManager.STATUS_SUCCESSFUL): Long {
    val id = (app.reactHost.call("ApkUpdater", "downloadLatest").value as Double).toLong()
    // Sets the status the shadow reports when the receiver later queries this id; the default
    // marks it successful, so download must run before complete.
    shadowOf(downloads.getRequest(id)).status = status
    return id
  }

  private fun complete(id: Long?) {
    val intent = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    // A null id sends the broadcast with no id extra at all, covering a receiver that finds none.
    if (id != null) intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
    app.sendBroadcast(intent)
    // Broadcasts are delivered on the main looper, so idling it makes the receiver run before the
    // caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun downloadLatestEnqueuesTheApkAndStoresItsId() {
    val id = download()
    val request = shadowOf(downloads.getRequest(id))
    assertEquals(Uri.parse(ApkUpdaterModule.APK_URL), request.uri)
    assertEquals("biziQ update", request.title)
    assertEquals("Downloading the latest application", request.description)
    assertEquals(ApkUpdaterModule.APK_MIME_TYPE, request.mimeType)
    val folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    assertEquals(Uri.fromFile(folder!!.resolve("biziQ-update.apk")), request.destination)
    // The -2 fallback only appears if no id was saved, so the assertion fails then.
    assertEquals(id, prefs.getLong(ApkUpdaterModule.DOWNLOAD_ID, -2L))
  }

  @Test
  fun downloadLatestRejectsWhenTheRequestCannotBeMade() {
    // The downloads folder is taken by a file, so the destination cannot be set.
    app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.apply { delete() }.writeText("")
    val result = app.reactHost.call("ApkUpdater", "downloadLatest")
    assertEquals("DOWNLOAD_FAILED", result.code)
    assertEquals(0, downloads.requestCount)
  }

  @Test
  fun completedDownloadPostsTheInstallNotification() {
    // Posting needs this runtime permission; the next test shows nothing is posted without it.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val id = download()
    complete(id)
    assertFalse(prefs.contains(ApkUpdaterModule.DOWNLOAD_ID))
    assertEquals("biziq_updates", notifications.notificationChannels.single().id)
    val notification = notifications.allNotifications.single()
    val open = shadowOf(notification.contentIntent).savedIntent
    assertEquals(InstallApkActivity::class.java.name, open.component?.className)
    assertEquals("content://downloads/all_downloads/$id", open.dataString)
    assertEquals("Install", notification.actions.single().title)
    // Tapping the notification and its Install button fire the same PendingIntent.
    assertEquals(notification.contentIntent, notification.actions.single().actionIntent)
  }

  @Test
  fun otherMissingOrFailedDownloadsAndNoPermissionPostNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val id = download(DownloadManager.STATUS_FAILED)
    // Completions for another id and with no id are ignored, and the failed completion that
    // follows clears nothing, so the stored id survives all three.
    complete(id + 1)
    complete(null)
    complete(id)
    assertEquals(id, prefs.getLong(ApkUpdaterModule.DOWNLOAD_ID, -2L))
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // download() stores a fresh id first; its success clears the id even though, without
    // permission, no notification is posted.
    complete(download())
    assertFalse(prefs.contains(ApkUpdaterModule.DOWNLOAD_ID))
    assertEquals(0, notifications.size())
  }

  /**
   * setup() takes the activity through create, start and resume, carrying the given data URI,
   * which may be null.
   */
  private fun install(uri: Uri?) = Robolectric.buildActivity(
    InstallApkActivity::class.java,
    Intent(app, InstallApkActivity::class.java).setData(uri),
  ).setup()

  @Test
  fun installAsksForLeaveThenOpensTheInstaller() {
    val apk = Uri.parse("content://downloads/all_downloads/0")
    val pm = shadowOf(app.packageManager)
    // While installs from this app are not allowed, the activity opens the per-app unknown-sources
    // screen and stays.
    pm.setCanRequestPackageInstalls(false)
    val controller = install(apk)
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.vallevan.app", settings.dataString)
    // Each return to the activity re-checks the permission on resume; still denied, it keeps
    // waiting.
    controller.pause().resume()
    assertFalse(controller.get().isFinishing)
    pm.setCanRequestPackageInstalls(true)
    controller.pause().resume()
    val installer = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals(apk, installer.data)
    assertEquals(ApkUpdaterModule.APK_MIME_TYPE, installer.type)
    // The installer is handed the content URI and must get read access to it.
    assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertTrue(controller.get().isFinishing)
  }

  @Test
  fun installWithoutUriJustCloses() {
    // Install permission is granted, so the missing URI is the only reason to close.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertTrue(install(null).get().isFinishing)
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
