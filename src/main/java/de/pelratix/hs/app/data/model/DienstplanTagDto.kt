/*
 * Serializable day record; only datum is required, while wochentag and kurz default to empty
 * strings.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DienstplanTagDto(
    val datum: String,
    val wochentag: String = "",
    val kurz: String = "",
)
