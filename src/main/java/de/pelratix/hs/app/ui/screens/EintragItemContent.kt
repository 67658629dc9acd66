/*
 * Renders one entry of a lazy list by index with EintragKarte. The entry list is bound once here,
 * so each item slot needs only the index it is called with.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import de.pelratix.hs.app.data.model.ZeiterfassungEintragDto

internal class EintragItemContent(
    private val items: List<ZeiterfassungEintragDto>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The scope argument is not passed on, and an index outside items throws.
        EintragKarte(items[index])
    }
}
