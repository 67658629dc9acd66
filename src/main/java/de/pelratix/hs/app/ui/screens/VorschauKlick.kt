package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.MontageberichtDto

/** Lambda-Klasse statt Lambda fuer lokales remember in der Berichtskarte. */
internal class VorschauKlick(
    private val onVorschau: (String) -> Unit,
    private val bericht: MontageberichtDto,
) : () -> Unit {
    /**
     * Reads bericht.id at click time from the report captured at construction, so a stale instance
     * passes the old report's id.
     */
    override fun invoke() = onVorschau(bericht.id)
}
