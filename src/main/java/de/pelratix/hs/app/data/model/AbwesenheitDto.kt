/*
 * Holds one absence record as decoded from JSON, keeping dates and status codes as raw strings
 * beside their display names.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the JSON; missing any other field makes decoding fail.
 */
@Serializable
public data class AbwesenheitDto(
    val id:                   String,
    val typ:                  String,
    val typAnzeigename:       String,
    val von:                  String,
    val bis:                  String,
    val status:               String,
    val statusAnzeigename:    String,
    val notiz:                String? = null,
    val beantragtAm:          String,
    val tagesanteil:          String = "GANZTAEGIG",
    val tagesanteilAnzeigename: String = "ganztägig",
    val arbeitstage:          Double = 0.0,
)
