/*
 * Enumerates the app's five tabs, each pairing a visible label with a Material icon; declaration
 * order sets each entry's ordinal and the order of entries.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

/** Die fünf Tabs der App. */
internal enum class HomeTab(val label: String, val icon: ImageVector) {
    AUFTRÄGE("Aufträge", Icons.Default.Work),
    DIENSTPLAN("Dienstplan", Icons.Default.DateRange),
    /**
     * The label "Zeit" differs from the constant name, so shown text must come from label, not
     * from name.
     */
    STEMPELUHR("Zeit", Icons.Default.AccessTime),
    ABWESENHEITEN("Abwesenheit", Icons.Default.EventAvailable),
    PROFIL("Profil", Icons.Default.Person)
}
