/*
 * Carries the server's version and the minimum app version as decoded JSON, plus optional
 * app-support fields.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Without defaults, serverVersion and minAppVersion are required, so decoding fails when either is
 * missing.
 */
@Serializable
data class ServerVersionDto(
    val serverVersion: String,
    val minAppVersion: String,

    // Optionale Felder (null, wenn nicht geliefert)
    val appVersion: String? = null,
    val appUnterstuetzt: Boolean? = null
)
