package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds fixed button labels, dialog titles and texts as single shared lambdas, so each slot
 * receives the same instance on every recomposition. Texts are German and are shown to the user
 * exactly as written here.
 */
internal object `ComposableSingletons$AuftragDetailScreenKt` {
  internal val `lambda$699387336`: @Composable RowScope.() -> Unit = {
    Text("Erneut laden")
  }
  
  /**
   * "Abbrechen" appears in three separate lambdas, one for each dialog. Editing one label leaves
   * the other dialogs unchanged.
   */
  internal val `lambda$987171650`: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }
  
  internal val `lambda$361935945`: @Composable RowScope.() -> Unit = {
    Text("Melden")
  }
  
  internal val `lambda$_1283438246`: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }
  
  internal val `lambda$_1114719307`: @Composable () -> Unit = {
    Text("Was ist vor Ort passiert?")
  }
  
  /**
   * The remark field is marked optional in its label, so an empty entry is expected.
   */
  internal val `lambda$370140292`: @Composable () -> Unit = {
    Text("Bemerkung (optional)")
  }
  
  /**
   * The two answers to the completion question are separate lambdas. The positive answer must stay
   * distinct from the one that asks for more appointments.
   */
  internal val `lambda$104305866`: @Composable RowScope.() -> Unit = {
    Text("Ja, vollst\u00E4ndig erledigt")
  }
  
  internal val `lambda$_691993080`: @Composable RowScope.() -> Unit = {
    Text("Nein, weitere Termine n\u00F6tig")
  }
  
  internal val `lambda$_893240611`: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }
  
  internal val `lambda$311252332`: @Composable () -> Unit = {
    Text("Auftrag vollst\u00E4ndig erledigt?")
  }
  
  /**
   * A Column with 8dp spacing wraps a single Text. Further paragraphs added here get the gap
   * without a separate Spacer.
   */
  internal val `lambda$_1500314869`: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Text("Ist die Arbeit an diesem Auftrag komplett abgeschlossen? Falls noch etwas offen" +
        " ist, markiere, dass weitere Termine erforderlich sind.")
    }
  }
  
  /**
   * Icon buttons share one layout. The icon is 18dp and the spacer is 6dp, so the label starts
   * 24dp after the button content begins. Change the sizes in every entry, or the buttons in a row
   * will no longer line up.
   */
  internal val `lambda$1785193385`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Replay,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Wieder \u00F6ffnen")
  }
  
  internal val `lambda$_1326150184`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Navigation,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Navigation")
  }
  
  internal val `lambda$_1232924273`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Call,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Anrufen")
  }
  
  internal val `lambda$_296208688`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Email,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("E-Mail")
  }
  
  internal val `lambda$640506897`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.FolderOpen,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Dokumente")
  }
  
  internal val `lambda$1577222482`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Description,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Berichte")
  }
  
  internal val `lambda$_1781029229`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.Inventory2,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Material")
  }
  
  internal val `lambda$_844313644`: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.History,
      contentDescription = null,
      modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Historie")
  }
}
