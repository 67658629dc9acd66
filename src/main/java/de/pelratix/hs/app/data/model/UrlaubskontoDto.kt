/*
 * A serializable record with one required Int jahr; every other field has a default, so an absent
 * key decodes to false, null or 0.0.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * anspruch alone is nullable with a null default, so an absent value stays distinct from 0.0.
 */
@Serializable
data class UrlaubskontoDto(
    val jahr: Int,
    val festgelegt: Boolean = false,
    val anspruch: Double? = null,
    val uebertrag: Double = 0.0,
    val sonderurlaub: Double = 0.0,
    val genommen: Double = 0.0,
    val beantragt: Double = 0.0,
    val rest: Double = 0.0,
    val verfuegbar: Double = 0.0,
)
