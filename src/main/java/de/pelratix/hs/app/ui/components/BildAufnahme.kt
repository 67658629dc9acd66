package de.pelratix.hs.app.ui.components

/** Startet Aufnahme oder Auswahl. */
class BildAufnahme(
    val kamera: () -> Unit,
    val galerie: () -> Unit,
)
