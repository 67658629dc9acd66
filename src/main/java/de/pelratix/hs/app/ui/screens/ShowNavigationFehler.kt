package de.pelratix.hs.app.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showNavigationFehler(
    snackbarHost: SnackbarHostState,
    fehler: Throwable,
) {
    // Falls back to a fixed text when the throwable has no message.
    snackbarHost.showSnackbar(fehler.message ?: "Navigation konnte nicht geöffnet werden")
}
