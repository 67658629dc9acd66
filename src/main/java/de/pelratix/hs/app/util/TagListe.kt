package de.pelratix.hs.app.util

import de.pelratix.hs.app.data.model.AuftragDto
import java.time.LocalDate

/** Ein Kalendertag mit den dort geplanten Hausbesuchen. */
data class TagListe(
    val tag: LocalDate,
    val auftraege: List<AuftragDto>,
)
