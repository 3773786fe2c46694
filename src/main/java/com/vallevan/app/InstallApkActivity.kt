/*
 * Installs the APK whose URI arrives as the intent data. On API 26 and later, without permission
 * to install unknown apps, it opens that settings screen and retries in onResume. Otherwise it
 * hands the URI to the system installer and finishes.
 */
package com.vallevan.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

class InstallApkActivity : Activity() {
  private var apkUri: Uri? = null
  /**
   * Set only while the settings screen is pending; the onResume that follows onCreate sees it true
   * with permission still denied, so it does nothing.
   */
  private var waitingForPermission = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    apkUri = intent?.data
    continueInstallation()
  }

  override fun onResume() {
    super.onResume()
    if (!waitingForPermission) return

    // If the user comes back without granting the permission, the flag stays set and a later
    // resume checks again.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()) {
      waitingForPermission = false
      openInstaller()
    }
  }

  private fun continueInstallation() {
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      !packageManager.canRequestPackageInstalls()
    ) {
      waitingForPermission = true
      val permissionIntent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:$packageName"),
      )
      startActivity(permissionIntent)
      return
    }

    openInstaller()
  }

  private fun openInstaller() {
    // With no data URI the activity just closes without starting an installer.
    val uri = apkUri ?: run {
      finish()
      return
    }

    val installIntent = Intent(Intent.ACTION_VIEW).apply {
      setDataAndType(uri, ApkUpdaterModule.APK_MIME_TYPE)
      // Passes the read grant on so the installer can open the content URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(installIntent)
    finish()
  }
}
