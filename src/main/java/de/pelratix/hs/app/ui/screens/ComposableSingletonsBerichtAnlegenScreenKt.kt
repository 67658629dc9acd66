package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each label is held as one shared lambda instance, so callers pass the same object on every
 * recomposition.
 */
object `ComposableSingletons$BerichtAnlegenScreenKt` {
  internal val `lambda$1268897686`: @Composable () -> Unit = { Text("+ ½ Stunde") }

  internal val `lambda$414044819`: @Composable () -> Unit =
      { Text("Was wurde vor Ort erledigt? Material, Besonderheiten, offene Punkte …") }

  /**
   * The RowScope receiver lets this fill a Row-based content slot.
   */
  internal val `lambda$505266694`: @Composable RowScope.() -> Unit = { Text("Bearbeiten") }

  internal val `lambda$430289195`: @Composable RowScope.() -> Unit = {
    Text("Auftragsbericht speichern", fontWeight = FontWeight.SemiBold)
  }

  /**
   * The label uses the Unicode minus sign, not an ASCII hyphen, so its width matches the "+"
   * label.
   */
  internal val `lambda$921209183`: @Composable RowScope.() -> Unit = { Text("−") }

  internal val `lambda$-1969964714`: @Composable RowScope.() -> Unit = { Text("+") }

  internal val `lambda$-1019143363`: @Composable () -> Unit = { Text("Material suchen") }
}
