/*
 * Shows one order's material screen: the view model's consumption list, catalog, status message
 * and busy flag are collected as state, and every change recomposes the list. Material is loaded
 * once per order id and again from the app bar's refresh action. Chosen quantities live only in
 * this composable until the book button passes them to the view model. The outcome returns as a
 * message that is shown in a snackbar and then cleared. Already booked entries appear below as
 * cards built by VerbrauchKarte.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.MaterialVerbrauchDto
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.viewmodel.AuftragViewModel
import de.pelratix.hs.app.util.Formatters

/**
 * Material-Tab eines Auftrags: Artikel-Auswahl aus dem Materialkatalog und Buchung der gewählten Mengen
 * per [AuftragViewModel.materialBuchen], darunter die bereits gebuchten Mengen.
 */
@Composable
fun MaterialScreen(
    auftragId: String,
    auftragViewModel: AuftragViewModel,
    onBack: () -> Unit
) {
    // Each collectAsState subscribes for as long as the screen is composed, so changes in the view
    // model recompose the list without any manual refresh.
    val verbrauch by auftragViewModel.materialVerbrauch.collectAsState()
    val katalog by auftragViewModel.materialkatalog.collectAsState()
    val meldung by auftragViewModel.materialMeldung.collectAsState()
    val bucht by auftragViewModel.materialBucht.collectAsState()
    // Held with remember so the same host survives recompositions. The message effect and the
    // Scaffold need the same host.
    val snackbarHostState = remember { SnackbarHostState() }

    // Gewählte Mengen je Artikel; der Suchfilter überlebt Rotation
    var gewaehlt by remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    // Unlike the selection above, which is plain remember and so is lost when the activity is
    // recreated.
    var filter by rememberSaveable { mutableStateOf("") }

    // Keyed on auftragId, so loading runs when the screen enters composition and whenever the
    // order id changes, not on every recomposition.
    LaunchedEffect(auftragId) { auftragViewModel.ladeMaterial(auftragId) }
    // Restarts whenever meldung changes. A new value arriving while a snackbar is still showing
    // cancels the running effect, so the earlier message is never cleared by it.
    LaunchedEffect(meldung) {
        val text = meldung
        if (text != null) {
            // Only this exact text counts as success. Any other message keeps the selection so the
            // user can retry.
            if (text == "Material gebucht.") gewaehlt = emptyMap()   // Auswahl nach erfolgreicher Buchung leeren
            snackbarHostState.showSnackbar(text)
            // Runs only after showSnackbar returns, because that call suspends until the snackbar
            // is dismissed or times out.
            auftragViewModel.clearMaterialMeldung()
        }
    }

    Scaffold(
        topBar = { HsAppBar(titel = "Material", onZurueck = onBack, refreshAktion = { auftragViewModel.ladeMaterial(auftragId) }) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Artikel-Auswahl nur, wenn ein Materialkatalog vorhanden ist
            if (katalog.isNotEmpty()) {
                item {
                    // Receives !bucht as its last argument, so it is told whether a booking is
                    // currently running.
                    MaterialAuswahlKarte(
                        katalog = katalog,
                        gewaehlt = gewaehlt, filter = filter,
                        onFilter = { filter = it },
                        onGewaehlt = { gewaehlt = it },
                        !bucht
                    )
                }
                // The book button appears only once at least one article has a chosen quantity.
                if (gewaehlt.isNotEmpty()) {
                    item {
                        // Disabled while bucht is true, so the same selection cannot be sent twice
                        // while a booking is in flight.
                        Button(
                            onClick = { auftragViewModel.materialBuchen(auftragId, gewaehlt) },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            enabled = !bucht,
                            shape = RoundedCornerShape(10.dp)
                        ) { Text(if (bucht) "Wird gebucht …" else "Material buchen", fontWeight = FontWeight.SemiBold) }
                    }
                }
            }

            item {
                Text(
                    "Bereits gebucht",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // Binding verbrauch to s lets each branch smart-cast, giving access to s.message or
            // s.data. Idle adds no item, so only the heading is shown.
            when (val s = verbrauch) {
                is Resource.Loading -> item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                }
                is Resource.Error -> item {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                }
                is Resource.Success -> if (s.data.isEmpty()) {
                    item {
                        // With no bookings, the longer hint appears only when the catalog is also
                        // empty. In that case the selection card above is missing as well.
                        Text(
                            if (katalog.isEmpty())
                                "Für diesen Auftrag wurde noch kein Material gebucht. Die Materialverwaltung ist für " +
                                "diesen Mandanten nicht verfügbar oder es sind keine Artikel angelegt."
                            else "Für diesen Auftrag wurde noch kein Material gebucht.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                } else {
                    // Keying by id keeps each card's identity when the list changes. LazyColumn
                    // requires these ids to be unique.
                    items(s.data, key = { it.id }) { m -> VerbrauchKarte(m) }
                }
                is Resource.Idle -> Unit
            }
        }
    }
}

/**
 * Renders one booked entry as a card. An icon sits on the left, the name and a metadata line fill
 * the middle, and the quantity with its unit sits on the right.
 */
@Composable
private fun VerbrauchKarte(m: MaterialVerbrauchDto) {
    Card(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Inventory2, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            // The weight makes the text column take the remaining width, which pushes the quantity
            // to the right edge.
            Column(Modifier.weight(1f)) {
                Text(m.bezeichnung, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                // Absent parts are dropped before joining. A blank article number or a blank
                // formatted time also counts as absent. For example, number "4711", no author, a
                // blank time and imBericht true give "Art.-Nr. 4711 · im Bericht". If every part
                // is absent, the line is empty.
                val meta = listOfNotNull(
                    m.artikelnummer?.takeIf { it.isNotBlank() }?.let { "Art.-Nr. $it" },
                    m.erfasstVon?.let { "von $it" },
                    Formatters.zeit(m.erfasstAm).takeIf { it.isNotBlank() },
                    if (m.imBericht) "im Bericht" else null
                ).joinToString(" · ")
                Text(meta, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The quantity goes through formatStunden and then has its unit appended after a
            // space.
            Text(
                "${formatStunden(m.menge)} ${m.einheit}",
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
