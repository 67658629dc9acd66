/*
 * Serializable pair of token and user name; decoding fails if either field is missing.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnmeldeAntwort(
    val token: String,
    val benutzername: String,
)
