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
internal object AuftragListScreenLambdas {

  internal val meineAuftraegeLabel: @Composable () -> Unit =
    {
      Text(
        text = "Meine Auftr\u00e4ge"
      )
    }

  internal val alleLabel: @Composable () -> Unit =
    {
      Text(
        text = "Alle"
      )
    }

  /**
   * The BoxScope receiver is ignored. The icon only draws its content, and the enclosing box
   * decides where it goes and whether it responds to clicks.
   */
  internal val statusFilterIcon: @Composable BoxScope.() -> Unit =
    {
      Icon(
        imageVector = Icons.Default.FilterList,
        contentDescription = "Nach Status filtern",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
      )
    }

  internal val suchePlaceholder: @Composable () -> Unit =
    {
      Text(
        text = "Nr., Kunde, Ort, Auftraggeber \u2026"
      )
    }

  internal val sucheIcon: @Composable () -> Unit =
    {
      // contentDescription is null because this is a leading search icon next to a text field
      // that already has a placeholder. Screen readers would only announce it twice.
      Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null
      )
    }

  internal val sucheLoeschenIcon: @Composable () -> Unit =
    {
      // This clear icon stands alone as a tap target, so it needs a description; without one,
      // the action would have no spoken label.
      Icon(
        imageVector = Icons.Default.Clear,
        contentDescription = "L\u00f6schen"
      )
    }

  internal val erneutVersuchenText: @Composable RowScope.() -> Unit =
    {
      Text(
        text = "Erneut versuchen"
      )
    }

  /**
   * The LazyItemScope receiver means this is used as a list item. It shows the empty-week message
   * only when the list has nothing else to show.
   */
  internal val wocheLeerItem: @Composable LazyItemScope.() -> Unit =
    {
      ZentrierteInfo(
        Icons.Default.EventAvailable,
        "F\u00fcr den Rest der Woche steht nichts an",
        null
      )
    }

  internal val alleAlsGelesenText: @Composable RowScope.() -> Unit =
    {
      Text(
        text = "Alle als gelesen markieren"
      )
    }

  internal val schliessenText: @Composable RowScope.() -> Unit =
    {
      Text(
        text = "Schlie\u00dfen"
      )
    }

  internal val benachrichtigungenTitel: @Composable () -> Unit =
    {
      Text(
        text = "Benachrichtigungen"
      )
    }

  internal val neuMarke: @Composable () -> Unit =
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
        color = Color.White,
        style = MaterialTheme.typography.labelSmall
      )
    }

  /**
   * Icon size, spacer width and label style are sized to sit inside a compact button row. The
   * 16.dp icon and the 4.dp gap match labelMedium.
   */
  internal val alsGelesenInhalt: @Composable RowScope.() -> Unit =
    {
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

  internal val heuteErledigtZeile: @Composable () -> Unit =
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

  /**
   * The navigation icon is 18.dp with a 6.dp gap, matching the call button so the two actions look
   * alike side by side. Change both together.
   */
  internal val routeInhalt: @Composable RowScope.() -> Unit =
    {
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

  /**
   * This mirrors the Route button's layout. Keep the icon size and spacer equal so paired buttons
   * stay aligned.
   */
  internal val anrufenInhalt: @Composable RowScope.() -> Unit =
    {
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

  internal val filterZuruecksetzenText: @Composable RowScope.() -> Unit =
    {
      Text(
        text = "Filter zur\u00fccksetzen"
      )
    }
}
