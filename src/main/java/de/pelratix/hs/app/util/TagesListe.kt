package de.pelratix.hs.app.util

import de.pelratix.hs.app.data.model.AuftragDto

/** Eine Sektion der Tagesliste mit ihren Aufträgen. */
data class TagesListe(
    val gruppe: TagesGruppe,
    val auftraege: List<AuftragDto>,
)
