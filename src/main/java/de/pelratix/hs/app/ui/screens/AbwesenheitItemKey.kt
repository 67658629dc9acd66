package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.AbwesenheitDto

// Maps a list index to the key of the item at that position.
class AbwesenheitItemKey (private val key: (AbwesenheitDto) -> Any, private val items: List<AbwesenheitDto>) : ((Int) -> Any) {
    /**
     * Index must lie within items, otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
