/*
 * Draws one notification row in a lazy list. It looks up the notification by index, builds a
 * mark-as-read callback bound to that notification, and passes both to BenachrichtigungZeile.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.pelratix.hs.app.data.model.BenachrichtigungDto
import de.pelratix.hs.app.ui.viewmodel.BenachrichtigungViewModel

/**
 * Item content for a notification list; index must be a valid index into items.
 */
internal class BenachrichtigungItemContent(
    private val items: List<BenachrichtigungDto>,
    private val benachrichtigungViewModel: BenachrichtigungViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val benachrichtigung = items[index]
        // Remembering the callback, keyed on the view model and the notification, keeps the same
        // instance across recompositions until either changes, so the row gets a stable onMarkSeen
        // argument.
        val alsGelesenAktion =
            remember(benachrichtigungViewModel, benachrichtigung) {
                BenachrichtigungAlsGelesenAktion(benachrichtigungViewModel, benachrichtigung)
            }
        BenachrichtigungZeile(
            benachrichtigung = benachrichtigung,
            onMarkSeen = alsGelesenAktion,
        )
    }
}
