package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Ein Vermerk des Gegenzeichners mit Art und optionalem Text. */
@Serializable
data class GegenzeichnerVermerkRequest(
    val art: String,
    val text: String? = null,
)
