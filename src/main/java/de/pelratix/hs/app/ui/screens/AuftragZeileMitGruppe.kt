/*
 * Binds one order and its day group so that invoking it renders AuftragZeile with the group's
 * zeigtTag flag and the negated nurEigene value, and a click forwards the order's id.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.util.TagesGruppe

internal class AuftragZeileMitGruppe(
    private val auftrag: AuftragDto,
    private val gruppe: TagesGruppe,
    private val onAuftragClick: (String) -> Unit,
    private val nurEigene: State<Boolean>
) {
    @Composable
    operator fun invoke() {
        AuftragZeile(
            auftrag, gruppe.zeigtTag, !nurEigene.value
        ) { onAuftragClick(auftrag.id) }
    }
}
