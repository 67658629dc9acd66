/*
 * The app counts as supported under the server's default minimum version and as unsupported once
 * the server requires 9.0.0. The second check uses a fresh view model, so the first result cannot
 * satisfy it.
 */
package de.pelratix.hs.app.ui.viewmodel

import androidx.test.core.app.ApplicationProvider
import de.pelratix.hs.app.data.repository.UpdateRepository
import org.junit.Test

class UpdateViewModelTest : ViewModelTestBasis() {

    private fun viewModel() = UpdateViewModel(UpdateRepository(ApplicationProvider.getApplicationContext(), session))

    @Test
    fun `App gilt als unterstuetzt, bis der Server eine hoehere Mindestversion verlangt`() {
        val vm = viewModel()
        vm.ladeServerVersion()
        warteBis { vm.state.value.appUnterstuetzt == true }

        server.minAppVersion = "9.0.0"
        val veraltet = viewModel()
        veraltet.ladeServerVersion()
        warteBis { veraltet.state.value.appUnterstuetzt == false }
    }
}
