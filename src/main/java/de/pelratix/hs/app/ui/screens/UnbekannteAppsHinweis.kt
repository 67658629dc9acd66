package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.ui.viewmodel.UpdateViewModel

/**
 * Suspends until the view model has accepted the hint text for display.
 */
private suspend fun unbekannteAppsHinweis(updateViewModel: UpdateViewModel) {
    updateViewModel.showError("Bitte unbekannte Apps erlauben und danach erneut tippen.")
}
