/*
 * Maps a list index to the content type of the item at that index in the list.
 */
package de.pelratix.hs.app.ui.screens

internal class DokumenteContentTypeOf(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(idx: Int): Any? = contentType(items[idx])
}
