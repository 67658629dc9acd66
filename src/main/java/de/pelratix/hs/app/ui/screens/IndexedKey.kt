/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package de.pelratix.hs.app.ui.screens

class IndexedKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
