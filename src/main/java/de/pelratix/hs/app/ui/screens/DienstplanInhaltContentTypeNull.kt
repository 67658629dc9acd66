package de.pelratix.hs.app.ui.screens

/**
 * Content type that is always null, which puts every row into the same content type.
 */
internal class DienstplanInhaltContentTypeNull : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
