/*
 * Serializable user record; if the JSON lacks istSuperAdmin or rechte, decoding uses false and an
 * empty list.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AktuellerBenutzerDto(
    val benutzername: String,
    val anzeigename: String,
    val istSuperAdmin: Boolean = false,
    val rechte: List<String> = emptyList(),
)
