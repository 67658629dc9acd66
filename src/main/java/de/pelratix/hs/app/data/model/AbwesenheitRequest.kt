/*
 * Serializable payload that requires typ, von and bis; notiz and tagesanteil may be omitted and
 * then default to null.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AbwesenheitRequest(
    val typ: String,
    val von: String,
    val bis: String,
    val notiz: String? = null,
    val tagesanteil: String? = null,
)
