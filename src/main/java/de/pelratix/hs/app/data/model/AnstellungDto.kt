/*
 * Serializable record in which missing keys decode to defaults: empty strings for anstellungsart
 * and kuerzel, and null for the rest.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnstellungDto(
    val anstellungsart: String = "",
    val kuerzel: String = "",
    val funktion: String? = null,
    val personalnummer: String? = null,
    val eintrittAm: String? = null,
    val wochenstunden: Double? = null,
)
