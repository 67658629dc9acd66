package de.pelratix.hs.app.ui.screens

// Lazy list items without a specific content type
object DefaultContentType2 : (Any?) -> Nothing? {
    /**
     * Always null, so all items share one content type.
     */
    override operator fun invoke(item: Any?) = null
}
