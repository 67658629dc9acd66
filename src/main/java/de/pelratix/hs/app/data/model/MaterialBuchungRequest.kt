package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Materialverbrauch eintragen. */
@Serializable
data class MaterialBuchungRequest(
    val materialId: String,
    val menge: Double,
)
