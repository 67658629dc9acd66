package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Eine Benachrichtigung, wie sie der Server liefert.
 *
 * Alle Felder sind platte Strings bzw. ein Boolean.
 *
 * @param id Eindeutige Benachrichtigungs-ID
 * @param typ Technischer Typ-Bezeichner
 * @param typAnzeigename Anzeigetext für den Benachrichtigungstyp
 * @param titel Kurzer Betreff der Benachrichtigung
 * @param text Ausführlicher Mitteilungstext
 * @param bezugTyp Typ des inhaltlich referenzierten Objekts
 * @param bezugId ID des referenzierten Objekts
 * @param gelesen `true`, wenn die Benachrichtigung bereits gelesen wurde
 * @param erstelltAm Zeitpunkt der Erstellung
 */
@Serializable
data class BenachrichtigungDto(
    val id: String,
    val typ: String,
    val typAnzeigename: String,
    val titel: String,
    val text: String,
    val bezugTyp: String? = null,
    val bezugId: String? = null,
    val gelesen: Boolean = false,
    val erstelltAm: String,
)
