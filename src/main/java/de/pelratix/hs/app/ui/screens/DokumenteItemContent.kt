/*
 * Renders each document as a DokumentKarte whose click loads its file. The item is cast to
 * DokumentDto, and the DokumenteDateiLaden callback is remembered with the view model and document
 * as keys, so it is rebuilt only when either changes.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.pelratix.hs.app.data.model.DokumentDto
import de.pelratix.hs.app.ui.viewmodel.DokumentViewModel

// Zeileninhalt der Dokumentliste; ein Klick lädt die Datei.
internal class DokumenteItemContent(
  private val items: List<*>,
  private val dokumentViewModel: DokumentViewModel,
) {
  @Composable
  fun invoke(scope: LazyItemScope, idx: Int) {
    val dokument = items[idx] as DokumentDto
    DokumentKarte(
      dokument,
      remember(dokumentViewModel, dokument) { DokumenteDateiLaden(dokumentViewModel, dokument) },
    )
  }
}
