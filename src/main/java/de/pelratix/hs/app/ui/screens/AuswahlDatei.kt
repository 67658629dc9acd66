/*
 * Carries one chosen file as its name, raw bytes and an optional MIME type.
 */
package de.pelratix.hs.app.ui.screens

internal data class AuswahlDatei(
    val dateiname: String,
    val bytes: ByteArray,
    val mime: String?,
)
