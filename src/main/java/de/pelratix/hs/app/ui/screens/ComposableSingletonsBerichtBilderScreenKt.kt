package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$BerichtBilderScreenKt` {
  /**
   * contentDescription is null because the text beside the icon already names the action. Screen
   * readers announce only "Foto". The layout is an 18dp icon, a 6dp gap, then the text.
   */
  internal val `lambda$1890538392`: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.AddAPhoto,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("Foto")
  }

  /**
   * Keeps the same icon size and gap as the "Foto" label so the two buttons line up.
   */
  internal val `lambda$-1530621670`: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.PhotoLibrary,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("Galerie")
  }
}
