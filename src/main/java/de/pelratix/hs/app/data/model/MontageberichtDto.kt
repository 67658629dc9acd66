/*
 * Holds one Montagebericht record as a serializable data class whose fields are plain values with
 * no logic of their own.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, erstelltAm or bearbeitetAm is missing; any other absent property takes its
 * default, such as 0, false or null.
 */
@Serializable
data class MontageberichtDto(
    val id: String,
    val stunden: Double = 0.0,
    val beschreibung: String = "",
    val erstellerName: String = "",
    val erstelltAm: String,
    val bearbeitetAm: String,
    val anzahlVorher: Int = 0,
    val anzahlWaehrend: Int = 0,
    val anzahlNachher: Int = 0,
    val unterschrieben: Boolean = false,
    val unterschriftTyp: String? = null,
    val unterschriftName: String? = null,
    val unterschriftAm: String? = null,
    val gegenUnterschrieben: Boolean = false,
    val gegenName: String? = null,
    val gegenTyp: String? = null,
    val gegenAm: String? = null,
    val gegenVermerk: String? = null,
    val gegenVermerkText: String? = null,
    val unterschriftPerLinkErlaubt: Boolean = false
)
