/*
 * Time filter choices, each pairing the label shown in the UI with a Material icon. Declaration
 * order HEUTE, WOCHE, ALLE sets each ordinal and the order returned by entries.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class Zeitfilter(
    val titel: String,
    val icon: ImageVector
) {
    HEUTE(
        titel = "Heute",
        icon = Icons.Default.Today
    ),

    WOCHE(
        titel = "Restliche Woche",
        icon = Icons.Default.DateRange
    ),

    ALLE(
        titel = "Alle",
        icon = Icons.Default.ViewList
    )
}
