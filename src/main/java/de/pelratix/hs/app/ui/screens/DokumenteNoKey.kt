package de.pelratix.hs.app.ui.screens

internal class DokumenteNoKey : (Any?) -> Void? {
  /**
   * Key function that always returns null, so list rows get no explicit key.
   */
  override fun invoke(p1: Any?): Void?  = null
}
