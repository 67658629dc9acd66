/*
 * Serializable material record; absent optional fields decode to null, "Stk" and 0.0.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MaterialDto(
    val id: String,
    val bezeichnung: String,
    val artikelnummer: String? = null,
    val einheit: String = "Stk",
    val bestand: Double = 0.0
)
