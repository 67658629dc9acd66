package de.pelratix.hs.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.R
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.data.model.AuftragStatus
import de.pelratix.hs.app.data.model.BenachrichtigungDto
import de.pelratix.hs.app.notifications.Einstellungen
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.theme.brand
import de.pelratix.hs.app.ui.viewmodel.AuftragViewModel
import de.pelratix.hs.app.ui.viewmodel.AuthViewModel
import de.pelratix.hs.app.ui.viewmodel.BenachrichtigungViewModel
import de.pelratix.hs.app.util.AuftragGruppen
import de.pelratix.hs.app.util.Formatters
import de.pelratix.hs.app.util.GeoNavigation
import de.pelratix.hs.app.util.NavigationsZiel
import de.pelratix.hs.app.util.TagesGruppe
import de.pelratix.hs.app.util.teamBezeichnung
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Auftragsliste (Start-Tab): eigene oder alle Aufträge, Status-Filter, Suche und die Zeitfilter
 * [Zeitfilter.HEUTE] (Tagesplan), [Zeitfilter.WOCHE] (restliche Woche je Tag) und
 * [Zeitfilter.ALLE] (nach [TagesGruppe] gruppiert). Je Zeile „Route“ und „Anrufen“ per Wischen,
 * in der App-Bar die Glocke mit dem Dialog der Benachrichtigungen.
 *
 * @param auftragViewModel          ViewModel für Aufträge
 * @param authViewModel             ViewModel für Authentifizierung (angemeldeter Benutzer)
 * @param benachrichtigungViewModel ViewModel für Zähler und Liste der Benachrichtigungen
 * @param onAuftragKlick            Callback zum Öffnen eines Auftrags (ID)
 * @param onInAppNavigation         Callback für die Route in der App (Adresse)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuftragListScreen(
    auftragViewModel: AuftragViewModel,
    authViewModel: AuthViewModel,
    benachrichtigungViewModel: BenachrichtigungViewModel,
    onAuftragKlick: (String) -> Unit,
    onInAppNavigation: (String) -> Unit
) {
    val lambdas = AuftragListScreenLambdas
    val liste by auftragViewModel.filteredAuftraege.collectAsState(Resource.Idle)
    val searchQuery by auftragViewModel.searchQuery.collectAsState()
    val statusFilter by auftragViewModel.statusFilter.collectAsState()
    // Als State weitergereicht: die Zeilen lesen den Wert erst beim Zeichnen.
    val nurEigene = auftragViewModel.nurEigene.collectAsState()
    val ungelesen by benachrichtigungViewModel.ungelesen.collectAsState()
    var zeitfilter by rememberSaveable { mutableStateOf(Zeitfilter.HEUTE) }
    var statusMenue by remember { mutableStateOf(false) }
    var zeigeBenachrichtigungen by remember { mutableStateOf(false) }
    val aktualisiert = remember { mutableStateOf(false) }
    // Vom Benutzer umgeschaltete Gruppen; sonst gilt TagesGruppe.standardEingeklappt.
    val eingeklappt = remember { mutableStateMapOf<TagesGruppe, Boolean>() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val refresh = remember(auftragViewModel) { RefreshAction(auftragViewModel, aktualisiert) }

    // Route: in der App oder per GeoNavigation, wie in den Einstellungen gewählt.
    val oeffneRoute: (String) -> Unit = { adresse ->
        val ziel = Einstellungen.navigationsZiel(context)
        if (ziel == NavigationsZiel.IN_APP && adresse.isNotBlank()) {
            onInAppNavigation(adresse)
        } else {
            GeoNavigation.open(context, adresse, ziel).onFailure {
                scope.launch { showNavigationError(snackbarHostState, it) }
            }
        }
    }
    val ruft: (String) -> Unit = context::waehlen
    val filterZuruecksetzen = {
        auftragViewModel.setSearchQuery("")
        auftragViewModel.setStatusFilter(null)
    }

    Scaffold(
        topBar = {
            HsAppBar(
                titel = stringResource(R.string.auftraege_title),
                untertitel = authViewModel.getCurrentCredentials()?.username,
                refreshAktion = { scope.launch { refresh() } },
                onBenachrichtigungen = {
                    benachrichtigungViewModel.ladeListe()
                    zeigeBenachrichtigungen = true
                },
                ungeleseneAnzahl = ungelesen
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilterChip(
                    selected = nurEigene.value,
                    onClick = { auftragViewModel.setNurEigene(true) },
                    label = lambdas.meineAuftraegeLabel
                )
                FilterChip(
                    selected = !nurEigene.value,
                    onClick = { auftragViewModel.setNurEigene(false) },
                    label = lambdas.alleLabel
                )
                Spacer(Modifier.weight(1f))
                Box {
                    IconButton(onClick = { statusMenue = true }) {
                        BadgedBox(
                            badge = { if (statusFilter != null) Badge() },
                            content = lambdas.statusFilterIcon
                        )
                    }
                    DropdownMenu(expanded = statusMenue, onDismissRequest = { statusMenue = false }) {
                        AuftragStatus.entries.forEach { status ->
                            DropdownMenuItem(
                                text = { Text(status.anzeigename) },
                                onClick = {
                                    auftragViewModel.setStatusFilter(status)
                                    statusMenue = false
                                },
                                leadingIcon = if (status == statusFilter) {
                                    { Icon(Icons.Default.Check, contentDescription = null) }
                                } else null
                            )
                        }
                        if (statusFilter != null) {
                            TextButton(
                                onClick = {
                                    auftragViewModel.setStatusFilter(null)
                                    statusMenue = false
                                },
                                content = lambdas.filterZuruecksetzenText
                            )
                        }
                    }
                }
            }
            OutlinedTextField(
                value = searchQuery,
                onValueChange = auftragViewModel::setSearchQuery,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                placeholder = lambdas.suchePlaceholder,
                leadingIcon = lambdas.sucheIcon,
                trailingIcon = if (searchQuery.isNotEmpty()) {
                    {
                        IconButton(
                            onClick = { auftragViewModel.setSearchQuery("") },
                            content = lambdas.sucheLoeschenIcon
                        )
                    }
                } else null,
                singleLine = true
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Zeitfilter.entries.forEach { filter ->
                    FilterChip(
                        selected = zeitfilter == filter,
                        onClick = { zeitfilter = filter },
                        label = { Text(filter.titel) },
                        leadingIcon = { Icon(filter.icon, contentDescription = null, modifier = Modifier.size(18.dp)) }
                    )
                }
            }
            PullToRefreshBox(
                isRefreshing = aktualisiert.value,
                onRefresh = { scope.launch { refresh() } },
                modifier = Modifier.weight(1f).fillMaxWidth()
            ) {
                when (val s = liste) {
                    is Resource.Success -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        val auftraege = s.data
                        when (zeitfilter) {
                            Zeitfilter.HEUTE -> {
                                val plan = AuftragGruppen.heutePlan(auftraege)
                                if (plan.offen == 0) {
                                    item { Card(Modifier.fillMaxWidth()) { lambdas.heuteErledigtZeile() } }
                                }
                                val zeile = ItemContent(plan.eintraege, oeffneRoute, ruft, onAuftragKlick, nurEigene)
                                items(
                                    plan.eintraege.size,
                                    key = IndexedKey({ (it as AuftragDto).id }, plan.eintraege),
                                    contentType = IndexedContentType(DefaultContentType, plan.eintraege)
                                ) { zeile(this, it) }
                            }

                            Zeitfilter.WOCHE -> {
                                val woche = AuftragGruppen.restlicheWoche(auftraege)
                                if (woche.isEmpty()) item(content = lambdas.wocheLeerItem)
                                woche.forEach { tag ->
                                    item(key = tag.tag.toString()) { Abschnitt(AuftragGruppen.tagTitel(tag.tag)) }
                                    val zeile = ItemContent(tag.auftraege, oeffneRoute, ruft, onAuftragKlick, nurEigene)
                                    items(
                                        tag.auftraege.size,
                                        key = IndexedKey({ (it as AuftragDto).id }, tag.auftraege),
                                        contentType = IndexedContentType(DefaultContentType, tag.auftraege)
                                    ) { zeile(this, it) }
                                }
                            }

                            Zeitfilter.ALLE -> {
                                if (auftraege.isEmpty()) {
                                    item {
                                        ZentrierteInfo(Icons.Default.SearchOff, stringResource(R.string.no_auftraege), null)
                                        if (searchQuery.isNotEmpty() || statusFilter != null) {
                                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                                TextButton(onClick = filterZuruecksetzen, content = lambdas.filterZuruecksetzenText)
                                            }
                                        }
                                    }
                                }
                                AuftragGruppen.nachTag(auftraege).forEach { (gruppe, gruppenListe) ->
                                    val zu = eingeklappt[gruppe] ?: gruppe.standardEingeklappt
                                    item(key = gruppe.name) {
                                        Abschnitt("${gruppe.titel} (${gruppenListe.size})", zu) { eingeklappt[gruppe] = !zu }
                                    }
                                    if (!zu) {
                                        val zeile = AuftragListItemContent(
                                            gruppenListe, oeffneRoute, ruft, gruppe, { onAuftragKlick(it.id) }, nurEigene
                                        )
                                        items(
                                            gruppenListe.size,
                                            key = IndexedKey({ (it as AuftragDto).id }, gruppenListe),
                                            contentType = IndexedContentType(DefaultContentType, gruppenListe)
                                        ) { zeile(this, it) }
                                    }
                                }
                            }
                        }
                    }

                    is Resource.Error -> Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
                    ) {
                        Text(s.message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                        Button(onClick = { auftragViewModel.loadAuftraege(force = true) }, content = lambdas.erneutVersuchenText)
                    }

                    else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
            }
        }
    }

    if (zeigeBenachrichtigungen) {
        val benachrichtigungen by benachrichtigungViewModel.liste.collectAsState()
        AlertDialog(
            onDismissRequest = { zeigeBenachrichtigungen = false },
            title = lambdas.benachrichtigungenTitel,
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val eintrag = BenachrichtigungItemContent(benachrichtigungen, benachrichtigungViewModel)
                    items(
                        benachrichtigungen.size,
                        key = BenachrichtigungKey({ it.id }, benachrichtigungen),
                        contentType = BenachrichtigungContentType(BenachrichtigungContentTypeNull, benachrichtigungen)
                    ) { eintrag(this, it) }
                }
            },
            confirmButton = {
                TextButton(onClick = { zeigeBenachrichtigungen = false }, content = lambdas.schliessenText)
            },
            dismissButton = {
                TextButton(
                    onClick = benachrichtigungViewModel::alleAlsGelesen,
                    enabled = benachrichtigungen.any { !it.gelesen },
                    content = lambdas.alleAlsGelesenText
                )
            }
        )
    }
}

/** Abschnittsüberschrift der Liste; mit [onKlick] klappt sie ihre Gruppe ein und aus. */
@Composable
private fun Abschnitt(titel: String, eingeklappt: Boolean? = null, onKlick: (() -> Unit)? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onKlick != null) Modifier.clickable(onClick = onKlick) else Modifier)
            .padding(top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            titel,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.primary
        )
        if (eingeklappt != null) {
            Icon(if (eingeklappt) Icons.Default.ExpandMore else Icons.Default.ExpandLess, contentDescription = null)
        }
    }
}

/**
 * Eine Auftragszeile: Nummer, Status, Kunde, Beschreibung, Termin nach [AuftragGruppen.terminHinweis] (mit
 * Tag nur bei [zeigeTag], überfällige in Fehlerfarbe) und Ort; bei [zeigeZuweisung] zusätzlich, wem der Auftrag zugewiesen ist.
 */
@Composable
internal fun AuftragZeile(
    auftrag: AuftragDto,
    zeigeTag: Boolean,
    zeigeZuweisung: Boolean,
    onClick: () -> Unit
) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(auftrag.auftragsnummer, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(
                    auftrag.statusEnum.kurzname,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            Text(auftrag.kundeName, style = MaterialTheme.typography.bodyMedium)
            if (auftrag.beschreibung.isNotBlank()) {
                Text(
                    auftrag.beschreibung,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            val hinweis = AuftragGruppen.terminHinweis(auftrag)
            val termin = hinweis?.let { if (zeigeTag) "${it.tag} ${it.uhrzeit}".trim() else it.uhrzeit }.orEmpty()
            Text(
                listOf(termin, auftrag.plzOrt).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = if (hinweis?.ueberfaellig == true) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (zeigeZuweisung) {
                (auftrag.zugewiesenAnBenutzername ?: auftrag.teamName?.let(::teamBezeichnung))?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** Inhalt einer wischbaren Zeile der Gruppenliste: die Zeile mit dem Tagesbezug ihrer [gruppe]. */
@Composable
internal fun AuftragAktionenInhalt(
    auftrag: AuftragDto,
    gruppe: TagesGruppe,
    onAuftragClick: (AuftragDto) -> Unit,
    nurEigene: State<Boolean>
) {
    AuftragZeileMitGruppe(auftrag, gruppe, { _ -> onAuftragClick(auftrag) }, nurEigene)()
}

/**
 * Wischt man [content] nach links, erscheinen dahinter „Route“ (Kundenadresse an [oeffneRoute]) und
 * „Anrufen“ (Telefonnummer an [ruft], nur mit hinterlegter Nummer).
 */
@Composable
internal fun SwipeAktionen(
    dto: AuftragDto,
    oeffneRoute: (String) -> Unit,
    ruft: (String) -> Unit,
    content: @Composable () -> Unit
) {
    val lambdas = AuftragListScreenLambdas
    val maxVersatz = with(LocalDensity.current) { 240.dp.toPx() }
    var versatz by remember { mutableFloatStateOf(0f) }
    val angezeigt by animateFloatAsState(versatz, label = "swipe")
    val adresse = dto.routenAdresse()
    Box(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = { versatz = 0f; oeffneRoute(adresse) }, content = lambdas.routeInhalt)
            TextButton(
                onClick = { versatz = 0f; dto.kundeTelefon?.let(ruft) },
                enabled = !dto.kundeTelefon.isNullOrBlank(),
                content = lambdas.anrufenInhalt
            )
        }
        Box(
            Modifier
                .offset { IntOffset(angezeigt.roundToInt(), 0) }
                .draggable(
                    rememberDraggableState { versatz = (versatz + it).coerceIn(-maxVersatz, 0f) },
                    Orientation.Horizontal,
                    onDragStopped = { versatz = if (versatz < -maxVersatz / 2) -maxVersatz else 0f }
                )
        ) { content() }
    }
}

/** Zentrierter Hinweis mit Symbol, Titel und optionalem Text (leere Listen). */
@Composable
internal fun ZentrierteInfo(icon: ImageVector, titel: String, text: String?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(titel, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        text?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Eine Benachrichtigung im Dialog; ungelesene mit „neu“-Marke und „Als gelesen markieren“. */
@Composable
internal fun BenachrichtigungZeile(benachrichtigung: BenachrichtigungDto, onMarkSeen: () -> Unit) {
    val lambdas = AuftragListScreenLambdas
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(benachrichtigung.titel, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            if (!benachrichtigung.gelesen) {
                Surface(color = brand, shape = RoundedCornerShape(8.dp), content = lambdas.neuMarke)
            }
        }
        Text(benachrichtigung.text, style = MaterialTheme.typography.bodySmall)
        Text(
            "${benachrichtigung.typAnzeigename} · ${Formatters.zeit(benachrichtigung.erstelltAm)}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (!benachrichtigung.gelesen) {
            TextButton(onClick = onMarkSeen, content = lambdas.alsGelesenInhalt)
        }
    }
}
