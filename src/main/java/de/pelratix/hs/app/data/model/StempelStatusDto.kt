package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Aktueller Stempel-Status.
 */
@Serializable
data class StempelStatusDto(
    val eingestempelt: Boolean = false,
    val pausenAktiv: Boolean = false,
    val seit: String? = null,
    val pausenSeit: String? = null,
    val pausenMinuten: Long = 0L,
    val auftragId: String? = null,
    val auftragsnummer: String? = null,
    val taetigkeit: String? = null,
    val taetigkeitAnzeigename: String? = null,
    /** true, wenn der Mitarbeiter gerade abwesend ist. */
    val abwesend: Boolean = false,
    /** Anzeigbarer Hinweis zur Abwesenheit. */
    val abwesenheitHinweis: String? = null,
    /** Abwesenheiten des Mitarbeiters. */
    val abwesenheiten: List<AbwesenheitKurzDto> = emptyList(),
)
