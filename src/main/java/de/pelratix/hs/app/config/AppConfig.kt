package de.pelratix.hs.app.config

/**
 * Zentrale Betriebs-Konfiguration der App.
 *
 * `INITIAL_SERVER_URL` ist leer; die Server-URL wird dann zur Laufzeit
 * eingerichtet. Für eigene Test-Builds kann hier ein Default-Wert gesetzt werden.
 */
object AppConfig {
    /** Optionaler Default-Wert für Entwickler-/Test-Builds. Produktion: leer. */
    const val INITIAL_SERVER_URL: String = ""
    const val HTTP_FALLBACK_ERLAUBT: Boolean = true
}
