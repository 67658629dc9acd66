/*
 * Enumerates where navigation to a house visit can start, each entry holding a display name and a
 * one-line description that a selection screen can show.
 */
package de.pelratix.hs.app.util

/** Wohin beim Start der Navigation zu einem Hausbesuch gewechselt wird. */
enum class NavigationsZiel(
    val anzeigename: String,
    val beschreibung: String,
) {
    IN_APP(
        anzeigename = "In der App",
        beschreibung = "Karte und Route direkt in Hausservice-Desk",
    ),
    GOOGLE_MAPS(
        anzeigename = "Google Maps",
        beschreibung = "Startet die Routenführung in Google Maps",
    ),
    SYSTEM_AUSWAHL(
        anzeigename = "Auswahl des Systems",
        beschreibung = "Android fragt, welche Karten-App geöffnet wird",
    ),
}
