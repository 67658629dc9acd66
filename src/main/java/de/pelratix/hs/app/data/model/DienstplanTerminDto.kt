/*
 * Carries one serializable record whose four defaulted fields fill in when decoded input omits
 * them.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, auftragsnummer and termin, which have no defaults; termin stays an
 * unparsed string.
 */
@Serializable
data class DienstplanTerminDto(
    val id: String,
    val auftragsnummer: String,
    val kundeName: String = "",
    val termin: String,
    val status: String = "",
    val statusAnzeigename: String = "",
    val detailsFreigegeben: Boolean = false,
)
