package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.ui.theme.statusAbgeschlossen

/**
 * Cached composable lambdas used by the AuftragListScreen, so the same
 * instance is reused across recompositions.
 */
internal object `ComposableSingletons$AuftragListScreenKt` {

  /**
   * The first argument is the key that identifies this lambda to the Compose runtime and must stay
   * unique within this object; false means the lambda is not tracked, because it captures nothing
   * that could change between recompositions.
   */
  internal val `lambda$-996829788`: @Composable () -> Unit =
    composableLambdaInstance(
      -996829788,
      false,
      @Composable
      {
        Text(
          text = "Meine Auftr\u00e4ge"
        )
      }
    ) as @Composable () -> Unit

  internal val `lambda$-196682355`: @Composable () -> Unit =
    composableLambdaInstance(
      -196682355,
      false,
      @Composable
      {
        Text(
          text = "Alle"
        )
      }
    ) as @Composable () -> Unit

  /**
   * The BoxScope receiver is ignored. The icon only draws its content, and the enclosing box
   * decides where it goes and whether it responds to clicks.
   */
  internal val `lambda$1969445489`: @Composable BoxScope.() -> Unit =
    composableLambdaInstance(
      1969445489,
      false,
      @Composable
      { _: BoxScope ->
        Icon(
          imageVector = Icons.Default.FilterList,
          contentDescription = "Nach Status filtern",
          tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
      }
    ) as @Composable BoxScope.() -> Unit

  internal val `lambda$530393387`: @Composable () -> Unit =
    composableLambdaInstance(
      530393387,
      false,
      @Composable
      {
        Text(
          text = "Nr., Kunde, Ort, Auftraggeber \u2026"
        )
      }
    ) as @Composable () -> Unit

  internal val `lambda$-1964779732`: @Composable () -> Unit =
    composableLambdaInstance(
      -1964779732,
      false,
      @Composable
      {
        // contentDescription is null because this is a leading search icon next to a text field
        // that already has a placeholder. Screen readers would only announce it twice.
        Icon(
          imageVector = Icons.Default.Search,
          contentDescription = null
        )
      }
    ) as @Composable () -> Unit

  internal val `lambda$-1950492058`: @Composable () -> Unit =
    composableLambdaInstance(
      -1950492058,
      false,
      @Composable
      {
        // This clear icon stands alone as a tap target, so it needs a description; without one,
        // the action would have no spoken label.
        Icon(
          imageVector = Icons.Default.Clear,
          contentDescription = "L\u00f6schen"
        )
      }
    ) as @Composable () -> Unit

  internal val `lambda$-1563096665`: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
      -1563096665,
      false,
      @Composable
      { _: RowScope ->
        Text(
          text = "Erneut versuchen"
        )
      }
    ) as @Composable RowScope.() -> Unit

  /**
   * The LazyItemScope receiver means this is used as a list item. It shows the empty-week message
   * only when the list has nothing else to show.
   */
  internal val `lambda$1256935314`: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(
      1256935314,
      false,
      @Composable
      { _: LazyItemScope ->
        ZentrierteInfo(
          Icons.Default.EventAvailable,
          "F\u00fcr den Rest der Woche steht nichts an",
          null
        )
      }
    ) as @Composable LazyItemScope.() -> Unit

  internal val `lambda$-1618932`: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
      -1618932,
      false,
      @Composable
      { _: RowScope ->
        Text(
          text = "Alle als gelesen markieren"
        )
      }
    ) as @Composable RowScope.() -> Unit

  internal val `lambda$1444961934`: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
      1444961934,
      false,
      @Composable
      { _: RowScope ->
        Text(
          text = "Schlie\u00dfen"
        )
      }
    ) as @Composable RowScope.() -> Unit

  internal val `lambda$1475483987`: @Composable () -> Unit =
    composableLambdaInstance(
      1475483987,
      false,
      @Composable
      {
        Text(
          text = "Benachrichtigungen"
        )
      }
    ) as @Composable () -> Unit

  internal val `lambda$1822519793`: @Composable () -> Unit =
    composableLambdaInstance(
      1822519793,
      false,
      @Composable
      {
        // The spaces around "neu" widen the badge on top of the 6.dp horizontal padding. White
        // text assumes the badge is drawn on a dark or saturated background.
        Text(
          text = " neu ",
          modifier = Modifier
            .padding(
              horizontal = 6.dp,
              vertical = 2.dp
            ),
          color = Color.Companion.White,
          style = MaterialTheme.typography.labelSmall
        )
      }
    ) as @Composable () -> Unit

  /**
   * Icon size, spacer width and label style are sized to sit inside a compact button row. The
   * 16.dp icon and the 4.dp gap match labelMedium.
   */
  internal val `lambda$611176691`: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
      611176691,
      false,
      @Composable
      { _: RowScope ->
        Icon(
          imageVector = Icons.Default.Done,
          contentDescription = null,
          modifier = Modifier
            .size(16.dp)
        )
        Spacer(
          modifier = Modifier
            .width(4.dp)
        )
        Text(
          text = "Als gelesen markieren",
          style = MaterialTheme.typography.labelMedium
        )
      }
    ) as @Composable RowScope.() -> Unit

  internal val `lambda$-1376265506`: @Composable () -> Unit =
    composableLambdaInstance(
      -1376265506,
      false,
      @Composable
      {
        // The row is its own container with 14.dp padding. It can be placed directly in a card
        // without its own padding and still keep the icon and the text centred on one line.
        Row(
          modifier = Modifier
            .padding(14.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
          content = {
            Icon(
              imageVector = Icons.Default.TaskAlt,
              contentDescription = null,
              tint = statusAbgeschlossen
            )
            Spacer(
              modifier = Modifier
                .width(10.dp)
            )
            Text(
              text = "Alles f\u00fcr heute erledigt.",
              fontWeight = FontWeight.SemiBold,
              style = MaterialTheme.typography.bodyMedium
            )
          }
        )
      }
    ) as @Composable () -> Unit

  /**
   * The navigation icon is 18.dp with a 6.dp gap, matching the call button so the two actions look
   * alike side by side. Change both together.
   */
  internal val `lambda$-1302702879`: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
      -1302702879,
      false,
      @Composable
      { _: RowScope ->
        Icon(
          imageVector = Icons.Default.Navigation,
          contentDescription = null,
          modifier = Modifier
            .size(18.dp)
        )
        Spacer(
          modifier = Modifier
            .width(6.dp)
        )
        Text(
          text = "Route"
        )
      }
    ) as @Composable RowScope.() -> Unit

  /**
   * This mirrors the Route button's layout. Keep the icon size and spacer equal so paired buttons
   * stay aligned.
   */
  internal val `lambda$-1656192760`: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
      -1656192760,
      false,
      @Composable
      { _: RowScope ->
        Icon(
          imageVector = Icons.Default.Call,
          contentDescription = null,
          modifier = Modifier
            .size(18.dp)
        )
        Spacer(
          modifier = Modifier
            .width(6.dp)
        )
        Text(
          text = "Anrufen"
        )
      }
    ) as @Composable RowScope.() -> Unit

  internal val `lambda$-1790321855`: @Composable RowScope.() -> Unit =
    composableLambdaInstance(
      -1790321855,
      false,
      @Composable
      { _: RowScope ->
        Text(
          text = "Filter zur\u00fccksetzen"
        )
      }
    ) as @Composable RowScope.() -> Unit
}
