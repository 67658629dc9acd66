package de.pelratix.hs.app.ui.screens

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/**
 * Internal to the module. code is a Long, so values beyond the Int range fit.
 */
internal data class AppVersionInfo(
    val name: String,
    val code: Long
)

/** Liest Name und Code der installierten App-Version. */
internal object AppVersionsinfo {
    fun laden(context: Context): AppVersionInfo {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return AppVersionInfo(info.versionName.orEmpty(), PackageInfoCompat.getLongVersionCode(info))
    }
}
