package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.util.TagesGruppe

/**
 * Item content for a lazy list of Auftraege, built from a list index; the caller must keep index
 * within items or the lookup throws.
 */
internal class AuftragListItemContent(
    private val items: List<AuftragDto>,
    private val oeffneRoute: (String) -> Unit,
    private val ruft: (String) -> Unit,
    private val gruppe: TagesGruppe,
    private val onAuftragClick: (AuftragDto) -> Unit,
    private val nurEigene: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val auftrag = items[index]
        // The swipe actions and the item content both act on the same entry, so the wrapped
        // content always matches the swiped order.
        SwipeAktionen(
            dto = auftrag,
            oeffneRoute = oeffneRoute,
            ruft = ruft,
        ) {
            AuftragAktionenInhalt(
                auftrag = auftrag,
                gruppe = gruppe,
                onAuftragClick = onAuftragClick,
                nurEigene = nurEigene,
            )
        }
    }
}
