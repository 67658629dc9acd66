/*
 * Pairs an optional Auftrag id with an optional Taetigkeit; both default to null.
 */
package de.pelratix.hs.app.ui.screens

internal data class Bezug(
    val auftragId: String? = null,
    val taetigkeit: String? = null,
)
