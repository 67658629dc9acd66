/*
 * Hands an update APK to the system package installer. If the app may not install packages yet, it
 * opens this app's settings page for unknown sources instead, so nothing is installed in that
 * case. Every error comes back as a failed Result rather than a thrown exception.
 */
package de.pelratix.hs.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/** Startet eine Update-APK per Android-Paketinstaller. */
object ApkInstaller {

    /**
     * Success outcomes of install. STARTED means the installer chooser was launched.
     * SETTINGS_REQUIRED means only the permission page was opened, and install has to be called
     * again later.
     */
    enum class InstallAction {
        STARTED,
        SETTINGS_REQUIRED
    }

    fun install(context: Context, file: File): Result<InstallAction> {
        if (!file.isFile) {
            return Result.failure(IOException("Update-Datei ist nicht vorhanden."))
        }
        if (!context.packageManager.canRequestPackageInstalls()) {
            return openInstallSettings(context)
        }
        return try {
            // Throws if the file lies outside the provider's configured paths, and the catch below
            // turns that into a failure.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(intent, "Update installieren").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Result.success(InstallAction.STARTED)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun openInstallSettings(context: Context): Result<InstallAction> {
        return try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Result.success(InstallAction.SETTINGS_REQUIRED)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
