/*
 * Renders the lazy-list row at an index: the item is cast to AuftragDto and wrapped in
 * SwipeAktionen with the route and call callbacks, around an AuftragZeile whose click forwards the
 * order's id.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.pelratix.hs.app.data.model.AuftragDto

class ItemContent(
    private val items: List<Any?>,
    private val oeffneRoute: (String) -> Unit,
    private val ruft: (String) -> Unit,
    private val onAuftragClick: (String) -> Unit,
    private val nurEigene: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any item that is not an AuftragDto makes this cast throw ClassCastException.
        val auftrag = items[index] as AuftragDto
        SwipeAktionen(auftrag, oeffneRoute, ruft) {
            AuftragZeile(auftrag, false, !nurEigene.value) {
                onAuftragClick(auftrag.id)
            }
        }
    }
}
