/*
 * Serializable record whose fields are all strings.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VerlaufEintragDto(
    val id: String,
    val art: String,
    val titel: String,
    val detail: String? = null,
    val person: String? = null,
    val zeitpunkt: String
)
