/*
 * Forwards a no-argument call to the view model's naechsteWoche, so it can serve as a click
 * callback.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.ui.viewmodel.DienstplanViewModel

internal class DienstplanNaechsteWoche(
  private val viewModel: DienstplanViewModel,
) :
  () -> Unit {
  override fun invoke() {
    viewModel.naechsteWoche()
  }
}
