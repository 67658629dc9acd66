/*
 * Serializable value grouping a server URL with a username and password.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserCredentials(
    val serverUrl: String,
    val username: String,
    val password: String,
)
