/*
 * A time-clock screen built from the flows of ZeiterfassungViewModel: a status card, a reference
 * picker, the clock buttons that fit the current status, and a list of bookings. The first loads
 * run once when the screen enters composition; the refresh action reloads status and bookings but
 * not activities. Each button calls stempeln with an action string and the chosen reference, and
 * all buttons are disabled while aktionState is loading. When the view model posts a message, a
 * successful action first reloads bookings silently, then the message shows as a snackbar and is
 * cleared.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.data.model.StempelStatusDto
import de.pelratix.hs.app.data.model.TaetigkeitDto
import de.pelratix.hs.app.data.model.ZeiterfassungEintragDto
import de.pelratix.hs.app.ui.components.HinweisBox
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.viewmodel.ZeiterfassungViewModel
import de.pelratix.hs.app.util.Formatters

/**
 * Stempeluhr-Tab: aktueller Stempelstatus, Wahl des Bezugs (Auftrag, Tätigkeit oder ohne Bezug),
 * die Stempelaktionen, die der Status zulässt, und die eigenen Buchungen (neueste zuerst).
 */
@Composable
fun StempeluhrScreen(
    viewModel: ZeiterfassungViewModel,
    auftraege: List<AuftragDto>,
    currentUser: String?,
) {
    // Each flow is collected as Compose state; a change in any of them recomposes the screen.
    val statusState by viewModel.statusState.collectAsState()
    val eintraegeState by viewModel.eintraegeState.collectAsState()
    val aktionState by viewModel.aktionState.collectAsState()
    val aktionsMeldung by viewModel.aktionsMeldung.collectAsState()
    val taetigkeiten by viewModel.taetigkeiten.collectAsState()
    val loadingEintraege by viewModel.loadingEintraege.collectAsState()
    // The chosen reference is local to this screen and starts as the default Bezug; nothing here
    // resets it after stamping.
    var bezug by remember { mutableStateOf(Bezug()) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so these three loads run once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadStatus()
        viewModel.loadEintraege()
        viewModel.loadTaetigkeiten()
    }
    // Nach einer erfolgreichen Aktion die Buchungen still nachladen, dann die Meldung zeigen.
    LaunchedEffect(aktionsMeldung) {
        // A null message ends the effect without showing anything.
        val nachricht = aktionsMeldung ?: return@LaunchedEffect
        // Bookings are reloaded silently only after a successful action; a message that follows an
        // error is shown without a reload.
        if (aktionState is Resource.Success) viewModel.loadEintraege(still = true)
        // showSnackbar suspends until the snackbar is dismissed or times out. If a different
        // message arrives meanwhile, the key change cancels this coroutine before
        // clearAktionsMeldung runs, and the new message is handled instead.
        snackbarHostState.showSnackbar(nachricht)
        viewModel.clearAktionsMeldung()
    }

    // Reads bezug when clicked, so the latest choice is sent; BezugAuswahl only creates a Bezug
    // with an order, an activity or neither, never both.
    val stempeln: (String) -> Unit = { aktion -> viewModel.stempeln(aktion, bezug.auftragId, bezug.taetigkeit) }
    // One flag for every stamp button: all are disabled while an action request is loading.
    val aktiv = aktionState !is Resource.Loading

    Scaffold(
        topBar = {
            HsAppBar(
                titel = "Zeiterfassung",
                untertitel = currentUser?.let { "Angemeldet als: $it" },
                refreshAktion = {
                    viewModel.loadStatus()
                    viewModel.loadEintraege()
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                // Status header: the card on Success, the error text on Error, otherwise a centred
                // spinner.
                when (val state = statusState) {
                    is Resource.Success -> StatusKarte(state.data)
                    is Resource.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                    else -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            }
            // The picker and the buttons exist only once statusState yields a status, so nothing
            // can be stamped before a status has loaded.
            val status = statusState.getOrNull()
            if (status != null) {
                item {
                    BezugAuswahl(bezug, auftraege, taetigkeiten) { bezug = it }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Branch order matters: not clocked in is checked first, so KOMMEN is
                        // offered even if pausenAktiv were true. During a break, PAUSE_ENDE and
                        // GEHEN appear; otherwise PAUSE_START, AUFTRAG_WECHSELN and GEHEN appear.
                        when {
                            !status.eingestempelt ->
                                Button(onClick = { stempeln("KOMMEN") }, enabled = aktiv, content = clockInButtonContent)

                            status.pausenAktiv -> {
                                Button(onClick = { stempeln("PAUSE_ENDE") }, enabled = aktiv, content = endBreakButtonContent)
                                OutlinedButton(onClick = { stempeln("GEHEN") }, enabled = aktiv, content = clockOutButtonContent)
                            }

                            else -> {
                                OutlinedButton(onClick = { stempeln("PAUSE_START") }, enabled = aktiv, content = breakButtonContent)
                                OutlinedButton(onClick = { stempeln("AUFTRAG_WECHSELN") }, enabled = aktiv, content = switchButtonContent)
                                Button(onClick = { stempeln("GEHEN") }, enabled = aktiv, content = clockOutButtonContent)
                            }
                        }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Buchungen", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // The bar is driven by loadingEintraege rather than by eintraegeState, so it
                    // can appear above a list that is already shown.
                    if (loadingEintraege) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            // Only Success adds rows and Error adds one text item; any other state adds nothing
            // below the header.
            when (val state = eintraegeState) {
                is Resource.Error -> item { Text(state.message, color = MaterialTheme.colorScheme.error) }
                is Resource.Success -> {
                    // Entries are ordered by their beginn text through DescendingStringComparator.
                    // The same sorted list feeds the key, the content type and the row content, so
                    // index idx means the same entry in all three.
                    val eintraege = state.data.sortedWith(compareBy(DescendingStringComparator()) { it.beginn })
                    val inhalt = EintragItemContent(eintraege)
                    // Each row is keyed by the entry id, so ids must be unique.
                    // NullContentTypeProvider returns null for every item, which places all rows
                    // in one content type.
                    items(
                        count = eintraege.size,
                        key = ItemKey({ (it as ZeiterfassungEintragDto).id }, eintraege),
                        contentType = ContentTypeOfItem(NullContentTypeProvider, eintraege),
                    ) { idx -> inhalt(this, idx) }
                }
                else -> {}
            }
        }
    }
}

/** Status: nicht eingestempelt, eingestempelt oder in Pause, mit Beginn, Pausen und Bezug. */
@Composable
private fun StatusKarte(status: StempelStatusDto) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The heading checks eingestempelt before pausenAktiv, so a status that is not clocked
            // in always reads Nicht eingestempelt.
            Text(
                when {
                    !status.eingestempelt -> "Nicht eingestempelt"
                    status.pausenAktiv -> "In Pause"
                    else -> "Eingestempelt"
                },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Start time and break total appear only while clocked in.
            if (status.eingestempelt) {
                Text("seit ${Formatters.uhrzeit(status.seit)} Uhr")
                Text("Pause: ${Formatters.dauer(status.pausenMinuten)}", style = MaterialTheme.typography.bodySmall)
            }
            (status.auftragsnummer?.let { "Auftrag $it" } ?: status.taetigkeitAnzeigename)?.let {
                Text(it, color = MaterialTheme.colorScheme.primary)
            }
            // The absence hint needs both abwesend and a non-null abwesenheitHinweis.
            if (status.abwesend) {
                status.abwesenheitHinweis?.let { HinweisBox(text = it) }
            }
        }
    }
}

/** Auswahl des Bezugs: ohne Bezug, einer der Aufträge oder eine Tätigkeit. */
@Composable
private fun BezugAuswahl(
    bezug: Bezug,
    auftraege: List<AuftragDto>,
    taetigkeiten: List<TaetigkeitDto>,
    onBezug: (Bezug) -> Unit,
) {
    var offen by remember { mutableStateOf(false) }
    // The label looks the chosen id and key up in the current lists; if neither is found, it shows
    // the without-reference content while bezug itself stays as it is.
    val auftrag = auftraege.firstOrNull { it.id == bezug.auftragId }
    val taetigkeit = taetigkeiten.firstOrNull { it.schluessel == bezug.taetigkeit }
    Box {
        OutlinedButton(onClick = { offen = true }, modifier = Modifier.fillMaxWidth()) {
            when {
                auftrag != null -> Text("Auftrag ${auftrag.auftragsnummer}")
                taetigkeit != null -> Text(taetigkeit.anzeigename)
                else -> withoutReferenceContent()
            }
        }
        // Menu order is without reference first, then every order, then every activity; each
        // choice replaces the whole Bezug and closes the menu.
        DropdownMenu(expanded = offen, onDismissRequest = { offen = false }) {
            DropdownMenuItem(text = withoutReferenceContent, onClick = { onBezug(Bezug()); offen = false })
            auftraege.forEach { a ->
                DropdownMenuItem(
                    text = { Text("Auftrag ${a.auftragsnummer} · ${a.kundeName}") },
                    onClick = { onBezug(Bezug(auftragId = a.id)); offen = false },
                )
            }
            taetigkeiten.forEach { t ->
                DropdownMenuItem(
                    text = { Text(t.anzeigename) },
                    onClick = { onBezug(Bezug(taetigkeit = t.schluessel)); offen = false },
                )
            }
        }
    }
}

/** Eine Buchung: Tag, Beginn bis Ende (oder "läuft"), Bezug, Nettozeit und Pausen. */
@Composable
internal fun EintragKarte(eintrag: ZeiterfassungEintragDto) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(Formatters.tag(eintrag.beginn), style = MaterialTheme.typography.labelMedium)
                // An entry with a null ende is still running and shows läuft in place of the end
                // time.
                Text(
                    "${Formatters.uhrzeit(eintrag.beginn)} – ${eintrag.ende?.let { Formatters.uhrzeit(it) } ?: "läuft"}",
                    fontWeight = FontWeight.Bold,
                )
                // The reference falls back from order number to activity name to Ohne Bezug.
                Text(
                    eintrag.auftragsnummer?.let { "Auftrag $it" } ?: eintrag.taetigkeitAnzeigename ?: "Ohne Bezug",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(Formatters.dauer(eintrag.nettoMinuten), fontWeight = FontWeight.Bold)
                // The break line is left out when pausenMinuten is zero or negative.
                if (eintrag.pausenMinuten > 0) {
                    Text(
                        "Pause ${Formatters.dauer(eintrag.pausenMinuten)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
