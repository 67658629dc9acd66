/*
 * Sorts orders by termin; compareValues ranks a null termin first, and non-AuftragDto arguments
 * fail the cast.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.AuftragDto

internal class DienstplanScreenTerminComparator : Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int =
    compareValues((a as AuftragDto).termin, (b as AuftragDto).termin)
}
