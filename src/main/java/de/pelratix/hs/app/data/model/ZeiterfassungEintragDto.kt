/*
 * Serializable record of one entry, with start and end kept as plain strings.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires id and beginn in the input; any other missing field decodes to
 * its default, null or zero.
 */
@Serializable
data class ZeiterfassungEintragDto(
    val id: String,
    val beginn: String,
    val ende: String? = null,
    val pausenMinuten: Long = 0,
    val nettoMinuten: Long = 0,
    val auftragId: String? = null,
    val auftragsnummer: String? = null,
    val taetigkeit: String? = null,
    val taetigkeitAnzeigename: String? = null,
)
