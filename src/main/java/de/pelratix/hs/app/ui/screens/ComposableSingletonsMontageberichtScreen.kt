package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds content lambdas for the Montagebericht screen as shared vals, so every composition reuses
 * the same instance and no new lambda is allocated per recomposition. Each entry draws only fixed
 * text and icons and captures no state.
 */
object `ComposableSingletons$MontageberichtScreenKt` {
    /**
     * The entries typed without a receiver serve slots that take plain composable content, such as
     * labels and titles. Those typed as RowScope.() serve button content, where children are laid
     * out in a Row.
     */
    internal val `lambda$_1202643322`: @Composable () -> Unit = {
        Text("Neuer Bericht")
    }

    internal val `lambda$_1444340635`: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
    }

    internal val `lambda$73714458`: @Composable RowScope.() -> Unit = {
        Text("Erneut laden")
    }

    /**
     * Button bodies that have an icon size it to 18.dp and leave a 4.dp gap before the label, so
     * icon buttons line up alike. The icon has a null contentDescription, which leaves the label
     * text as the accessible name.
     */
    internal val `lambda$_1841579126`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Visibility, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Vorschau")
    }

    internal val `lambda$1220334738`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Download")
    }

    internal val `lambda$166370316`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Bilder")
    }

    internal val `lambda$2093142822`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Monteur")
    }

    internal val `lambda$_279290459`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Kunde")
    }

    internal val `lambda$_455431352`: @Composable () -> Unit = {
        Text("Kunde unterschreibt")
    }

    internal val `lambda$503520717`: @Composable () -> Unit = {
        Text("Per Link anfordern")
    }

    internal val `lambda$1455630193`: @Composable () -> Unit = {
        Text("Kunde nicht anwesend")
    }

    internal val `lambda$1107002576`: @Composable () -> Unit = {
        Text("Unterschrift verweigert")
    }

    internal val `lambda$_874270880`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.EditNote, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Bearbeiten")
    }

    /**
     * This pair has the same labels as the pair at the "Abbrechen" entry below, but each val is a
     * separate instance. Changing one label leaves the other pair as it is.
     */
    internal val `lambda$1790014771`: @Composable RowScope.() -> Unit = {
        Text("Speichern")
    }

    internal val `lambda$_1383225086`: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    internal val `lambda$996959303`: @Composable () -> Unit = {
        Text("Auftragsbericht bearbeiten")
    }

    internal val `lambda$635197080`: @Composable () -> Unit = {
        Text("Stunden (z. B. 7,5)")
    }

    internal val `lambda$_308616241`: @Composable () -> Unit = {
        Text("Beschreibung")
    }

    internal val `lambda$_271414199`: @Composable RowScope.() -> Unit = {
        Text("Speichern")
    }

    internal val `lambda$850313240`: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    internal val `lambda$_121594428`: @Composable () -> Unit = {
        Text("Wer unterschreibt?")
    }

    /**
     * The escape is a single ellipsis character, not three dots.
     */
    internal val `lambda$_25222189`: @Composable () -> Unit = {
        Text("Andere Person \u2026")
    }

    internal val `lambda$220261129`: @Composable () -> Unit = {
        Text("Name der Person")
    }
}
