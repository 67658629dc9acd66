package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Dienstplan einer ganzen Woche. */
@Serializable
data class DienstplanWocheDto(
    val montag: String,
    val tage: List<DienstplanTagDto> = emptyList(),
    val zeilen: List<DienstplanMitarbeiterDto> = emptyList(),
    /** Darf der abrufende Nutzer den Dienstplan verwalten? */
    val darfVerwalten: Boolean = false,
)
