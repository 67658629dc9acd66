package de.pelratix.hs.app.ui.screens

/**
 * Returning null for every item lets the list fall back to its default keys.
 */
internal object NullKeyProvider : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
