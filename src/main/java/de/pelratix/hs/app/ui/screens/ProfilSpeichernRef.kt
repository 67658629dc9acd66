package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.data.model.StammdatenRequest
import de.pelratix.hs.app.ui.viewmodel.BenutzerViewModel

/**
 * Forwards a StammdatenRequest to profilSpeichern, usable wherever a one-argument callback is
 * expected.
 */
private class ProfilSpeichernRef(
    private val viewModel: BenutzerViewModel
) : Function1<StammdatenRequest, Unit> {
    override fun invoke(stammdatenRequest: StammdatenRequest) {
        viewModel.profilSpeichern(stammdatenRequest)
    }
}
