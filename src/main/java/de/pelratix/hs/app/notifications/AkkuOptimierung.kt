package de.pelratix.hs.app.notifications

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Hilfe zur systemseitigen Akku-Sparfunktion. Damit Sofort-Benachrichtigungen
 * zuverlässig ankommen, kann die App von der Akku-Optimierung ausgenommen werden.
 */
object AkkuOptimierung {

    /** Ist die App von der Akku-Optimierung ausgenommen? */
    fun ausgenommen(context: Context): Boolean {
        val pm = context.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as not exempt, so callers see false rather than null.
        return pm?.isIgnoringBatteryOptimizations(context.packageName) == true
    }

    /**
     * Öffnet den Dialog zur Akku-Ausnahme für diese App.
     * Kann der Dialog nicht starten, wird stattdessen die allgemeine
     * Akku-Liste geöffnet.
     */
    fun anfragen(context: Context) {
        // The "package:" URI names this app, so the dialog asks about it alone.
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // If the system refuses the direct request dialog, the general battery list is opened
        // instead; a failure there too is swallowed, so the call never throws.
        runCatching { context.startActivity(intent) }.onFailure {
            runCatching {
                context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }
    }
}
