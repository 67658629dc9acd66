package de.pelratix.hs.app.util

/** Termin-Anzeige einer Kartenzeile inkl. Überfälligkeits-/Heute-Markierung. */
data class TerminAnzeige(
    val tag: String,
    val uhrzeit: String,
    val ueberfaellig: Boolean,
    val heute: Boolean,
)
