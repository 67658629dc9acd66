/*
 * Turns a content-type function over notifications into a lookup by list index; the index must lie
 * within items, or the list access throws.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.BenachrichtigungDto

internal class BenachrichtigungContentType(
    private val contentType: (BenachrichtigungDto) -> Any?,
    private val items: List<BenachrichtigungDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
