package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Ein Land mit Code und Name. */
@Serializable
data class LandDto(
    val code: String,
    val name: String,
)
