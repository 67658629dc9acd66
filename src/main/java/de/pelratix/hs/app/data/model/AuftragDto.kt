/*
 * Holds one order with its customer, assignment and custom field data for serialization, and
 * derives a combined postal-code/city text and a parsed status.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only id, auftragsnummer and status lack defaults, so input missing any of them fails to decode.
 */
@Serializable
data class AuftragDto(
    val id: String,
    val auftragsnummer: String,
    val auftraggeberName: String = "",
    val kundeName: String = "",
    val kundeAdresse: String? = null,
    val ticketnummerAuftraggeber: String? = null,
    val beschreibung: String = "",
    val status: String,
    val termin: String? = null,
    val zugewiesenAnBenutzername: String? = null,
    val kundeStrasse: String? = null,
    val kundePlz: String? = null,
    val kundeOrt: String? = null,
    val kundeLand: String? = null,
    val kundeAnsprechpartner: String? = null,
    val kundeTelefon: String? = null,
    val kundeEmail: String? = null,
    val notizen: String? = null,
    val auftragsnummerAuftraggeber: String? = null,
    val teamName: String? = null,
    val felder: List<AuftragFeldDto> = emptyList()
) {
    /**
     * Nulls are dropped before joining, so "12345" with a null kundeOrt gives "12345", and both
     * null give "".
     */
    val plzOrt: String get() = listOfNotNull(kundePlz, kundeOrt).joinToString(" ")

    /**
     * Parsed again on every read, with no backing field.
     */
    val statusEnum: AuftragStatus get() = AuftragStatus.fromString(status)
}
