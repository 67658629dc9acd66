/*
 * Captures one document and, each time it is invoked, asks the view model to load that document's
 * file by id and file name.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.DokumentDto
import de.pelratix.hs.app.ui.viewmodel.DokumentViewModel

// Lädt die Datei des angeklickten Dokuments.
internal class DokumenteDateiLaden(
  private val dokumentViewModel: DokumentViewModel,
  private val dokument: DokumentDto,
) :
  () -> Unit {
  override fun invoke() {
    dokumentViewModel.ladeDatei(dokument.id, dokument.dateiname)
  }
}
