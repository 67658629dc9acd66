/*
 * A closed set of report-creation states, so a when expression over it can cover every case
 * without an else branch.
 */
package de.pelratix.hs.app.ui.viewmodel

/**
 * Zustand beim Anlegen eines Berichts.
 */
sealed class AnlegenZustand {
    data object Idle : AnlegenZustand()
    data class Laeuft(val text: String) : AnlegenZustand()
    data class Fertig(val berichtId: String, val meldung: String) : AnlegenZustand()
    data class Fehler(val meldung: String) : AnlegenZustand()
}
