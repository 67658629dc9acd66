/*
 * Models the map view as exactly one of three states; the loading and error states carry only a
 * message text.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.util.KartenRoute

/** Zustand der Kartenansicht (lädt, Ergebnis oder Fehler). */
internal sealed interface KartenZustand {
    data class Laedt(val text: String) : KartenZustand
    /**
     * Only ziel is required; start, route and hinweis may each be null independently of one
     * another.
     */
    data class Fertig(
        val ziel: KartenRoute.Punkt,
        val start: KartenRoute.Punkt?,
        val route: KartenRoute.Route?,
        val hinweis: String?
    ) : KartenZustand
    data class Fehler(val text: String) : KartenZustand
}
