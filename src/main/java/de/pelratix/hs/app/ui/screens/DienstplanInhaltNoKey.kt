package de.pelratix.hs.app.ui.screens

/**
 * Key function that always returns null, so list rows get no explicit key.
 */
internal class DienstplanInhaltNoKey : (Any?) -> Void? {
  override fun invoke(p1: Any?): Void?  = null
}
