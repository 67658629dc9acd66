/*
 * Supplies the app's Material colour scheme, picking the dark or light scheme by darkTheme, which
 * follows the system setting unless the caller passes a value.
 */
package de.pelratix.hs.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The light scheme uses brand and brandAccent for primary and secondary, and sets its own
 * background, surface and text colours.
 */
private val HellesSchema = lightColorScheme(
    primary = brand,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E4FA),
    onPrimaryContainer = Color(0xFF0D47A1),
    secondary = brandAccent,
    onSecondary = Color.Black,
    background = Color(0xFFF5F7FA),
    onBackground = Color(0xFF212121),
    surface = Color.White,
    onSurface = Color(0xFF212121),
    onSurfaceVariant = Color(0xFF616161)
)

/**
 * Only the primary and secondary roles are set here; background, surface and the other roles keep
 * the darkColorScheme defaults.
 */
private val DunklesSchema = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D47A1),
    primaryContainer = Color(0xFF0D47A1),
    onPrimaryContainer = Color(0xFFD6E4FA),
    secondary = Color(0xFFFFB74D),
    onSecondary = Color.Black
)

/** Theme der App: Markenfarben aus `res/values/colors.xml`, hell oder dunkel. */
@Composable
fun HsSoftwareTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DunklesSchema else HellesSchema,
        content = content
    )
}
