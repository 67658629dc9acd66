package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Die bearbeitbaren Felder der [StammdatenDto]. */
@Serializable
data class StammdatenRequest(
    val geburtsdatum: String? = null,
    val strasse: String? = null,
    val plz: String? = null,
    val ort: String? = null,
    val land: String = "DE",
    val telefon: String? = null,
    val email: String? = null,
    val notfallName: String? = null,
    val notfallTelefon: String? = null,
)
