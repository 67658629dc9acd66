package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Eine Stempelaktion (KOMMEN, GEHEN, PAUSE_START, PAUSE_ENDE, AUFTRAG_WECHSELN) mit optionalem Bezug. */
@Serializable
data class StempelRequest(
    val aktion: String?,
    val auftragId: String? = null,
    val taetigkeit: String? = null,
)
