/*
 * Adapts a per-item content-type function into an index lookup over a fixed list.
 */
package de.pelratix.hs.app.ui.screens

internal class ContentTypeOfItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws IndexOutOfBoundsException and does not return null.
        return contentType(items[index])
    }
}
