/*
 * Passes a chosen date string unchanged to the view model's tagAuswaehlen, for use as a callback.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.ui.viewmodel.DienstplanViewModel

internal class DienstplanTagAuswaehlen(
  private val viewModel: DienstplanViewModel,
) :
  (String) -> Unit {
  override fun invoke(datum: String) {
    viewModel.tagAuswaehlen(datum)
  }
}
