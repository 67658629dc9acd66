/*
 * Renders each order as an AuftragTerminKarte: the item at the index is cast to AuftragDto and
 * passed on with the click callback and a constant true.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import de.pelratix.hs.app.data.model.AuftragDto

// Zeileninhalt der Auftragsliste, jeweils als Terminkarte.
internal class DienstplanScreenItemContent(
  private val items: List<*>,
  private val onAuftragClick: (AuftragDto) -> Unit,
) {
  @Composable
  fun invoke(scope: LazyItemScope, idx: Int) {
    val auftrag = items[idx] as AuftragDto
    AuftragTerminKarte(
      auftrag,
      onAuftragClick,
      true,
    )
  }
}
