/*
 * Shows an order's history from the view model's historieState as a list of cards, an error with
 * retry, or a spinner. Loading starts when the screen enters composition or when auftragId
 * changes. The app-bar refresh and the retry button start the same load again. The state is
 * cleared when the screen leaves or the id changes, and the list is sorted by timestamp on each
 * recomposition rather than in the view model.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.R
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.viewmodel.AuftragViewModel
import de.pelratix.hs.app.util.Formatters

/**
 * Verlauf eines Auftrags (Statuswechsel, Berichte, …), neueste Einträge zuerst, jeweils mit
 * Person und Zeitpunkt.
 *
 * @param auftragId        ID des Auftrags
 * @param auftragViewModel ViewModel mit [AuftragViewModel.historieState]
 * @param onBack           Zurück-Navigation
 */
@Composable
fun StatushistorieScreen(
    auftragId: String,
    auftragViewModel: AuftragViewModel,
    onBack: () -> Unit
) {
    // Collected as Compose state, so every new value of historieState recomposes the when below.
    val historie by auftragViewModel.historieState.collectAsState()

    // Keyed on auftragId, so the load runs again only when the id changes, not on every
    // recomposition.
    LaunchedEffect(auftragId) { auftragViewModel.loadHistorie(auftragId) }
    // Beim Verlassen leeren, damit ein anderer Auftrag nicht kurz den alten Verlauf zeigt.
    DisposableEffect(auftragId) { onDispose { auftragViewModel.clearHistorie() } }

    Scaffold(
        topBar = {
            HsAppBar(
                titel = "Statushistorie",
                onZurueck = onBack,
                refreshAktion = { auftragViewModel.loadHistorie(auftragId) }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // In Success each row is keyed by the entry id, so duplicate ids in the data make the
            // lazy list throw. Any state other than Success or Error, including a loading state,
            // shows the centred spinner.
            when (val s = historie) {
                is Resource.Success -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // ISO-Zeitpunkte sortieren als Text chronologisch; neueste zuerst.
                    items(s.data.sortedByDescending { it.zeitpunkt }, key = { it.id }) { eintrag ->
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(eintrag.titel, fontWeight = FontWeight.SemiBold)
                                // The detail line appears only when detail is non-null; an empty
                                // string would still render an empty line.
                                eintrag.detail?.let {
                                    Text(it, style = MaterialTheme.typography.bodySmall)
                                }
                                // listOfNotNull drops a null person, so the footer then reads just
                                // the formatted time with no leading separator; with both parts
                                // present it reads person · time.
                                Text(
                                    listOfNotNull(eintrag.person, Formatters.zeit(eintrag.zeitpunkt)).joinToString(" · "),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }

                is Resource.Error -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Shows the message carried by Resource.Error; retry reloads the same
                    // auftragId.
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { auftragViewModel.loadHistorie(auftragId) }) {
                        Text(stringResource(R.string.retry))
                    }
                }

                else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
    }
}
