/*
 * Serializable record in which only titel and gueltigBis must be present; any other missing key
 * takes its default.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NachweisDto(
    val titel: String,
    val art: String = "",
    val gueltigBis: String,
    val tageBis: Long = 0,
    val abgelaufen: Boolean = false,
    val bald: Boolean = false,
)
