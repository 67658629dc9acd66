package de.pelratix.hs.app.util

/** Kurze Teambezeichnung für Zuweisungen; doppelte Präfixe vermeiden. */
fun teamBezeichnung(name: String): String =
    if (name.startsWith("team", ignoreCase = true)) name else "Team $name"
