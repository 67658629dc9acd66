package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Die eigene Personalakte; vorhanden ist false, wenn es keine gibt. */
@Serializable
data class PersonalSelbstDto(
    val vorhanden: Boolean = false,
    val anstellungKuerzel: String? = null,
    val anstellungsart: String? = null,
    val funktion: String? = null,
    val wochenstunden: Double? = null,
    val urlaub: UrlaubskontoDto? = null,
    val arbeitszeit: ArbeitszeitDto? = null,
    val nachweise: List<NachweisDto> = emptyList(),
)
