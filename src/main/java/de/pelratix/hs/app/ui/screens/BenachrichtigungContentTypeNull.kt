/*
 * Content-type function that returns null for every notification, so all items share one content
 * type.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.BenachrichtigungDto

internal object BenachrichtigungContentTypeNull : (BenachrichtigungDto) -> Nothing? {
    override fun invoke(benachrichtigungDto: BenachrichtigungDto): Nothing? = null
}
