/*
 * Creates one notification for the fitter on the server and checks the view model's unread
 * counter: above zero after loading, one less after that notification is marked read, and zero
 * after all are marked read.
 */
package de.pelratix.hs.app.ui.viewmodel

import de.pelratix.hs.app.data.repository.BenachrichtigungRepository
import de.pelratix.hs.stubs.HsErsatzServer
import org.junit.Test

class BenachrichtigungViewModelTest : ViewModelTestBasis() {

    @Test
    fun `Zaehler sinkt um eins nach alsGelesen und auf null nach alleAlsGelesen`() {
        val id = server.benachrichtigen(HsErsatzServer.BENUTZER_MONTEUR, "Neuer Auftrag", "Test")
        val vm = BenachrichtigungViewModel(BenachrichtigungRepository(session))

        vm.ladeUngelesen()
        warteBis { vm.ungelesen.value > 0 }
        // Later checks are relative to this value, so notifications that existed beforehand do not
        // matter.
        val vorher = vm.ungelesen.value

        vm.alsGelesen(id)
        warteBis { vm.ungelesen.value == vorher - 1 }

        vm.alleAlsGelesen()
        warteBis { vm.ungelesen.value == 0L }
    }
}
