package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Request-Body für einen Statuswechsel; der Grund ist optional. */
@Serializable
data class StatusAenderungRequest(
    val neuerStatus: String,
    val grund: String? = null,
)
