/*
 * Maps a list index to the content type of that item.
 */
package de.pelratix.hs.app.ui.screens

/** Lambda-Klasse statt Lambda fuer items(contentType = ...). */
class ItemTypAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws when index is outside items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
