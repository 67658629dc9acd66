/*
 * Serializable payload with two required strings; code and geraet default to null when absent.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AnmeldeRequest(
    val benutzername: String,
    val passwort: String,
    val code: String? = null,
    val geraet: String? = null,
)
