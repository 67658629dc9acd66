/*
 * Holds one document's metadata as a kotlinx-serializable data record.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only beschreibung and hochgeladenVonName may be missing when decoding; they then become null.
 */
@Serializable
data class DokumentDto(
    val id: String,
    val dateiname: String,
    val beschreibung: String? = null,
    val hochgeladenVonName: String? = null,
    val hochgeladenAm: String,
)
