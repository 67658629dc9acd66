package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Anzahl der ungelesenen Benachrichtigungen. */
@Serializable
data class UngeleseneBenachrichtigungenDto(
    val anzahl: Long = 0L,
)
