/*
 * Builds the profile and settings screen as one scrollable column of cards inside a Scaffold with
 * a snackbar host. Profile, user and update data come from view model state flows and are
 * collected into local values, so each change recomposes only what reads them. On entry, two
 * LaunchedEffect blocks start loading the user and profile data and run an update check. Save,
 * password and update actions go to the view models. The navigation and notification choices are
 * written straight to Einstellungen and mirrored in remembered local state. ProfilZeile draws the
 * label-and-value rows of the server information card.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.notifications.AkkuOptimierung
import de.pelratix.hs.app.notifications.Einstellungen
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.components.LogoutDialog
import de.pelratix.hs.app.ui.theme.brandAccent
import de.pelratix.hs.app.ui.viewmodel.AuthViewModel
import de.pelratix.hs.app.ui.viewmodel.BenutzerViewModel
import de.pelratix.hs.app.ui.viewmodel.UpdateViewModel
import de.pelratix.hs.app.util.ApkInstaller
import de.pelratix.hs.app.util.NavigationsZiel
import kotlinx.coroutines.launch

// ProfilScreen.kt – Profil/Einstellungen-Bildschirm:
// - Eigene Profildaten vom Server anzeigen und bearbeiten
// - Passwort aendern
// - Navigations-Einstellung
// - Sofort-Benachrichtigungen und Akku-Optimierung
// - Update-Pruefung & -Installation vom Server

@Composable
fun ProfilScreen(
    authViewModel: AuthViewModel,
    updateViewModel: UpdateViewModel,
    benutzerViewModel: BenutzerViewModel,
    onLogout: () -> Unit
) {
    // The context is used for the version lookup, the Einstellungen reads and writes, the
    // battery-optimization checks and the APK installer.
    val context = LocalContext.current
    // Versionsinfo einmalig ermitteln.
    val versionsInfo = remember { AppVersionsinfo.laden(context) }
    // The update card reads serverVersion, message, info, isChecking, isDownloading, progress and
    // downloadedFile from this state, so each emission recomposes the card.
    val updateState by updateViewModel.state.collectAsState()
    // This scope is tied to the composition and is cancelled when the screen leaves it. The
    // install click handlers use it to call the view model's reporting functions from a coroutine.
    val scope = rememberCoroutineScope()

    // Eigenes Profil & Benutzerdaten vom Server.
    val profil by benutzerViewModel.profil.collectAsState()
    // benutzer stays null until ladeMich delivers data. Until then, the header falls back to the
    // login username.
    val benutzer by benutzerViewModel.benutzer.collectAsState()
    // The same action state goes to both ProfilDatenKarte and PasswortKarte, so both cards see the
    // same value.
    val profilAktion by benutzerViewModel.profilAktion.collectAsState()
    // A non-null profilMeldung is treated as a one-shot message. It is shown once as a snackbar
    // and then cleared.
    val profilMeldung by benutzerViewModel.profilMeldung.collectAsState()
    // The host is remembered so that its snackbar queue survives recomposition. A new host on
    // every recomposition would drop a snackbar that is showing.
    val snackbarHostState = remember { SnackbarHostState() }

    // Beim Betreten einmal vom Server holen.
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time the screen enters composition, not on
        // recomposition. ladeMich is called before ladeProfil.
        benutzerViewModel.ladeMich()
        benutzerViewModel.ladeProfil()
    }
    // Profil-Meldungen als kurzen Snackbar zeigen.
    LaunchedEffect(profilMeldung) {
        // The effect is keyed on the message, so it restarts whenever the text changes. A null
        // message does nothing. If a new text arrives while a snackbar is visible, the running
        // showSnackbar is cancelled and the new text is shown.
        profilMeldung?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out. Only then does
            // the next line run.
            snackbarHostState.showSnackbar(it)
            // Clearing resets the key to null. Without this, a second identical message, for
            // example the same save confirmation twice, would be equal to the current key and
            // would not restart the effect.
            benutzerViewModel.clearProfilMeldung()
        }
    }

    // Setting this to true renders LogoutDialog at the end of ProfilScreen, outside the Scaffold
    // content.
    var showLogoutDialog by remember { mutableStateOf(false) }

    // Beim Oeffnen auf neue Versionen pruefen.
    LaunchedEffect(Unit) {
        // This is a separate Unit-keyed effect, so the update check starts on entry independently
        // of the profile loading. It is called without an argument here, while the button below
        // passes true.
        updateViewModel.checkForUpdate()
    }

    // The subtitle expression yields null when no credentials exist. Otherwise it yields, for
    // example, "Angemeldet als: monteur1" for the username monteur1.
    Scaffold(
        topBar = {
            HsAppBar(
                titel = "Mein Profil",
                untertitel = authViewModel.getCurrentCredentials()?.username?.let { "Angemeldet als: $it" }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // === Profil-Karte mit Namen ===
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                // This column holds the avatar, the name and the employment line. The employment
                // line joins the non-blank funktion and "anstellungsart (kuerzel)" with " · ", so
                // Obermonteur, Vollzeit, OM gives "Obermonteur · Vollzeit (OM)". A blank funktion
                // leaves just "Vollzeit (OM)". With no profile loaded, the fixed text is shown.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Avatar-Kreis mit Icon als Platzhalter.
                    Surface(
                        modifier = Modifier.size(72.dp),
                        shape = CircleShape,
                        color = brandAccent.copy(alpha = 0.15f)
                    ) {
                        // The Box centers the 36 dp icon inside the 72 dp circle, which leaves an
                        // 18 dp margin on each side.
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                Icons.Default.Person,
                                contentDescription = null,
                                tint = brandAccent,
                                modifier = Modifier.size(36.dp)
                            )
                        }
                    }
                    // This spacer separates the avatar circle from the name.
                    Spacer(Modifier.height(12.dp))
                    // The name uses a fallback chain. A display name of "  " is rejected by
                    // takeIf, so the login username is shown. With neither present, the text is
                    // "Nicht angemeldet".
                    Text(
                        // Anzeigename des Benutzers; sonst Benutzername,
                        // sonst Platzhalter.
                        text = benutzer?.anzeigename?.takeIf { it.isNotBlank() }
                            ?: authViewModel.getCurrentCredentials()?.username
                            ?: "Nicht angemeldet",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // Anstellungsdaten (Funktion, Anstellungsart, Kuerzel) aus
                    // dem Profil, sobald geladen.
                    Text(
                        text = profil?.anstellung?.let { anstellung ->
                            listOfNotNull(
                                anstellung.funktion?.takeIf { it.isNotBlank() },
                                "${anstellung.anstellungsart} (${anstellung.kuerzel})"
                            ).joinToString(" · ")
                        } ?: "Monteur & Außendienst",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // === Eigene Profildaten vom Server bearbeiten ===
            ProfilDatenKarte(
                profil,
                profilAktion,
                benutzerViewModel::profilSpeichern
            )

            // === Warnung bei unverschluesselter Server-Verbindung ===
            if (authViewModel.getCurrentServerUrl().startsWith("http://")) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            "Unverschlüsselte Verbindung",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                        Text(
                            "Die Server-URL verwendet HTTP. Daten werden unverschlüsselt übertragen.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer
                        )
                    }
                }
            }

            // === Passwort aendern ===
            PasswortKarte(profilAktion, benutzerViewModel::passwortAendern)

            // === Server-Informationen ===
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                // The column holds three rows separated by dividers: username, server URL and app
                // version. The first row has no icon.
                Column {
                    // Without stored credentials, the row shows "–" instead of a username.
                    val username = authViewModel.getCurrentCredentials()?.username ?: "–"
                    ProfilZeile(label = "Benutzername", wert = username)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    // ifBlank turns both an empty URL and a whitespace-only URL into "Nicht
                    // festgelegt".
                    val serverUrl = authViewModel.getCurrentServerUrl()
                    ProfilZeile(
                        label = "Server-URL",
                        wert = serverUrl.ifBlank { "Nicht festgelegt" },
                        icon = Icons.Default.Link
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    // The version row is formatted as "v" plus the version name, followed by the
                    // version code in parentheses. Both values come from versionsInfo, which is
                    // loaded once.
                    ProfilZeile(
                        label = "App-Version",
                        wert = "v${versionsInfo.name} (${versionsInfo.code})",
                        icon = Icons.Default.Settings
                    )
                }
            }

            // === Navigation ===
            // Womit die Route zum Einsatzort geoeffnet wird; die Auswahl wird
            // sofort in den Einstellungen gespeichert.
            var navigationsZiel by remember {
                // The stored choice is read once when this state is first remembered. Later
                // changes made elsewhere only appear after the screen re-enters composition.
                mutableStateOf(Einstellungen.navigationsZiel(context))
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        "Navigation",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Womit die Route zum Einsatzort geöffnet wird.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // One row is drawn per enum entry, in declaration order. The row click and the
                    // radio click run the same two steps, so tapping either target selects the
                    // entry.
                    NavigationsZiel.entries.forEach { ziel ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The local state is updated first, so the radio selection
                                    // changes on the next recomposition. The choice is then saved
                                    // to Einstellungen.
                                    navigationsZiel = ziel
                                    Einstellungen.setNavigationsZiel(context, ziel)
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Exactly one radio is selected, because the selection compares each
                            // entry with the single value held in navigationsZiel.
                            RadioButton(
                                selected = navigationsZiel == ziel,
                                onClick = {
                                    navigationsZiel = ziel
                                    Einstellungen.setNavigationsZiel(context, ziel)
                                }
                            )
                            // The column shows the entry's display name above its description.
                            Column {
                                Text(
                                    ziel.anzeigename,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    ziel.beschreibung,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }

            // === Sofort-Benachrichtigungen ===
            // Der Schalter wird sofort in den Einstellungen gespeichert.
            var sofortBenachrichtigungen by remember {
                // This follows the same pattern as navigation: it is read once from Einstellungen
                // when remembered, then changed locally and saved together on each toggle.
                mutableStateOf(Einstellungen.sofortBenachrichtigungen(context))
            }
            // Status der Akku-Optimierung erneut pruefen, sobald die App
            // wieder im Vordergrund ist.
            var akkuOptimierungAusgenommen by remember {
                // This is the initial exemption check at composition. The observer below refreshes
                // it later.
                mutableStateOf(AkkuOptimierung.ausgenommen(context))
            }
            // The lifecycle owner of the current composition supplies the events that trigger the
            // refresh.
            val lebenszyklus = androidx.lifecycle.compose.LocalLifecycleOwner.current
            // The effect is keyed on the owner. If the owner changes, the old observer is removed
            // in onDispose and a new one is registered.
            androidx.compose.runtime.DisposableEffect(lebenszyklus) {
                // Only ON_RESUME re-checks the exemption, for example after the user returns from
                // another screen where the exemption was granted.
                val beobachter = androidx.lifecycle.LifecycleEventObserver { _, ereignis ->
                    if (ereignis == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                        akkuOptimierungAusgenommen =
                            AkkuOptimierung.ausgenommen(context)
                    }
                }
                // A newly added observer is brought up to the lifecycle's current state. If the
                // screen is already resumed, ON_RESUME is delivered at once and triggers an extra
                // check.
                lebenszyklus.lifecycle.addObserver(beobachter)
                // Removing the observer on dispose stops it from writing state for a composition
                // that has already left.
                onDispose { lebenszyklus.lifecycle.removeObserver(beobachter) }
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the text column all remaining width, so the switch
                        // keeps its natural size at the end of the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Sofort-Benachrichtigungen",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                "Neue Zuweisungen, Termine und Statusänderungen erscheinen sofort als Benachrichtigung. Dafür zeigt Android dauerhaft eine kleine Hinweis-Benachrichtigung an.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // Toggling updates the local state and persists the value. No view model
                        // or server call is made here.
                        Switch(
                            checked = sofortBenachrichtigungen,
                            onCheckedChange = { an ->
                                sofortBenachrichtigungen = an
                                Einstellungen.setSofortBenachrichtigungen(context, an)
                            }
                        )
                    }
                    // This note states the preconditions that the switch depends on. The note
                    // itself is static text.
                    Text(
                        "Voraussetzung: Beim Login „Zugangsdaten merken“. Zusätzlich gleicht die App jede Minute ab, auch wenn sie geschlossen ist.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Akku-Optimierung gezielt ausnehmen, damit jede Minute
                    // Abgleich tatsaechlich stattfindet.
                    if (!akkuOptimierungAusgenommen) {
                        // The hint is shown only while the app is not exempt. It disappears after
                        // an ON_RESUME check reports the exemption.
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.tertiaryContainer
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text(
                                    "Damit Meldungen auch bei geschlossener App jede Minute ankommen, nimm die App von der Akku-Optimierung aus. Sonst fasst Android die Abfragen im Energiesparmodus zusammen.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onTertiaryContainer
                                )
                                // Any result of anfragen reaches this screen only through the
                                // ON_RESUME re-check of akkuOptimierungAusgenommen.
                                TextButton(onClick = { AkkuOptimierung.anfragen(context) }) {
                                    Text("Ausnahme anfragen")
                                }
                            }
                        }
                    }
                }
            }

            // === Update-Pruefung / -Installation vom Server ===
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = null,
                            tint = brandAccent
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "App-Update",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The server version line is omitted while serverVersion is null.
                    updateState.serverVersion?.let { version ->
                        Text(
                            "Server-Version: $version",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The status line follows a priority order: message, then available update
                    // info, then the default text. A blank message counts as absent, so blank text
                    // with info present shows "Version … ist verfügbar."
                    if (!updateState.message.isNullOrBlank()) {
                        Text(
                            updateState.message ?: "",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else if (updateState.info != null) {
                        Text(
                            "Version ${updateState.info?.versionName} ist verfügbar.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    } else {
                        Text(
                            "Updates werden vom Hausservice-Desk geladen.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The indeterminate bar is shown while checking, because no progress value is
                    // read for it.
                    if (updateState.isChecking) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    if (updateState.isDownloading) {
                        // This determinate bar reads progress in a lambda, so the value is read
                        // when the bar draws. The progress value is expected in the range 0 to 1.
                        // The check bar and the download bar each depend on their own flag.
                        LinearProgressIndicator(
                            progress = { updateState.progress },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The button is disabled during a check or a download, so the UI cannot
                        // start either while one is running.
                        OutlinedButton(
                            onClick = { updateViewModel.checkForUpdate(true) },
                            modifier = Modifier.weight(1f),
                            enabled = !updateState.isChecking && !updateState.isDownloading,
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text("Nach Updates suchen")
                        }
                        // Download appears only when an update is known and nothing is downloaded
                        // yet. Once downloadedFile is set, it is replaced by the Installieren
                        // button below.
                        if (updateState.info != null && updateState.downloadedFile == null) {
                            Button(
                                onClick = { updateViewModel.download() },
                                modifier = Modifier.weight(1f),
                                enabled = !updateState.isChecking && !updateState.isDownloading,
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text("Herunterladen")
                            }
                        }
                    }
                    // The install button is rendered only when a downloaded file exists.
                    if (updateState.downloadedFile != null) {
                        // install returns a Result, and fold routes it either to the success
                        // handler with an install action or to the failure handler with the error.
                        Button(
                            onClick = {
                                ApkInstaller.install(context, updateState.downloadedFile!!).fold(
                                    onSuccess = { aktion ->
                                        // Installation aus unbekannten Quellen muss erst erlaubt werden.
                                        if (aktion == ApkInstaller.InstallAction.SETTINGS_REQUIRED) {
                                            // Only SETTINGS_REQUIRED is reported to the view
                                            // model. Any other success action needs no further
                                            // step here.
                                            scope.launch { updateViewModel.meldeEinstellungenNoetig() }
                                        }
                                    },
                                    onFailure = { fehler ->
                                        scope.launch { updateViewModel.meldeInstallationsfehler(fehler) }
                                    }
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text("Installieren")
                        }
                    }
                }
            }
            // === Abmelden ===
            Button(
                onClick = { showLogoutDialog = true },
                modifier = Modifier.align(Alignment.End),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer
                ),
                shape = RoundedCornerShape(10.dp)
            ) {
                // The logout button is aligned to the end of the column and only sets
                // showLogoutDialog. Logging out itself goes through the dialog.
                Icon(
                    Icons.Default.ExitToApp,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(8.dp))
                Text("Abmelden")
            }
        }
    }

    // The dialog is placed after the Scaffold, so it draws over the whole screen. The first lambda
    // closes it by resetting the flag, and onLogout is passed through unchanged.
    if (showLogoutDialog) {
        LogoutDialog({ showLogoutDialog = false }, onLogout)
    }
}

/**
 * This composable draws a label above a bold value, with an optional trailing icon, padded 16 dp
 * horizontally and 14 dp vertically. It has no click handling.
 */
@Composable
private fun ProfilZeile(label: String, wert: String, icon: ImageVector? = null) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes all width left beside the icon, so long values such as server
        // URLs wrap inside it instead of pushing the icon off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = wert,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        // With no icon, as in the username row, the row holds only the text column.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
