package de.pelratix.hs.app.data.model

/** Verfügbare App-Aktualisierung. */
data class UpdateInfo(
    val versionName: String,
    val tagName: String,
    val assetName: String,
    val downloadUrl: String,
    val sizeBytes: Long,
    val sha256: String = "", // erwartete SHA-256-Prüfsumme, standardmäßig leer
)
