package de.pelratix.hs.app.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These lambdas are created once and shared, so recompositions of the app bar get the same
 * instances instead of new ones. That lets Compose skip redrawing the icons and texts.
 */
internal object HsAppBarSingletons {
    internal val backArrowLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Zurück",
            tint = Color.White,
        )
    }

    internal val badgeIconLambda: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = "Benachrichtigungen",
            tint = Color.White,
        )
    }

    internal val refreshIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Aktualisieren",
            tint = Color.White,
        )
    }

    /**
     * The RowScope receiver matches the content slot of a Material button, so this can be passed
     * in as the button's content.
     */
    internal val logoutButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Abmelden")
    }

    internal val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }

    internal val logoutTextLambda: @Composable () -> Unit = {
        Text("Abmelden")
    }

    internal val logoutQuestionLambda: @Composable () -> Unit = {
        Text("Möchtest du dich wirklich abmelden?")
    }
}
