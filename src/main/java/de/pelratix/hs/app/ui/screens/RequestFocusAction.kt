package de.pelratix.hs.app.ui.screens

import androidx.compose.ui.focus.FocusRequester

internal class RequestFocusAction(private val fokus: FocusRequester) {
    /**
     * Errors from requestFocus are dropped, so calling this never throws.
     */
    suspend operator fun invoke() {
        // Focus may not be attachable yet; failures are ignored
        runCatching { fokus.requestFocus() }
    }
}
