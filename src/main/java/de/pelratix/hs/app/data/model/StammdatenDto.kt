/*
 * Carries a record of mostly optional string fields plus a LandDto list and an optional
 * AnstellungDto, with defaults for every field.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills any key missing from the input with these defaults, so a partial
 * payload still decodes.
 */
@Serializable
data class StammdatenDto(
    val anzeigename: String = "",
    val personalakte: Boolean = false,
    val geburtsdatum: String? = null,
    val strasse: String? = null,
    val plz: String? = null,
    val ort: String? = null,
    val land: String = "DE",
    val telefon: String? = null,
    val email: String? = null,
    val notfallName: String? = null,
    val notfallTelefon: String? = null,
    val laender: List<LandDto> = emptyList(),
    val anstellung: AnstellungDto? = null,
)
