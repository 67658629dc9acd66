/*
 * Serializable record of one image entry; all four fields are required strings.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MontageberichtBildDto(
    val id: String,
    val typ: String,
    val dateiname: String,
    val hochgeladenAm: String,
)
