/*
 * Shows the error's message in a snackbar and suspends until it closes; a null message gets a
 * fixed fallback text.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showNavigationError(
    snackbarHostState: SnackbarHostState,
    error: Throwable
) {
    snackbarHostState.showSnackbar(error.message ?: "Navigation konnte nicht geöffnet werden")
}
