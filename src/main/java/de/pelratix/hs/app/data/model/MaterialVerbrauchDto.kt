package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Erfasste Materialzeile (Materialverbrauch).
 *
 * `imBericht` kennzeichnet, ob der Verbrauch bereits in einem Bericht
 * enthalten ist.
 */
@Serializable
data class MaterialVerbrauchDto(
    val id: String,
    val bezeichnung: String,
    val artikelnummer: String? = null,
    val einheit: String = "",
    val menge: Double = 0.0,
    val erfasstVon: String? = null,
    val erfasstAm: String = "",
    val imBericht: Boolean = false,
)
