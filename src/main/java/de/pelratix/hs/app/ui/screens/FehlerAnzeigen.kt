package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.ui.viewmodel.UpdateViewModel

private suspend fun fehlerAnzeigen(updateViewModel: UpdateViewModel, error: Throwable) {
    // A throwable without a message falls back to the fixed German text instead of showing an
    // empty error.
    updateViewModel.showError(error.message ?: "Update konnte nicht geöffnet werden")
}
