package de.pelratix.hs.app.ui.screens

/** Lambda-Klasse statt Lambda fuer den Standardwert von items(contentType = ...), liefert immer null. */
object ItemTypNull : (Any) -> Any? {
    /**
     * Returns null for every item, which puts all items into a single shared content type.
     */
    override fun invoke(item: Any) = null
}
