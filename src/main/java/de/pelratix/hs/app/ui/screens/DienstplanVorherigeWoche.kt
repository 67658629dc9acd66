/*
 * Forwards a no-argument call to the view model's vorherigeWoche, so it can serve as a click
 * callback.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.ui.viewmodel.DienstplanViewModel

internal class DienstplanVorherigeWoche(
  private val viewModel: DienstplanViewModel,
) :
  () -> Unit {
  override fun invoke() {
    viewModel.vorherigeWoche()
  }
}
