/*
 * Maps a list index to the key of the item at that index in the list.
 */
package de.pelratix.hs.app.ui.screens

internal class DokumenteKeyOf(
  private val key: (Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  override fun invoke(idx: Int): Any = key(items[idx])
}
