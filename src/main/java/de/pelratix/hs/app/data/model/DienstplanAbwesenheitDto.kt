/*
 * Plain serializable record with an id, type, von/bis range strings and display labels; no logic
 * beyond its default values.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * On decoding, id, typ, typAnzeigename, von and bis must be present, while omitted fields take the
 * declared defaults.
 */
@Serializable
data class DienstplanAbwesenheitDto(
    val id: String,
    val typ: String,
    val typAnzeigename: String,
    val von: String,
    val bis: String,
    val statusAnzeigename: String = "Genehmigt",
    val notiz: String? = null,
    val detailsFreigegeben: Boolean = false,
    val tagesanteil: String = "GANZTAEGIG",
    val tagesanteilAnzeigename: String = "ganztägig",
)
