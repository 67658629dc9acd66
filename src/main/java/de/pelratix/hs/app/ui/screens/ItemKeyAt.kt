package de.pelratix.hs.app.ui.screens

/** Lambda-Klasse statt Lambda fuer items(key = ...) mit Schluessel-Extraktion. */
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be valid for the captured list; otherwise the list access throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
