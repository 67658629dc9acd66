/*
 * Orders strings in reverse natural order by passing the arguments to compareValues swapped.
 */
package de.pelratix.hs.app.ui.screens

internal class DescendingStringComparator : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        return compareValues(right, left)
    }
}
