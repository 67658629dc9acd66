package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Wire-Format eines Unterzeichners (`name`, `typ`, `gruppe`, `label`).
 *
 * `gruppe` ist standardmäßig leer, `label` fällt auf `name` zurück.
 */
@Serializable
data class UnterzeichnerDto(
    val name: String,
    val typ: String,
    val gruppe: String = "",
    val label: String = name,
)
