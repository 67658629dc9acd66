package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.MontageberichtDto

/** Lambda-Klasse statt Lambda fuer lokales remember in der Berichtskarte. */
internal class BilderKlick(
    private val onBilder: (String) -> Unit,
    private val bericht: MontageberichtDto,
) : () -> Unit {
    /**
     * Forwards only the id; the caller resolves the report again for the picture view.
     */
    override fun invoke() = onBilder(bericht.id)
}
