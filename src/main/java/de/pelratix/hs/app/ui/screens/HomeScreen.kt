package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.ui.viewmodel.AbwesenheitViewModel
import de.pelratix.hs.app.ui.viewmodel.AuftragViewModel
import de.pelratix.hs.app.ui.viewmodel.AuthViewModel
import de.pelratix.hs.app.ui.viewmodel.BenachrichtigungViewModel
import de.pelratix.hs.app.ui.viewmodel.BenutzerViewModel
import de.pelratix.hs.app.ui.viewmodel.DienstplanViewModel
import de.pelratix.hs.app.ui.viewmodel.UpdateViewModel
import de.pelratix.hs.app.ui.viewmodel.ZeiterfassungViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Intervall für den Lifecycle-Abgleich.
private const val ABGLEICH_INTERVALL_MS = 2 * 60 * 1000L

/**
 * Haupt-Navigationsgerüst nach dem Login.
 *
 * Enthält eine Bottom-Navigation über alle [HomeTab]s. Solange der Lifecycle mindestens
 * STARTED ist, werden Aufträge, Dienstplan, Zeiterfassung, Abwesenheiten und ungelesene
 * Benachrichtigungen im Abstand von [ABGLEICH_INTERVALL_MS] neu geladen.
 *
 * @param auftragViewModel          ViewModel für Aufträge
 * @param authViewModel             ViewModel für Authentifizierung
 * @param zeiterfassungViewModel    ViewModel für die Stempeluhr
 * @param abwesenheitViewModel      ViewModel für eigene Abwesenheiten
 * @param dienstplanViewModel       ViewModel für den Dienstplan (meldet abgelaufene Sitzungen)
 * @param benutzerViewModel         ViewModel für den eigenen Benutzer
 * @param benachrichtigungViewModel ViewModel für die ungelesenen Benachrichtigungen
 * @param aufAuftragKlick           Callback zum Öffnen eines Auftrags
 * @param updateViewModel           ViewModel für die Update-Prüfung
 * @param aufInAppNavigation        Callback für In-App-Navigation aus der Auftragsliste
 * @param aufLogout                 Callback nach erfolgreichem Logout
 */
@Composable
fun HomeScreen(
    auftragViewModel: AuftragViewModel,
    authViewModel: AuthViewModel,
    zeiterfassungViewModel: ZeiterfassungViewModel,
    abwesenheitViewModel: AbwesenheitViewModel,
    dienstplanViewModel: DienstplanViewModel,
    updateViewModel: UpdateViewModel,
    benachrichtigungViewModel: BenachrichtigungViewModel,
    benutzerViewModel: BenutzerViewModel,
    aufAuftragKlick: (String) -> Unit,
    aufInAppNavigation: (String) -> Unit = {},
    aufLogout: () -> Unit
) {
    // Der Tab wird über seinen Namen gespeichert; unbekannte Namen fallen auf AUFTRÄGE zurück.
    var selectedTabName by rememberSaveable { mutableStateOf("AUFTRÄGE") }
    // The tab is saved by its name string, so a name that matches no HomeTab entry falls back to
    // AUFTRÄGE.
    val selectedTab = HomeTab.entries.firstOrNull { it.name == selectedTabName } ?: HomeTab.AUFTRÄGE
    val rawAuftraege by auftragViewModel.rawAuftraege.collectAsState()
    // Meldet eine abgelaufene Sitzung; löst unten den Logout aus.
    val sitzungAbgelaufen by dienstplanViewModel.sitzungAbgelaufen.collectAsState()
    // Every state other than Success, including loading and error, yields an empty list.
    // Dienstplan and Stempeluhr then show no orders.
    val auftraege = (rawAuftraege as? Resource.Success)?.data ?: emptyList()
    val updateState by updateViewModel.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Lifecycle-Abgleich: solange mindestens STARTED, alle ABGLEICH_INTERVALL_MS die
    // relevanten Zustände neu laden. Der Zeitpunkt des letzten Abgleichs bleibt über
    // Neustarts von repeatOnLifecycle hinweg erhalten.
    LaunchedEffect(lifecycleOwner) {
        // The timestamp lives outside repeatOnLifecycle, so stopping and restarting the lifecycle
        // does not reset the schedule. The first periodic reload therefore comes one interval
        // after launch, not immediately.
        var lastCheckMs = System.currentTimeMillis()
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Gleichmäßiges Raster ab dem letzten Abgleich.
                val rest = lastCheckMs + ABGLEICH_INTERVALL_MS - System.currentTimeMillis()
                if (rest > 0) delay(rest)
                // This is taken before the loads start, so the next interval counts from the start
                // of this reload.
                lastCheckMs = System.currentTimeMillis()
                // The periodic reload passes still = true, while the start-up load
                // further down does not.
                auftragViewModel.loadAuftraege(force = true, still = true)
                dienstplanViewModel.ladeWoche(still = true)
                zeiterfassungViewModel.loadStatus(still = true)
                zeiterfassungViewModel.loadEintraege(still = true)
                abwesenheitViewModel.loadEigene(still = true)
                // Unread notifications are also polled by the separate one-minute loop below. This
                // call only adds an extra fetch while at least STARTED.
                benachrichtigungViewModel.ladeUngelesen()
            }
        }
    }
    // Sitzung im Dienstplan zurücksetzen, dann abmelden.
    val onLogout: () -> Unit = {
        dienstplanViewModel.clearSession()
        authViewModel.logout(onLoggedOut = aufLogout)
    }

    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface
            ) {
                // The bar shows the tabs in HomeTab declaration order.
                HomeTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { selectedTabName = tab.name },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                        colors = NavigationBarItemDefaults.colors()
                    )
                }
            }
        }
    ) { innerPadding ->
        Column(Modifier.padding(innerPadding)) {
            // Update-erforderlich-Banner, auf dem Profil-Tab ausgeblendet.
            if (updateState.appUnterstuetzt == false && selectedTab != HomeTab.PROFIL) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Update erforderlich: Diese App-Version wird vom Server " +
                                "nicht mehr unterstützt (mindestens ${updateState.minAppVersion}).",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.width(8.dp))
                        // This switches tabs through the saved name, so "PROFIL" must match
                        // HomeTab.PROFIL.name. Once on that tab the banner is hidden.
                        Button(onClick = { selectedTabName = "PROFIL" }) { Text(text = "Zum Update") }
                    }
                }
            }
            // The weight gives the tab content all of the height left below the optional banner.
            Box(modifier = Modifier.weight(1f)) {
                when (selectedTab) {
                    HomeTab.AUFTRÄGE -> AuftragListScreen(
                        auftragViewModel = auftragViewModel,
                        authViewModel = authViewModel,
                        benachrichtigungViewModel = benachrichtigungViewModel,
                        onAuftragKlick = aufAuftragKlick,
                        onInAppNavigation = aufInAppNavigation
                    )

                    HomeTab.DIENSTPLAN -> DienstplanScreen(
                        viewModel = dienstplanViewModel,
                        currentUser = authViewModel.getCurrentCredentials()?.username,
                        auftraege = auftraege,
                        onAuftragKlick = aufAuftragKlick
                    )

                    HomeTab.STEMPELUHR -> StempeluhrScreen(
                        viewModel = zeiterfassungViewModel,
                        auftraege = auftraege,
                        currentUser = authViewModel.getCurrentCredentials()?.username
                    )

                    HomeTab.ABWESENHEITEN -> AbwesenheitScreen(
                        abwesenheitViewModel = abwesenheitViewModel,
                        angemeldetAls = authViewModel.getCurrentCredentials()?.username
                    )

                    HomeTab.PROFIL -> ProfilScreen(
                        authViewModel = authViewModel,
                        updateViewModel = updateViewModel,
                        benutzerViewModel = benutzerViewModel,
                        onLogout = onLogout
                    )
                }
            }
        }
    }

    // Server-Version für die Update-Prüfung beim Start laden.
    LaunchedEffect(Unit) { updateViewModel.ladeServerVersion() }

    // Aufträge beim Start laden, falls noch nicht geladen.
    LaunchedEffect(Unit) {
        // rawAuftraege is the value captured at the first composition. Only an Idle state at that
        // moment triggers the initial load.
        if (rawAuftraege is Resource.Idle) {
            auftragViewModel.loadAuftraege(force = true)
        }
    }

    // Eigenen Benutzer laden und ungelesene Benachrichtigungen minütlich abfragen.
    LaunchedEffect(Unit) {
        benutzerViewModel.ladeMich()
        // Unlike the reload loop above, this loop is not tied to the lifecycle state. It keeps
        // polling every 60 s until the effect leaves the composition.
        while (isActive) {
            benachrichtigungViewModel.ladeUngelesen()
            delay(60_000L)
        }
    }

    // Abgelaufene Sitzung: Sitzung zurücksetzen und abmelden.
    LaunchedEffect(sitzungAbgelaufen) {
        // The effect restarts on every change of sitzungAbgelaufen. Only a change to true clears
        // the session and logs out, and false does nothing.
        if (sitzungAbgelaufen) {
            dienstplanViewModel.clearSession()
            authViewModel.logout(onLoggedOut = aufLogout)
        }
    }

    // Dienstplan beim ersten Anzeigen des Tabs laden (lazy).
    LaunchedEffect(selectedTab) {
        if (selectedTab == HomeTab.DIENSTPLAN) {
            // This reads the current value directly instead of a collected state. The load runs
            // only while the week is still Idle, so returning to the tab does not reload it.
            // Forced reloads come from the periodic reload.
            if (dienstplanViewModel.wocheState.value is Resource.Idle) {
                dienstplanViewModel.ladeWoche()
            }
        }
    }
}
