/*
 * Serializable shift record whose four string fields are required; notiz and titel default to
 * null.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DienstplanSchichtDto(
    val id: String,
    val datum: String,
    val beginn: String,
    val ende: String,
    val notiz: String? = null,
    val titel: String? = null,
)
