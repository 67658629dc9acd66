package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.pelratix.hs.app.ui.components.HinweisBox

// Shared, stateless composable lambdas used by the Dienstplan screen.
object `ComposableSingletons$DienstplanScreenKt` {
    /**
     * The first argument is the group key Compose uses to identify this lambda, so every key in
     * this object must stay distinct. False leaves the instance untracked, which only holds while
     * the body captures no values that can change.
     */
    internal val `lambda$308480726` = composableLambdaInstance(308480726, false, @Composable fun LazyItemScope.() {
        Text(
            text = "Deine nächsten Termine",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
    }) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * The 14-day span exists only in this text. Nothing here ties it to the range the caller
     * actually loads, so the two must be kept in step by hand.
     */
    internal val `lambda$-1925979086` = composableLambdaInstance(-1925979086, false, @Composable fun LazyItemScope.() {
        HinweisBox(
            text = "In den nächsten 14 Tagen sind keine Termine eingetragen.",
        )
    }) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * The RowScope receiver matches row-shaped content slots, such as a button label.
     */
    internal val `lambda$-1825420612` = composableLambdaInstance(-1825420612, false, @Composable fun RowScope.() {
        Text(
            text = "Erneut laden",
        )
    }) as (RowScope, Composer, Int) -> Unit

    /**
     * Padding is vertical only: 24 dp above and below, none at the sides.
     */
    internal val `lambda$-582906536` = composableLambdaInstance(-582906536, false, @Composable fun LazyItemScope.() {
        Text(
            text = "Für diese Woche liegen keine Tage vor.",
            modifier = Modifier.padding(
                horizontal = 0.dp,
                vertical = 24.dp,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }) as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$1186148148` = composableLambdaInstance(1186148148, false, @Composable fun LazyItemScope.() {
        Text(
            text = "Keine Mitarbeiter gefunden.",
            modifier = Modifier.padding(
                horizontal = 0.dp,
                vertical = 24.dp,
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }) as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$-2005630485` = composableLambdaInstance(-2005630485, false, @Composable fun LazyItemScope.() {
        HinweisBox(
            text = "Für diesen Tag ist nichts geplant.",
        )
    }) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * No receiver here, so the cast has just the Composer and the Int change flags. The content
     * description is what accessibility services announce for this otherwise unlabeled icon.
     */
    internal val `lambda$-1843162613` = composableLambdaInstance(-1843162613, false, @Composable fun() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            contentDescription = "Vorherige Woche",
        )
    }) as (Composer, Int) -> Unit

    internal val `lambda$-1655562806` = composableLambdaInstance(-1655562806, false, @Composable fun RowScope.() {
        Text(
            text = "Zurück zu heute",
        )
    }) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$-362401292` = composableLambdaInstance(-362401292, false, @Composable fun() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "Nächste Woche",
        )
    }) as (Composer, Int) -> Unit

    /**
     * The 7 dp and 3 dp padding sits inside the text's own bounds and widens this short label.
     */
    internal val `lambda$-1412949845` = composableLambdaInstance(-1412949845, false, @Composable fun() {
        Text(
            text = "Du",
            modifier = Modifier.padding(
                horizontal = 7.dp,
                vertical = 3.dp,
            ),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }) as (Composer, Int) -> Unit

    internal val `lambda$-1338055430` = composableLambdaInstance(-1338055430, false, @Composable fun RowScope.() {
        Text(
            text = "Schließen",
        )
    }) as (RowScope, Composer, Int) -> Unit
}
