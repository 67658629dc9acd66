package de.pelratix.hs.app.ui.screens

class IndexedContentType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must be within items; the content type comes from the item at that position.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
