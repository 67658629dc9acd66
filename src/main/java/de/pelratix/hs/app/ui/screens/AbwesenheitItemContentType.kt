package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.AbwesenheitDto

// Maps a list index to the content type of the item at that position.
class AbwesenheitItemContentType (private val contentType: (AbwesenheitDto) -> Any?, private val items: List<AbwesenheitDto>) : ((Int) -> Any?) {
    /**
     * Index must lie within items. The content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
