/*
 * Turns a key function over notifications into a lookup by list index for lazy-list keys; the
 * index must lie within items.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.BenachrichtigungDto

internal class BenachrichtigungKey(
    private val key: (BenachrichtigungDto) -> Any,
    private val items: List<BenachrichtigungDto>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
