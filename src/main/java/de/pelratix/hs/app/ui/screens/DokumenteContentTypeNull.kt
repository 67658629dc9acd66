package de.pelratix.hs.app.ui.screens

internal class DokumenteContentTypeNull : (Any?) -> Nothing? {
  /**
   * Content type that is always null, which puts every row into the same content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
