package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.MontageberichtDto
import de.pelratix.hs.app.ui.viewmodel.MontageberichtViewModel

/** Lambda-Klasse statt Lambda fuer lokales remember in der Berichtskarte. */
internal class KundeVermerken(
    private val viewModel: MontageberichtViewModel,
    private val bericht: MontageberichtDto,
) : (String) -> Unit {
    override fun invoke(art: String) {
        // The selected type string is passed through unchanged together with the report id.
        viewModel.kundeVermerken(bericht.id, art)
    }
}
