/*
 * Wraps marking a single notification as read into a no-argument callback, the form a row's
 * onMarkSeen handler takes.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.BenachrichtigungDto
import de.pelratix.hs.app.ui.viewmodel.BenachrichtigungViewModel

internal class BenachrichtigungAlsGelesenAktion(
    private val benachrichtigungViewModel: BenachrichtigungViewModel,
    private val benachrichtigung: BenachrichtigungDto,
) : () -> Unit {
    /**
     * The trailing let { } discards whatever alsGelesen returns, so invoke returns Unit as the ()
     * -> Unit type requires.
     */
    override fun invoke() = benachrichtigungViewModel.alsGelesen(benachrichtigung.id).let { }
}
