package de.pelratix.hs.app.ui.screens

/**
 * Content type that is always null, which puts every entry into the same content type.
 */
internal object NullContentTypeProvider : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
