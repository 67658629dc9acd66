/*
 * Defines reusable Compose content lambdas holding fixed button and label visuals. Each RowScope
 * lambda lays out an icon, a 6 dp gap and a German text label, and callers hand it to a row-based
 * content slot.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon's contentDescription is null, so accessibility services announce only the Text label;
 * the RowScope receiver means this runs only inside a row-based content slot.
 */
val switchButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.SwapVert, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Wechseln")
}

/**
 * Login is an auto-mirrored icon, so it flips in right-to-left layouts, unlike the Default icons
 * used elsewhere here.
 */
val clockInButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Login, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Kommen")
}

val endBreakButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Pause beenden")
}

val breakButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Pause, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Pause")
}

/**
 * Logout is auto-mirrored too, flipping in right-to-left layouts.
 */
val clockOutButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("Gehen")
}

/**
 * Has no RowScope receiver, so it fits any composable slot, not only row content.
 */
val withoutReferenceContent: @Composable () -> Unit = {
    Text("Ohne Bezug")
}
