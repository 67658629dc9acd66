package de.pelratix.hs.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.R
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.data.model.AuftragStatus
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.viewmodel.AuftragViewModel
import de.pelratix.hs.app.ui.viewmodel.BenutzerViewModel
import de.pelratix.hs.app.ui.viewmodel.MontageberichtViewModel
import de.pelratix.hs.app.ui.viewmodel.VorherBilderViewModel
import de.pelratix.hs.app.util.Formatters

/** Ziel für Route und Navigation: die Kundenadresse, sonst Straße und PLZ/Ort. */
internal fun AuftragDto.routenAdresse(): String = kundeAdresse?.takeIf { it.isNotBlank() }
    ?: listOfNotNull(kundeStrasse, plzOrt.takeIf { it.isNotBlank() }).joinToString(", ")

/** Öffnet die Wähl-App mit [nummer]. */
internal fun Context.waehlen(nummer: String) =
    startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", nummer, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/**
 * Auftragsdetail: Stammdaten des Auftrags, der Auftragsablauf ([AuftragWorkflowCard]) mit
 * Start, Problemmeldung und Abschluss sowie die Aktionen zu Kunde, Dokumenten, Berichten,
 * Material und Historie.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AuftragDetailScreen(
    auftragId: String,
    auftragViewModel: AuftragViewModel,
    benutzerViewModel: BenutzerViewModel,
    montageberichtViewModel: MontageberichtViewModel,
    vorherBilderViewModel: VorherBilderViewModel,
    onBack: () -> Unit,
    onMontageberichte: () -> Unit,
    onDokumente: () -> Unit,
    onHistorie: () -> Unit,
    onMaterial: () -> Unit,
    onVorherBilder: () -> Unit,
    onBerichtAnlegen: () -> Unit,
    onBerichtBilder: (String) -> Unit,
    onNavigation: (String) -> Unit,
) {
    val detail by auftragViewModel.detailState.collectAsState()
    val statusAenderung by auftragViewModel.statusChangeState.collectAsState()
    val berichte by montageberichtViewModel.berichteState.collectAsState()
    val vorherBilder by vorherBilderViewModel.bilder.collectAsState()
    // Gelesen, damit die Rechte neu ausgewertet werden, sobald der Benutzer geladen ist.
    benutzerViewModel.benutzer.collectAsState().value
    val darfStatus = benutzerViewModel.hatRecht("RECHT_AUFTRAG_STATUS")
    val darfBericht = benutzerViewModel.hatRecht("RECHT_MONTAGEBERICHT_ANLEGEN")

    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    var zeigeProblem by remember { mutableStateOf(false) }
    var zeigeAbschluss by remember { mutableStateOf(false) }
    val statusErfolg = stringResource(R.string.status_update_success)

    // Auftrag, seine Berichte und die lokalen Vorher-Bilder bei jedem Öffnen neu laden.
    LaunchedEffect(auftragId) {
        auftragViewModel.loadDetail(auftragId)
        montageberichtViewModel.loadBerichte(auftragId)
        vorherBilderViewModel.laden(auftragId)
    }
    // Ergebnis eines Statuswechsels einmal melden, danach zurücksetzen.
    LaunchedEffect(statusAenderung) {
        val text = when (val s = statusAenderung) {
            is Resource.Success -> statusErfolg
            is Resource.Error -> s.message
            else -> null
        } ?: return@LaunchedEffect
        auftragViewModel.clearStatusChangeState()
        snackbarHostState.showSnackbar(text)
    }

    val auftrag = (detail as? Resource.Success<AuftragDto>)?.data
    val aktionLaeuft = statusAenderung is Resource.Loading

    Scaffold(
        topBar = {
            HsAppBar(auftrag?.auftragsnummer ?: "Auftrag", auftrag?.kundeName, onBack,
                { auftragViewModel.loadDetail(auftragId) })
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
            when (val s = detail) {
                is Resource.Error -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = { auftragViewModel.loadDetail(auftragId) }) { Text("Erneut laden") }
                }
                is Resource.Success -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    val a = s.data
                    AuftragDatenKarte(a)

                    if (zeigtWorkflow(a.statusEnum)) {
                        AuftragWorkflowCard(
                            auftrag = a,
                            kannStarten = darfStatus,
                            kannAbschliessen = darfStatus,
                            darfBerichtErstellen = darfBericht,
                            lokaleVorherAnzahl = vorherBilder.size,
                            berichte = berichte.getOrNull(),
                            aktionLaeuft = aktionLaeuft,
                            onStarten = { auftragViewModel.changeStatus(a.id, AuftragStatus.IN_BEARBEITUNG) },
                            onVorherBilder = onVorherBilder,
                            onBerichtAnlegen = onBerichtAnlegen,
                            onBerichte = onMontageberichte,
                            onNachherBilder = onBerichtBilder,
                            onAbschliessen = { zeigeAbschluss = true },
                            kannProblemMelden = darfStatus,
                            onProblemMelden = { zeigeProblem = true }
                        )
                    }

                    if (a.statusEnum == AuftragStatus.ABGESCHLOSSEN && darfStatus) {
                        OutlinedButton(
                            onClick = { auftragViewModel.changeStatus(a.id, AuftragStatus.IN_BEARBEITUNG) },
                            enabled = !aktionLaeuft
                        ) {
                            Icon(imageVector = Icons.Default.Replay, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Wieder \u00F6ffnen")
                        }
                    }

                    val adresse = a.routenAdresse()
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // onNavigation (HsNavGraph) öffnet die In-App-Karte; dort gibt es auch die externen Karten-Apps.
                        OutlinedButton(onClick = { onNavigation(adresse) }, enabled = adresse.isNotBlank()) {
                            Icon(imageVector = Icons.Default.Navigation, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Navigation")
                        }
                        OutlinedButton(
                            onClick = { a.kundeTelefon?.let(context::waehlen) },
                            enabled = !a.kundeTelefon.isNullOrBlank()
                        ) {
                            Icon(imageVector = Icons.Default.Call, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Anrufen")
                        }
                        OutlinedButton(
                            onClick = { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${a.kundeEmail}"))) },
                            enabled = !a.kundeEmail.isNullOrBlank()
                        ) {
                            Icon(imageVector = Icons.Default.Email, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("E-Mail")
                        }
                        OutlinedButton(onClick = onDokumente) {
                            Icon(imageVector = Icons.Default.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Dokumente")
                        }
                        OutlinedButton(onClick = onMontageberichte) {
                            Icon(imageVector = Icons.Default.Description, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Berichte")
                        }
                        OutlinedButton(onClick = onMaterial) {
                            Icon(imageVector = Icons.Default.Inventory2, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Material")
                        }
                        OutlinedButton(onClick = onHistorie) {
                            Icon(imageVector = Icons.Default.History, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Historie")
                        }
                    }
                }
                else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        }
    }

    if (zeigeProblem) {
        var problem by remember { mutableStateOf(AuftragStatus.VOR_ORT_PROBLEME.first()) }
        var grund by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { zeigeProblem = false },
            confirmButton = {
                TextButton(onClick = {
                    zeigeProblem = false
                    auftragViewModel.changeStatus(auftragId, problem, grund.trim().ifBlank { null })
                }) { Text("Melden") }
            },
            dismissButton = { TextButton(onClick = { zeigeProblem = false }) { Text("Abbrechen") } },
            title = { Text("Was ist vor Ort passiert?") },
            text = {
                Column {
                    AuftragStatus.VOR_ORT_PROBLEME.forEach { status ->
                        Row(
                            Modifier.fillMaxWidth().selectable(selected = problem == status, onClick = { problem = status }),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = problem == status, onClick = { problem = status })
                            Text(status.anzeigename)
                        }
                    }
                    OutlinedTextField(
                        value = grund,
                        onValueChange = { grund = it },
                        label = { Text("Bemerkung (optional)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        )
    }

    if (zeigeAbschluss) {
        AlertDialog(
            onDismissRequest = { zeigeAbschluss = false },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(onClick = {
                        zeigeAbschluss = false
                        auftragViewModel.changeStatus(auftragId, AuftragStatus.ABGESCHLOSSEN)
                    }) { Text("Ja, vollst\u00E4ndig erledigt") }
                    TextButton(onClick = {
                        zeigeAbschluss = false
                        auftragViewModel.changeStatus(auftragId, AuftragStatus.WEITERE_TERMINE_ERFORDERLICH)
                    }) { Text("Nein, weitere Termine n\u00F6tig") }
                }
            },
            dismissButton = { TextButton(onClick = { zeigeAbschluss = false }) { Text("Abbrechen") } },
            title = { Text("Auftrag vollst\u00E4ndig erledigt?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Ist die Arbeit an diesem Auftrag komplett abgeschlossen? Falls noch etwas offen" +
                        " ist, markiere, dass weitere Termine erforderlich sind.")
                }
            }
        )
    }
}

/** Stammdaten des Auftrags mit den Beschriftungen aus den String-Ressourcen. */
@Composable
private fun AuftragDatenKarte(auftrag: AuftragDto) {
    Card(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            auftrag.ticketnummerAuftraggeber?.let { DatenZeile(stringResource(R.string.ticket_label), it) }
            DatenZeile(stringResource(R.string.auftraggeber_label), auftrag.auftraggeberName)
            DatenZeile(
                stringResource(R.string.kunde_label),
                listOfNotNull(auftrag.kundeName, auftrag.kundeStrasse, auftrag.plzOrt.takeIf { it.isNotBlank() }).joinToString("\n")
            )
            auftrag.termin?.let { DatenZeile(stringResource(R.string.termin_label), Formatters.zeit(it)) }
            DatenZeile(stringResource(R.string.status_label), auftrag.statusEnum.anzeigename)
            auftrag.zugewiesenAnBenutzername?.let { DatenZeile(stringResource(R.string.monteur_label), it) }
            DatenZeile(stringResource(R.string.beschreibung_label), auftrag.beschreibung)
        }
    }
}

@Composable
private fun DatenZeile(label: String, wert: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(wert, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
    }
}
