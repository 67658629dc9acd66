/*
 * Binds one report to the view model's download call, so the card only supplies the chosen
 * download type.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.BerichtDownloadArt
import de.pelratix.hs.app.data.model.MontageberichtDto
import de.pelratix.hs.app.ui.viewmodel.MontageberichtViewModel

/** Lambda-Klasse statt Lambda fuer lokales remember in der Berichtskarte. */
internal class DownloadArtAuswahl(
    private val viewModel: MontageberichtViewModel,
    private val bericht: MontageberichtDto,
) : (BerichtDownloadArt) -> Unit {
    override fun invoke(art: BerichtDownloadArt) {
        // The whole report object is passed here, not just its id.
        viewModel.download(bericht, art)
    }
}
