package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by HomeScreen.
internal object `ComposableSingletons$HomeScreenKt` {
    /**
     * RowScope receiver lets this label fill a Material3 button's content slot directly.
     */
    internal val `lambda$831909391`: @Composable RowScope.() -> Unit = {
        Text(text = "Zum Update")
    }
}
