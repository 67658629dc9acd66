package de.pelratix.hs.app.ui.screens

object AbwesenheitItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores the item and always yields null, so it supplies no key of its own.
     */
    override fun invoke(item: Any?): Any? = null
}
