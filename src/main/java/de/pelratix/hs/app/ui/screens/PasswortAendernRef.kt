package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.ui.viewmodel.BenutzerViewModel

/**
 * Passes current password first and new password second; swapping the arguments changes which
 * value is checked.
 */
private class PasswortAendernRef(
    private val viewModel: BenutzerViewModel
) : Function2<String, String, Unit> {
    override fun invoke(aktuellesPasswort: String, neuesPasswort: String) {
        viewModel.passwortAendern(aktuellesPasswort, neuesPasswort)
    }
}
