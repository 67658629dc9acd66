/*
 * Checks that a slow report list for an earlier order does not overwrite the list of an order
 * selected later. A latch holds back the server's answer for the first order until the second list
 * is shown. After release, the test gives the old answer up to 2 s to arrive and then requires the
 * second list to still be shown.
 */
package de.pelratix.hs.app.ui.viewmodel

import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.repository.MontageberichtRepository
import de.pelratix.hs.app.ui.screens.auftragIdZu
import de.pelratix.hs.app.ui.screens.berichtAnlegen
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test

class MontageberichtViewModelTest : ViewModelTestBasis() {

    @Test
    fun `spaete Berichtsliste des vorigen Auftrags ersetzt nicht die des neuen`() {
        val heizung = server.auftragIdZu("Heizung verliert Druck")
        val backstube = server.auftragIdZu("Wasserhahn in der Backstube")
        server.berichtAnlegen(heizung, "Druck geprüft")
        server.berichtAnlegen(backstube, "Wasserhahn getauscht")
        // Die Liste des ersten Auftrags kommt erst, nachdem die des zweiten da ist.
        val freigabe = CountDownLatch(1)
        // The hook blocks only the request for the first order's report list, for at most 10 s.
        server.vorAntwort = { if (it == "api/auftraege/$heizung/montageberichte") freigabe.await(10, TimeUnit.SECONDS) }
        val vm = MontageberichtViewModel(MontageberichtRepository(session))
        // Null while the state is anything other than a success.
        fun liste() = (vm.berichteState.value as? Resource.Success)?.data?.map { it.beschreibung }

        vm.loadBerichte(heizung)
        vm.loadBerichte(backstube)
        warteBis { liste() == listOf("Wasserhahn getauscht") }
        freigabe.countDown()
        val ende = System.currentTimeMillis() + 2_000
        // Returns as soon as the list changes, or once 2 s have passed.
        warteBis { liste() != listOf("Wasserhahn getauscht") || System.currentTimeMillis() > ende }
        assertEquals(listOf("Wasserhahn getauscht"), liste())
    }
}
