/*
 * Holds one employee's roster entry for kotlinx.serialization, with id, display name, team, shift,
 * absence and appointment lists.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode to defaults: team "Ohne Team", false flag, empty lists.
 */
@Serializable
data class DienstplanMitarbeiterDto(
    val id: String,
    val anzeigename: String,
    val teamName: String = "Ohne Team",
    val anstellungKuerzel: String? = null,
    val istEigen: Boolean = false,
    val schichten: List<DienstplanSchichtDto> = emptyList(),
    val abwesenheiten: List<DienstplanAbwesenheitDto> = emptyList(),
    val termine: List<DienstplanTerminDto> = emptyList()
)
