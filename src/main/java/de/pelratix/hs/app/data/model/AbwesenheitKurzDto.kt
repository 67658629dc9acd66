/*
 * Serializable record pairing the typ and status codes with their display names, plus von and bis;
 * tagesanteilAnzeigename falls back to "ganztägig" when missing from input.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AbwesenheitKurzDto(
    val typ: String,
    val typAnzeigename: String,
    val von: String,
    val bis: String,
    val status: String,
    val statusAnzeigename: String,
    val tagesanteilAnzeigename: String = "ganztägig",
)
