/*
 * Draws a full-width panel with rounded corners that holds an icon followed by a text. The icon
 * and the text share one colour, shown over a background colour; both colours default to the
 * theme's secondary container pair.
 */
package de.pelratix.hs.app.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * The colour defaults are read from MaterialTheme during composition, so the box follows the
 * surrounding theme unless farbe and textFarbe are passed.
 */
@Composable
fun HinweisBox(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Default.Info,
    farbe: Color = MaterialTheme.colorScheme.secondaryContainer,
    textFarbe: Color = MaterialTheme.colorScheme.onSecondaryContainer
) {
    // fillMaxWidth is chained after the caller's modifier, so the box always spans the width it is
    // given.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = farbe
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so screen readers skip the icon and announce only the
            // text.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = textFarbe
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = text,
                style = MaterialTheme.typography.bodyMedium,
                color = textFarbe
            )
        }
    }
}
