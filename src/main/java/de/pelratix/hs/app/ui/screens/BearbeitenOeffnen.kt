package de.pelratix.hs.app.ui.screens

import androidx.compose.runtime.MutableState

import de.pelratix.hs.app.data.model.MontageberichtDto

/** Lambda-Klasse statt Lambda fuer lokales remember in der Berichtskarte. Setzt die
 *  zur Kartenliste gehaltene State-Variable. */
internal class BearbeitenOeffnen(
    private val bericht: MontageberichtDto,
    private val berichtFuerBearbeiten: MutableState<MontageberichtDto?>,
) : () -> Unit {
    override fun invoke() {
        // The captured report is stored as is; a later change to the list does not update this
        // value.
        berichtFuerBearbeiten.value = bericht
    }
}
