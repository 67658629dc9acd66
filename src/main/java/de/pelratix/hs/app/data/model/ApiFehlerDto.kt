package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Fehlerantwort der API mit optionalen Fehlerfeldern.
 */
@Serializable
data class ApiFehlerDto(
    val fehler: String? = null,
    val message: String? = null,
    val error: String? = null,
)
