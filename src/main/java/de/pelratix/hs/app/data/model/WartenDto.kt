package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Antwort des Long-Pollings: der nächste Cursor und die seitdem neuen Benachrichtigungen. */
@Serializable
data class WartenDto(
    val seit: String? = null,
    val neue: List<BenachrichtigungDto> = emptyList(),
)
