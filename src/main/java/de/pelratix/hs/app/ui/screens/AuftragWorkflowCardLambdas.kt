/*
 * Supplies the row content for the order workflow card's action buttons as RowScope lambdas that
 * fit a Material3 button's content slot. Each lays out an icon, a fixed-width spacer and a German
 * label side by side. The internal ones can be used anywhere in the module.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The icon has no content description because the label next to it already names the action for
 * screen readers.
 */
internal val auftragStartenButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Auftrag starten", fontWeight = FontWeight.SemiBold)
}

/**
 * Shrinks the warning icon from the 24 dp Material default to 18 dp and uses a 6 dp gap, so this
 * row is tighter than the 8 dp start and finish rows.
 */
internal val problemMeldenTextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Warning,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("Problem melden (z. B. nicht angetroffen)")
}

private val problemMeldenButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Warning,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("Problem melden (z. B. nicht angetroffen)")
}

internal val auftragAbschliessenButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.CheckCircle, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Auftrag abschließen", fontWeight = FontWeight.SemiBold)
}
