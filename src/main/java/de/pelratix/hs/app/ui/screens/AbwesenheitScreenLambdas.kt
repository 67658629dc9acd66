/*
 * Holds the German texts and icons for the absence request screen as ready-made composable lambdas
 * in top-level vals, so each is created once and every use gets the same instance. Lambdas with a
 * RowScope receiver fit a Material3 button's content slot.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val antragStellenIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, contentDescription = "Antrag stellen")
}

private val erneutLadenText: @Composable RowScope.() -> Unit = { Text("Erneut laden") }

private val sendenText: @Composable RowScope.() -> Unit = { Text("Senden") }

private val abbrechenButton: @Composable RowScope.() -> Unit = { Text("Abbrechen") }

/**
 * With no receiver, this one fits a dialog's title slot rather than a button's row content.
 */
private val abwesenheitBeantragenTitle: @Composable () -> Unit = { Text("Abwesenheit beantragen") }

private val notizLabel: @Composable () -> Unit = { Text("Notiz (optional)") }

private val datumWaehlenIcon: @Composable () -> Unit = {
    Icon(Icons.Default.DateRange, contentDescription = "Datum wählen")
}

private val okText: @Composable RowScope.() -> Unit = { Text("OK") }

private val abbrechenDialogButton: @Composable RowScope.() -> Unit = { Text("Abbrechen") }
