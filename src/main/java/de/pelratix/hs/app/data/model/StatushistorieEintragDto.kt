package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Ein Eintrag der Statushistorie; ohne alten Status steht er für das Anlegen des Auftrags. */
@Serializable
data class StatushistorieEintragDto(
    val id: String,
    val alterStatus: String? = null,
    val neuerStatus: String,
    val grund: String? = null,
    val geaendertVonName: String? = null,
    val geaendertAm: String,
)
