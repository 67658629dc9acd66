package de.pelratix.hs.app.ui.screens

import androidx.compose.runtime.MutableState

import de.pelratix.hs.app.data.model.MontageberichtDto

/** Lambda-Klasse statt Lambda fuer lokales remember in der Berichtskarte. Setzt die
 *  zur Kartenliste gehaltene State-Variable. */
internal class UnterschriftModusAuswahl(
    private val bericht: MontageberichtDto,
    private val berichtFuerUnterschrift: MutableState<Pair<MontageberichtDto, UnterschriftModus>?>,
) : (UnterschriftModus) -> Unit {
    override fun invoke(modus: UnterschriftModus) {
        // Setting a non-null pair is what opens the signature flow; it stores the captured report
        // together with the chosen mode.
        berichtFuerUnterschrift.value = bericht to modus
    }
}
