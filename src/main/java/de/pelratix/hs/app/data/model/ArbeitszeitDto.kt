/*
 * Holds one month's working-time figures, keyed by the monat string, as a serializable value.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take their defaults: null, 0.0 or an empty list.
 */
@Serializable
data class ArbeitszeitDto(
    val monat: String,
    val soll: Double? = null,
    val ist: Double = 0.0,
    val gutschrift: Double = 0.0,
    val saldo: Double? = null,
    val saldoJahr: Double? = null,
    val urlaubTage: Double = 0.0,
    val krankTage: Double = 0.0,
    val hinweise: List<String> = emptyList()
)
