package de.pelratix.hs.app.notifications

import android.content.Context
import de.pelratix.hs.app.data.model.BenachrichtigungDto
import de.pelratix.hs.app.data.repository.BenachrichtigungRepository
import java.time.Duration
import java.time.LocalDateTime

/**
 * Merkt sich, welche Meldungen bereits angezeigt wurden, und meldet neue nur einmal.
 *
 * Alle Aufrufer teilen sich denselben Stand (SharedPreferences), damit keine Meldung doppelt
 * angezeigt wird.
 */
object BenachrichtigungsMonitor {

    private const val PREFS = "benachrichtigungen_angezeigt"
    private const val SCHLUESSEL_IDS = "ids"
    private const val SCHLUESSEL_STAND = "stand"
    private const val SCHLUESSEL_INIT = "initialisiert"
    private val UEBERLAPPUNG: Duration = Duration.ofMinutes(2)

    // Schützt Lese-Änderungs-Schreib-Zugriffe auf die gemerkten IDs.
    private val sperre = Any()

    /**
     * Variante für bereits abgerufene Meldungen: filtert gegen die gemerkten IDs und merkt sich
     * die neuen ungelesenen als "angezeigt". Die neuen werden zurückgegeben, älteste zuerst.
     * Atomar über [sperre] (kein Doppel-Anzeigen bei parallelen Läufen).
     */
    fun nichtAngezeigte(
        context: Context,
        kandidaten: List<BenachrichtigungDto>
    ): List<BenachrichtigungDto> = synchronized(sperre) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val gemerkt = prefs.getStringSet(SCHLUESSEL_IDS, emptySet()).orEmpty()

        // Read messages are never shown, even if not yet remembered.
        val neu = kandidaten.filter { it.id !in gemerkt && !it.gelesen }

        if (neu.isNotEmpty()) {
            // Remembered IDs only grow here; abgleichen replaces the whole set with the current
            // unread list.
            prefs.edit()
                .putStringSet(SCHLUESSEL_IDS, gemerkt + neu.map { it.id })
                .apply()
        }
        neu.sortedBy { it.erstelltAm }
    }

    /**
     * Ganzer Abgleich über das Repository: der erste Lauf liefert keinen Rückstand,
     * damit vorhandene alte Meldungen nicht schlagartig angezeigt werden.
     */
    suspend fun abgleichen(
        context: Context,
        repository: BenachrichtigungRepository
    ): List<BenachrichtigungDto> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val initialisiert = prefs.getBoolean(SCHLUESSEL_INIT, false)
        val ersterLauf = !initialisiert
        val gespeicherteMarke = prefs.getString(SCHLUESSEL_STAND, null)
        // Without initialisation or a stored mark, null asks the repository for everything; an
        // unparsable mark also yields null.
        val marke = if (!initialisiert || gespeicherteMarke == null) null else ab(gespeicherteMarke)

        // A failed fetch returns nothing and leaves all stored state untouched, so the next run
        // retries from the same mark.
        val ungelesene = repository.getUngeleseneListe(marke).getOrNull()?.filter { !it.gelesen }
            ?: return emptyList()

        return synchronized(sperre) {
            val gemerkt = prefs.getStringSet(SCHLUESSEL_IDS, emptySet()).orEmpty()
            // First run only records the current IDs and returns nothing, so existing backlog is
            // not shown at once.
            val neu = if (ersterLauf) emptyList() else ungelesene.filter { it.id !in gemerkt }

            prefs.edit()
                .putStringSet(SCHLUESSEL_IDS, ungelesene.map { it.id }.toSet())
                .putBoolean(SCHLUESSEL_INIT, true)
                .putString(
                    SCHLUESSEL_STAND,
                    ungelesene.maxByOrNull { it.erstelltAm }?.erstelltAm ?: gespeicherteMarke
                )
                .apply()

            neu.sortedBy { it.erstelltAm }
        }
    }

    // Setzt den Stand um [UEBERLAPPUNG] zurück; null bei ungültigem Format.
    private fun ab(stand: String): String? =
        runCatching { LocalDateTime.parse(stand).minus(UEBERLAPPUNG).toString() }.getOrNull()

    /**
     * Clearing also resets the initialised flag, so the next abgleichen again swallows the
     * backlog.
     */
    fun zuruecksetzen(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
