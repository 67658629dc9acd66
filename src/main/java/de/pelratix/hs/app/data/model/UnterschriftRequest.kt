package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

// === Unterschrift ===

@Serializable
data class UnterschriftRequest(
    val unterschriftName: String,
    val unterschriftBild: String,
    val typ: String = "MONTEUR"
)
