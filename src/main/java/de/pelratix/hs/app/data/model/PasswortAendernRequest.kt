package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/** Request-Body zum Ändern des Passworts. */
@Serializable
data class PasswortAendernRequest(
    val aktuellesPasswort: String,
    val neuesPasswort: String,
)
