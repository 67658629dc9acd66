/*
 * Hands a trimmed address to an external map or navigation app and reports the outcome as a Result
 * instead of throwing. open takes either the Google Maps navigation intent or a generic geo:
 * intent shown through a chooser. It falls back to openBrowserFallback when nothing resolves or
 * startActivity throws ActivityNotFoundException. The fallback builds a web URL matching the
 * chosen target and turns any launch exception into a failure.
 */
package de.pelratix.hs.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object GeoNavigation {
    private const val GOOGLE_MAPS_PAKET = "com.google.android.apps.maps"

    fun open(
        context: Context,
        address: String,
        ziel: NavigationsZiel = NavigationsZiel.SYSTEM_AUSWAHL
    ): Result<Unit> {
        val zielText = address.trim()
        // A blank or whitespace-only address returns a failure before any intent is built, so no
        // app is started.
        if (zielText.isBlank()) {
            return Result.failure(IllegalArgumentException("Für diesen Auftrag ist keine Kundenadresse hinterlegt."))
        }

        if (ziel == NavigationsZiel.GOOGLE_MAPS) {
            val mapsUri = Uri.parse("google.navigation:q=${Uri.encode(zielText)}")
            val mapsIntent = Intent(Intent.ACTION_VIEW, mapsUri).setPackage(GOOGLE_MAPS_PAKET)
            // startActivity can still throw after a successful resolve, so the catch routes that
            // case to the browser as well.
            if (context.packageManager.resolveActivity(mapsIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return try {
                    context.startActivity(mapsIntent)
                    Result.success(Unit)
                } catch (_: ActivityNotFoundException) {
                    openBrowserFallback(context, zielText, googleMaps = true)
                }
            }
            return openBrowserFallback(context, zielText, googleMaps = true)
        }

        // Every target other than GOOGLE_MAPS takes this path; geo:0,0 with q= asks the app to
        // search the address rather than show coordinates.
        val geoUri = Uri.parse("geo:0,0?q=${Uri.encode(zielText)}")
        val geoIntent = Intent(Intent.ACTION_VIEW, geoUri)
        return if (context.packageManager.resolveActivity(geoIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            try {
                context.startActivity(Intent.createChooser(geoIntent, "Navigation öffnen"))
                Result.success(Unit)
            } catch (_: ActivityNotFoundException) {
                openBrowserFallback(context, zielText)
            }
        } else {
            openBrowserFallback(context, zielText)
        }
    }

    // Opens the route or search in a web browser when no suitable map app is available.
    private fun openBrowserFallback(context: Context, query: String, googleMaps: Boolean = false): Result<Unit> {
        val url = if (googleMaps) {
            "https://www.google.com/maps/dir/?api=1&destination=${Uri.encode(query)}"
        } else {
            "https://www.openstreetmap.org/search?query=${Uri.encode(query)}"
        }
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            Result.success(Unit)
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }
}
