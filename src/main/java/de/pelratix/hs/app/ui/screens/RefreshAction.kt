/*
 * Drives a refresh: it sets aktualisiert to true, asks the view model to reload orders with true,
 * waits 900 ms and then clears the flag.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.runtime.MutableState
import de.pelratix.hs.app.ui.viewmodel.AuftragViewModel
import kotlinx.coroutines.delay

internal class RefreshAction(
    private val auftragViewModel: AuftragViewModel,
    private val aktualisiert: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        aktualisiert.value = true
        auftragViewModel.loadAuftraege(true)
        // Keep the refresh indicator visible briefly
        delay(900)
        aktualisiert.value = false
    }
}
