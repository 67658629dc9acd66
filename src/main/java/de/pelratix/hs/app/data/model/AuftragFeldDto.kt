/*
 * Serializable pair of a field name and its string value.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuftragFeldDto(
    val name: String,
    val wert: String
)
