package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Update-Manifest der App.
 */
@Serializable
data class AppUpdateManifestDto(
    val version: String,
    /** Dateiname der APK */
    val apkDatei: String,
    val groesse: Long = 0L,
    val sha256: String = "",
    val veroeffentlichtAm: String = "",
)
