/*
 * Writes the clicked shift into a shared mutable state, so that code reading this state sees the
 * newly opened shift.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.runtime.MutableState
import de.pelratix.hs.app.data.model.DienstplanSchichtDto

// Merkt sich die angeklickte Schicht als geöffnete Schicht.
internal class DienstplanInhaltSchichtOeffnen(
  private val geoeffneteSchicht: MutableState<DienstplanSchichtDto?>,
) :
  (DienstplanSchichtDto) -> Unit {
  override fun invoke(schicht: DienstplanSchichtDto) {
    geoeffneteSchicht.value = schicht
  }
}
