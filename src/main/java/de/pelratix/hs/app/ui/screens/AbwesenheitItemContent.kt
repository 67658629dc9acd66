package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.pelratix.hs.app.data.model.AbwesenheitDto

class AbwesenheitItemContent(private val items: List<AbwesenheitDto>) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items. The scope is not used.
        val item = items[index]
        AbwesenheitKarte(item)
    }
}
