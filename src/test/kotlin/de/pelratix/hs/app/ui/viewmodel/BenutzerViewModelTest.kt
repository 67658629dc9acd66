/*
 * A password change with a wrong current password must put the server's message into
 * profilMeldung, and profilAktion must be false by then.
 */
package de.pelratix.hs.app.ui.viewmodel

import de.pelratix.hs.app.data.repository.BenutzerRepository
import org.junit.Assert.assertFalse
import org.junit.Test

class BenutzerViewModelTest : ViewModelTestBasis() {

    @Test
    fun `falsches aktuelles Passwort meldet den Servertext und beendet die Aktion`() {
        val vm = BenutzerViewModel(BenutzerRepository(session))
        vm.passwortAendern("falsch", "ganzNeu123")
        warteBis { vm.profilMeldung.value == "Das aktuelle Passwort ist falsch." }
        assertFalse(vm.profilAktion.value)
    }
}
