package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Eine Tätigkeit ohne Auftragsbezug; der Schlüssel geht als StempelRequest.taetigkeit an den Server. */
@Serializable
data class TaetigkeitDto(
    val schluessel: String,
    val anzeigename: String,
)
