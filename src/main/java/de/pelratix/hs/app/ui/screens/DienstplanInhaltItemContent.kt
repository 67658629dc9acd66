/*
 * Builds one card row per employee for the selected day. The item at the given index is cast to
 * DienstplanMitarbeiterDto and handed to MitarbeiterDienstplanKarte together with the day's date
 * and the order click callback. Clicking a shift stores it in the shared geoeffneteSchicht state.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.data.model.DienstplanMitarbeiterDto
import de.pelratix.hs.app.data.model.DienstplanSchichtDto
import de.pelratix.hs.app.data.model.DienstplanTagDto

// Zeileninhalt der Mitarbeiterliste für den gewählten Tag.
internal class DienstplanInhaltItemContent(
  private val items: List<*>,
  private val gewaehlterTag: DienstplanTagDto,
  private val onAuftragClick: (AuftragDto) -> Unit,
  private val geoeffneteSchicht: MutableState<DienstplanSchichtDto?>,
) {
  @Composable
  fun invoke(scope: LazyItemScope, idx: Int) {
    val mitarbeiter = items[idx] as DienstplanMitarbeiterDto
    // The remembered callback is created once for this item slot and reused on recomposition.
    MitarbeiterDienstplanKarte(
      mitarbeiter,
      gewaehlterTag.datum,
      onAuftragClick,
      remember { DienstplanInhaltSchichtOeffnen(geoeffneteSchicht) },
    )
  }
}
