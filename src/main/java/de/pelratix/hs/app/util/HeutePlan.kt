/*
 * Bundles a list of AuftragDto entries, an optional naechster entry and an erledigt count; offen
 * is the list size minus erledigt.
 */
package de.pelratix.hs.app.util

import de.pelratix.hs.app.data.model.AuftragDto

data class HeutePlan(
    val eintraege: List<AuftragDto>,
    val naechster: AuftragDto?,
    val erledigt: Int,
) {
    val offen: Int get() = eintraege.size - erledigt
}
