package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Stabile Composable-Lambdas des VorherBilderScreen, einmalig global angelegt.
 */
object ComposableSingletons {

    /**
     * Each lambda is held in a val of a singleton object, so every caller gets the same instance
     * and Compose can skip recomposing a child that receives it unchanged. Building the lambda
     * inside the screen would create a new instance on each pass.
     */
    object VorherBilderScreenKt {

        // Button-Beschriftungen
        internal val lambda391567972: @Composable (RowScope.() -> Unit) = {
            Text("Fertig")
        }

        /**
         * The RowScope receiver makes these lambdas fit the content slot of a button, where
         * children are laid out side by side.
         */
        internal val lambda1152449007: @Composable (RowScope.() -> Unit) = {
            Text("Abbrechen")
        }

        // Foto-Buttons
        internal val lambda_2134170496: @Composable (RowScope.() -> Unit) = {
            Icon(Icons.Default.AddAPhoto, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Foto aufnehmen")
        }

        /**
         * The icon gets a null contentDescription because the text next to it already names the
         * action.
         */
        internal val lambda_1707884098: @Composable (RowScope.() -> Unit) = {
            Icon(Icons.Default.PhotoLibrary, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Galerie")
        }

        // Löschen-Button
        internal val lambda111679328: @Composable (RowScope.() -> Unit) = {
            Text("Löschen")
        }

        // Löschen-Abfrage
        internal val lambda_1106219148: @Composable () -> Unit = {
            Text("Bild löschen?")
        }

        /**
         * This text and the title above take no receiver, so they fit dialog slots rather than
         * button slots.
         */
        internal val lambda159851637: @Composable () -> Unit = {
            Text("Das Foto wird vom Gerät entfernt.")
        }

        // Icon zum Löschen eines Bildes
        internal val lambda_488211720: @Composable () -> Unit = {
            Icon(
                Icons.Default.Close,
                contentDescription = "Bild löschen",
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
        }
    }
}
