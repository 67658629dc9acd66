package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Request zum Bearbeiten von Stunden und Beschreibung eines Montageberichts.
 */
@Serializable
data class MontageberichtBearbeitenRequest(
    val stunden: Double,
    val beschreibung: String = "",
)
