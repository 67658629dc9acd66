/*
 * Keeps two local settings in a private SharedPreferences file. The navigation target is stored as
 * the enum constant's name. The instant-notification flag defaults to true. Changing the flag also
 * starts or stops BenachrichtigungsDienst right away, not only on the next read.
 */
package de.pelratix.hs.app.notifications

import android.content.Context
import de.pelratix.hs.app.util.NavigationsZiel

/**
 * Lokale Einstellungen (Navigationsziel, sofortige Benachrichtigungen).
 */
object Einstellungen {

    private const val PREFS = "hs_app_einstellungen"
    private const val NAVIGATION = "navigations_ziel"
    private const val SOFORT = "sofort_benachrichtigungen"

    /** Fehlender oder unbekannter gespeicherter Wert ergibt [NavigationsZiel.IN_APP]. */
    fun navigationsZiel(context: Context): NavigationsZiel = runCatching {
        val gespeichert = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(NAVIGATION, null)
        // A missing value becomes "", which valueOf rejects just like an unknown name. runCatching
        // turns that IllegalArgumentException into the default.
        NavigationsZiel.valueOf(gespeichert.orEmpty())
    }.getOrDefault(NavigationsZiel.IN_APP)

    fun setNavigationsZiel(context: Context, ziel: NavigationsZiel) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(NAVIGATION, ziel.name).apply()
    }

    /** Standard: aktiv. */
    fun sofortBenachrichtigungen(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(SOFORT, true)

    /** Speichert die Einstellung und startet bzw. stoppt den [BenachrichtigungsDienst]. */
    fun setSofortBenachrichtigungen(context: Context, aktiv: Boolean) {
        // apply writes to disk later, but the in-memory value changes at once. The service started
        // or stopped below therefore already reads the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(SOFORT, aktiv).apply()
        if (aktiv) BenachrichtigungsDienst.startenWennMoeglich(context)
        else BenachrichtigungsDienst.stoppen(context)
    }
}
