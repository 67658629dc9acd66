package de.pelratix.hs.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.DokumentDto
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.components.anzeigename
import de.pelratix.hs.app.ui.viewmodel.DokumentViewModel
import de.pelratix.hs.app.util.DateiOeffner
import de.pelratix.hs.app.util.Formatters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dokumente eines Auftrags: Liste, Öffnen per Klick (Download, dann [DateiOeffner]) und Hochladen
 * einer Datei aus der Dateiauswahl mit optionaler Beschreibung.
 */
@Composable
fun DokumenteScreen(
    auftragId: String,
    viewModel: DokumentViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val dokumenteState by viewModel.dokumenteState.collectAsState()
    val aktionLaeuft by viewModel.aktionLaeuft.collectAsState()
    val meldung by viewModel.meldung.collectAsState()
    val dateiState by viewModel.dateiState.collectAsState()
    val dateiName by viewModel.dateiName.collectAsState()
    var auswahl by remember { mutableStateOf<AuswahlDatei?>(null) }
    var beschreibung by remember { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }

    LaunchedEffect(auftragId) { viewModel.loadDokumente(auftragId) }
    LaunchedEffect(meldung) {
        val nachricht = meldung ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(nachricht)
        viewModel.clearMeldung()
    }
    // Geladene Bytes öffnen, Fehler melden; danach den Dateizustand zurücksetzen.
    LaunchedEffect(dateiState) {
        when (val state = dateiState) {
            is Resource.Success -> {
                DateiOeffner.oeffnen(context, dateiName ?: "dokument", state.data)
                viewModel.resetDateiState()
            }
            is Resource.Error -> {
                viewModel.resetDateiState()
                snackbarHostState.showSnackbar(state.message)
            }
            else -> {}
        }
    }

    val scope = rememberCoroutineScope()
    // Die gewählte Datei wird abseits des Hauptthreads ganz gelesen und wartet im Dialog auf das
    // Hochladen; eine unlesbare Datei wird übergangen.
    val dateiWaehlen = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val resolver = context.contentResolver
            val datei = withContext(Dispatchers.IO) {
                val name = runCatching { uri.anzeigename(context) }.getOrNull() ?: uri.lastPathSegment ?: "dokument"
                runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                    ?.let { AuswahlDatei(name, it, resolver.getType(uri)) }
            } ?: return@launch
            beschreibung = ""
            auswahl = datei
        }
    }

    Scaffold(
        topBar = {
            HsAppBar(
                titel = "Dokumente",
                onZurueck = onBack,
                refreshAktion = { viewModel.loadDokumente(auftragId) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingActionButton(onClick = { dateiWaehlen.launch("*/*") }) {
                // The description repeats the upload label so screen readers announce the icon.
                Icon(
                    imageVector = Icons.Default.UploadFile,
                    contentDescription = "Dokument hochladen"
                )
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            when (val state = dokumenteState) {
                is Resource.Idle, is Resource.Loading ->
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))

                is Resource.Error -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { viewModel.loadDokumente(auftragId) }) {
                        Text(text = "Erneut laden")
                    }
                }

                is Resource.Success -> {
                    val dokumente = state.data
                    if (dokumente.isEmpty()) {
                        Text(
                            "Keine Dokumente vorhanden.",
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        val inhalt = DokumenteItemContent(dokumente, viewModel)
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            items(
                                count = dokumente.size,
                                key = DokumenteKeyOf({ (it as DokumentDto).id }, dokumente),
                                contentType = DokumenteContentTypeOf(DokumenteContentTypeNull(), dokumente),
                            ) { idx -> inhalt.invoke(this, idx) }
                        }
                    }
                }
            }
            if (aktionLaeuft || dateiState is Resource.Loading) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter))
            }
        }
    }

    auswahl?.let { datei ->
        AlertDialog(
            onDismissRequest = { auswahl = null },
            title = { Text(text = "Dokument hochladen") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(datei.dateiname, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = beschreibung,
                        onValueChange = { beschreibung = it },
                        label = { Text(text = "Beschreibung (optional)") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.hochladen(datei.dateiname, datei.bytes, datei.mime, beschreibung.ifBlank { null })
                    auswahl = null
                }) {
                    Text(text = "Hochladen")
                }
            },
            dismissButton = {
                TextButton(onClick = { auswahl = null }) {
                    Text(text = "Abbrechen")
                }
            },
        )
    }
}

/** Karte eines Dokuments: Dateiname, Beschreibung, wer es wann hochgeladen hat; Klick öffnet es. */
@Composable
internal fun DokumentKarte(dokument: DokumentDto, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Default.Description, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(modifier = Modifier.weight(1f)) {
                Text(dokument.dateiname, fontWeight = FontWeight.Bold)
                dokument.beschreibung?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    listOfNotNull(dokument.hochgeladenVonName, Formatters.zeit(dokument.hochgeladenAm)).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
