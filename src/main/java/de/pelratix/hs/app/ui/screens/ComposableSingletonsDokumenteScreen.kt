package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by DokumenteScreen.
internal object `ComposableSingletons$DokumenteScreenKt` {
    /**
     * Each lambda is held in one shared object, so recomposition reuses the same instance.
     */
    internal val `lambda$-1036117102`: @Composable () -> Unit = @Composable {
        Text(text = "Beschreibung (optional)")
    }
    /**
     * RowScope receiver matches the content slot of a Material3 button, so this label can be
     * passed directly as button content.
     */
    internal val `lambda$-1156238022`: @Composable RowScope.() -> Unit = {
        Text(text = "Erneut laden")
    }
    internal val `lambda$-253934335`: @Composable () -> Unit = @Composable {
        Text(text = "Dokument hochladen")
    }
    /**
     * The description repeats the upload label so screen readers announce the icon even when no
     * text sits next to it.
     */
    internal val `lambda$-290243853`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.UploadFile,
            contentDescription = "Dokument hochladen"
        )
    }
    internal val `lambda$-36417299`: @Composable RowScope.() -> Unit = {
        Text(text = "Hochladen")
    }
    internal val `lambda$-736941956`: @Composable RowScope.() -> Unit = {
        Text(text = "Abbrechen")
    }
}
