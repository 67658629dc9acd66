/*
 * Shows the user's own absence requests and lets them file a new one. AbwesenheitScreen collects
 * three flows from AbwesenheitViewModel: the request list as a Resource, the personal status and a
 * one-shot message. It starts the first load, shows the message as a snackbar, and renders a
 * loading, error, empty or list state. The floating button opens AbwesenheitBereichDialog, which
 * keeps its form state locally, checks the date order and hands ISO date strings plus a day share
 * to beantragen. DatumFeld and DatumAuswahlDialog convert between LocalDate and the picker's
 * UTC-midnight epoch millis.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.AbwesenheitDto
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.theme.statusAbgeschlossen
import de.pelratix.hs.app.ui.theme.statusStorniert
import de.pelratix.hs.app.ui.theme.statusTerminiert
import de.pelratix.hs.app.ui.viewmodel.AbwesenheitViewModel
import de.pelratix.hs.app.util.Formatters
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Datumsanzeige in Formularen. */
private val DATUM_ANZEIGE = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Each option's name is the code compared, selected and sent; its anzeigename labels the chip, and
 * list order is chip order. The dialog's default "URLAUB" must match one of these names, or no
 * chip starts out selected.
 */
val abwesenheitTypen = listOf(
    AbwesenheitTypOption("URLAUB", "Urlaub"),
    AbwesenheitTypOption("KRANKHEIT", "Krankheit"),
    AbwesenheitTypOption("SONSTIGES", "Sonstiges"),
)

/**
 * Liste der eigenen Abwesenheitsanträge samt Dialog zum Beantragen einer neuen
 * Abwesenheit.
 */
@Composable
fun AbwesenheitScreen(
    abwesenheitViewModel: AbwesenheitViewModel,
    angemeldetAls: String?,
) {
    // collectAsState recomposes the screen on every emission of these view-model flows.
    val antraegeState by abwesenheitViewModel.antraegeState.collectAsState()
    val personal by abwesenheitViewModel.personal.collectAsState()
    val meldung by abwesenheitViewModel.meldung.collectAsState()
    var showDialog by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, this runs each time the screen enters composition. It loads only from Idle,
    // so returning to the screen keeps already loaded or failed data; reloading is left to the
    // app-bar refresh and the retry button.
    LaunchedEffect(Unit) {
        if (antraegeState is Resource.Idle) abwesenheitViewModel.loadEigene()
    }
    // showSnackbar suspends until the snackbar goes away, and only then is the message cleared.
    // Clearing sets meldung to null, which restarts this effect, and the null check returns early.
    // Because the value goes back to null in between, the same text can be shown again later. A
    // new message arriving mid-display cancels this run and starts one with the new text.
    LaunchedEffect(meldung) {
        val nachricht = meldung ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(nachricht)
        abwesenheitViewModel.clearMeldung()
    }

    Scaffold(
        topBar = {
            HsAppBar(
                titel = "Abwesenheiten",
                untertitel = angemeldetAls?.let { "Angemeldet als: $it" },
                refreshAktion = { abwesenheitViewModel.loadEigene() },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(onClick = { showDialog = true }) {
                Icon(Icons.Default.Add, contentDescription = "Abwesenheit beantragen")
            }
        },
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // Idle shares the spinner with Loading because the first-load effect above moves Idle
            // on.
            when (val state = antraegeState) {
                is Resource.Loading, is Resource.Idle ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))

                is Resource.Error ->
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            state.message,
                            color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Button(onClick = { abwesenheitViewModel.loadEigene() }) { Text("Erneut versuchen") }
                    }

                is Resource.Success ->
                    if (state.data.isEmpty()) {
                        // In the empty state the personal card is shown for any non-null status.
                        // The list below shows it only when vorhanden is true.
                        Column(
                            modifier = Modifier.align(Alignment.Center).padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            personal?.let { PersonalKarte(it) }
                            Icon(
                                Icons.Default.EventAvailable,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Text(
                                "Keine Abwesenheiten eingetragen",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                "Du hast noch keinen Urlaub, keine Krankheit und keine sonstige " +
                                    "Abwesenheit beantragt. Tippe auf das +, um einen Antrag zu stellen.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The fixed key "personal" sits beside the request ids in one
                            // LazyColumn. LazyColumn rejects duplicate keys, so request ids must
                            // be unique and must not equal "personal".
                            personal?.takeIf { it.vorhanden }?.let { status ->
                                item(key = "personal") { PersonalKarte(status) }
                            }
                            items(state.data, key = { it.id }) { antrag -> AbwesenheitKarte(antrag) }
                        }
            }
        }
    }

    // The dialog closes right after beantragen is called, without waiting for its result. Any
    // outcome the view model reports through meldung appears as the snackbar above.
    if (showDialog) {
        AbwesenheitBereichDialog(
            onDismiss = { showDialog = false },
            aufSenden = { typ, von, bis, notiz, anteil ->
                abwesenheitViewModel.beantragen(typ, von, bis, notiz, anteil)
                showDialog = false
            },
        )
    }
}

@Composable
private fun AbwesenheitKarte(dto: AbwesenheitDto) {
    // GENEHMIGT and ABGELEHNT get their own colours; every other status, including unknown ones,
    // falls back to statusTerminiert. Each badge background is the text colour at 15 % alpha.
    val (farbe, textfarbe) = when (dto.status) {
        "GENEHMIGT" -> statusAbgeschlossen.copy(alpha = 0.15f) to statusAbgeschlossen
        "ABGELEHNT" -> statusStorniert.copy(alpha = 0.15f) to statusStorniert
        else -> statusTerminiert.copy(alpha = 0.15f) to statusTerminiert
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    dto.typAnzeigename,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Surface(shape = RoundedCornerShape(6.dp), color = farbe) {
                    Text(
                        dto.statusAnzeigename,
                        color = textfarbe,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The day share is appended only for part-day requests. The day count uses one decimal
            // with the German comma, so 0.5 arbeitstage renders as "0,5 Tage".
            Text(
                "${Formatters.tag(dto.von)} bis ${Formatters.tag(dto.bis)}" +
                    (if (dto.tagesanteil != "GANZTAEGIG") " · ${dto.tagesanteilAnzeigename}" else "") +
                    " · ${"%.1f".format(Locale.GERMAN, dto.arbeitstage)} Tage",
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null, empty or whitespace-only note produces neither the text nor its spacer.
            dto.notiz?.takeIf(String::isNotBlank)?.let {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "Beantragt am ${Formatters.zeit(dto.beantragtAm)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Beantragungsdialog für Urlaub, Krankheit oder sonstige Abwesenheit mit den
 * Datumsfeldern "Von"/"Bis". Ein Tagesanteil ist nur wählbar, wenn von == bis;
 * sonst wird ganztägig beantragt.
 */
@Composable
private fun AbwesenheitBereichDialog(
    onDismiss: () -> Unit,
    aufSenden: (typ: String, von: String, bis: String, notiz: String?, tagesanteil: String) -> Unit,
) {
    // This state lives only while the dialog is in composition. Since the screen removes the
    // dialog when showDialog is false, every opening starts fresh with type URLAUB, full day and
    // today's date for both fields.
    var typ by remember { mutableStateOf("URLAUB") }
    var tagesanteil by remember { mutableStateOf("GANZTAEGIG") }
    var von by remember { mutableStateOf(LocalDate.now()) }
    var bis by remember { mutableStateOf(LocalDate.now()) }
    var notiz by remember { mutableStateOf("") }
    var fehler by remember { mutableStateOf<String?>(null) }
    var vonPicker by remember { mutableStateOf(false) }
    var bisPicker by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Abwesenheit beantragen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Typ",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    abwesenheitTypen.forEach { option ->
                        FilterChip(
                            selected = typ == option.name,
                            onClick = { typ = option.name },
                            label = { Text(option.anzeigename) },
                        )
                    }
                }
                // Both date fields can only be changed through DatumAuswahlDialog, opened by
                // setting the matching picker flag.
                DatumFeld(
                    datum = von, bezeichnung = "Von",
                    onKlick = { vonPicker = true },
                )
                DatumFeld(
                    datum = bis, bezeichnung = "Bis",
                    onKlick = { bisPicker = true },
                )
                // The day share is written back during composition whenever the two dates differ,
                // so a part-day choice never survives into a range. For example, picking
                // Vormittags for a single day and then moving Bis one day later resets it. Moving
                // Bis back then shows Ganztägig selected.
                if (von != bis) {
                    tagesanteil = "GANZTAEGIG"
                } else {
                    Text(
                        "Dauer",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        listOf(
                            "GANZTAEGIG" to "Ganztägig",
                            "VORMITTAGS" to "Vormittags",
                            "NACHMITTAGS" to "Nachmittags",
                        ).forEach { (wert, beschriftung) ->
                            FilterChip(
                                selected = tagesanteil == wert,
                                onClick = { tagesanteil = wert },
                                label = { Text(beschriftung) },
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = notiz,
                    onValueChange = { notiz = it },
                    label = { Text("Notiz (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The error text stays visible until the next send attempt passes the check.
                fehler?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                when {
                    // The only check is date order, so equal dates pass. If Bis lies one day
                    // before Von, the error is set and nothing is sent.
                    bis.isBefore(von) -> fehler = "\"Bis\" muss am oder nach \"Von\" liegen."
                    else -> {
                        fehler = null
                        // Dates leave the dialog as ISO yyyy-MM-dd strings. The note is passed
                        // unchanged, so an empty field arrives as an empty string.
                        aufSenden(typ, von.alsIso(), bis.alsIso(), notiz, tagesanteil)
                    }
                }
            }) { Text("Beantragen") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    )

    // Each picker opens on its field's current date and updates only that field on confirm. Either
    // way it closes by resetting its own flag.
    if (vonPicker) {
        DatumAuswahlDialog(
            startdatum = von,
            onBestaetigen = { von = it; vonPicker = false },
            onDismiss = { vonPicker = false },
        )
    }
    if (bisPicker) {
        DatumAuswahlDialog(
            startdatum = bis,
            onBestaetigen = { bis = it; bisPicker = false },
            onDismiss = { bisPicker = false },
        )
    }
}

/** ISO-Datum ohne Zeit und Zone. */
private fun LocalDate.alsIso(): String = format(DateTimeFormatter.ISO_LOCAL_DATE)

/**
 * Nur lesbares Datumsfeld im Format `dd.MM.yyyy`; ein Klick auf das Feld oder das
 * Kalendersymbol ruft [onKlick] auf.
 */
@Composable
private fun DatumFeld(
    datum: LocalDate,
    bezeichnung: String,
    onKlick: () -> Unit,
) {
    // Read-only with an empty onValueChange so the date can change only through the picker; both
    // the field and the icon open it. The field consumes a tap on its body itself, so that tap is
    // read from its interaction source.
    val quelle = remember { MutableInteractionSource() }
    // A tap on the read-only field body ends as a PressInteraction.Release on the shared source,
    // which triggers onKlick. A cancelled press emits Cancel instead and opens nothing. The effect
    // restarts whenever the source or the callback changes.
    LaunchedEffect(quelle, onKlick) {
        quelle.interactions.collect { if (it is PressInteraction.Release) onKlick() }
    }
    // The field shows dd.MM.yyyy, while alsIso produces the ISO form for sending.
    OutlinedTextField(
        value = datum.format(DATUM_ANZEIGE),
        onValueChange = {},
        label = { Text(bezeichnung) },
        readOnly = true,
        interactionSource = quelle,
        trailingIcon = { IconButton(onClick = onKlick) { Icon(Icons.Default.CalendarMonth, null) } },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onKlick),
    )
}

/** Datumsauswahl für ein einzelnes [DatumFeld]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatumAuswahlDialog(
    startdatum: LocalDate,
    onBestaetigen: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The Material3 DatePicker reads and writes selectedDateMillis as UTC midnight, so the date is
    // converted at UTC in both directions. Converting with a local zone such as UTC+2 would give
    // 22:00 UTC of the previous day, and the picker would show the wrong date.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = startdatum.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // If no date is selected, confirming returns early and leaves the picker open. Only dismissing
    // or choosing a date closes it.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val millis = state.selectedDateMillis ?: return@TextButton
                onBestaetigen(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate())
            }) { Text("Übernehmen") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
    ) { DatePicker(state = state) }
}
