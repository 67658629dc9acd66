/*
 * Shows a Compose screen that geocodes an address, puts it on an osmdroid map and, if location
 * permission is granted, adds the current position, a route line, distance, duration and a
 * numbered step list. All progress runs through one KartenZustand value. The permission launcher
 * sets standortErlaubt and berechtigungGefragt. The change in berechtigungGefragt restarts the
 * second LaunchedEffect, which moves zustand from Laedt to Fehler or to one or more Fertig states.
 * The Scaffold renders whichever state is current, and only a Fertig state reaches Karte and
 * RoutenInfo. aktuellerStandort supplies the position and prefers a recent cached fix over a fresh
 * request.
 */
package de.pelratix.hs.app.ui.screens

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.os.CancellationSignal
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.util.GeoNavigation
import de.pelratix.hs.app.util.KartenRoute
import de.pelratix.hs.app.util.NavigationsZiel
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Navigation in der App.
 *
 * Ablauf beim Öffnen:
 * 1. Die Standortfreigabe wird erfragt, falls sie noch nicht erteilt ist.
 * 2. Das Ziel wird auf der Karte gesucht und mit einem Pin markiert.
 * 3. Ist der Standort freigegeben, wird er bestimmt, die Route als Linie eingezeichnet und
 *    Entfernung, ca. Dauer sowie die einzelnen Routenschritte darunter aufgelistet.
 *
 * Suche und Routenberechnung sind zeitlich begrenzt, damit die Ansicht nicht endlos lädt. Bei
 * einem Fehler lässt sich die Adresse stattdessen in einer Karten-App öffnen.
 */
@Composable
fun NavigationScreen(adresse: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Starts as Laedt so a spinner shows while the permission question is still open; plain
    // remember keeps it across recompositions only, not across configuration changes.
    var zustand by remember { mutableStateOf<KartenZustand>(KartenZustand.Laedt("Adresse wird gesucht …")) }
    // Read once from the current grant; after that only the launcher callback changes it.
    var standortErlaubt by remember { mutableStateOf(hatStandortRecht(context)) }
    // Gate for the search effect: while false, that effect returns at once, so no search starts
    // before the permission question is settled.
    var berechtigungGefragt by remember { mutableStateOf(false) }

    val standortFrage = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { ergebnis ->
        standortErlaubt = ergebnis.values.any { it }
        // Set even on denial, so the search still runs and shows just the target.
        berechtigungGefragt = true
    }

    // Beim ersten Öffnen wird die Standortfreigabe erfragt (das Ziel lässt sich auch ohne sie
    // anzeigen). Ist sie bereits erteilt, geht es direkt weiter.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this check runs once each time the screen enters composition.
        if (standortErlaubt) {
            // Flipping the flag restarts the search effect, because it is one of that effect's
            // keys.
            berechtigungGefragt = true
        } else {
            standortFrage.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
    }

    // Ziel suchen, sobald die Berechtigungsfrage beantwortet wurde. Suche und Routenberechnung
    // sind auf 25 Sekunden begrenzt; bei keinem Treffer oder Fehler wird abgebrochen. Die Frist
    // läuft auf Dispatchers.IO nach der Wanduhr, nicht nach der Uhr der Komposition, die ein Host
    // wie der Compose-Test sprunghaft vorstellt.
    LaunchedEffect(adresse, berechtigungGefragt) {
        // On the very first composition the flag is still false, so this run ends here and the
        // real search starts when the flag flips.
        if (!berechtigungGefragt) return@LaunchedEffect
        // Reset needed because a new adresse restarts this effect while an older Fertig or Fehler
        // state is still on screen.
        zustand = KartenZustand.Laedt("Adresse wird gesucht …")
        val ziel = try {
            // After 25 000 ms withTimeoutOrNull yields null, so a timeout takes the ziel == null
            // branch below rather than the catch.
            withContext(Dispatchers.IO) { withTimeoutOrNull(25_000) { KartenRoute.adresseSuchen(adresse) } }
        } catch (t: Exception) {
            // Ein abgebrochener Lauf (neuer Schlüssel, Bildschirm verlassen) endet still.
            if (t is CancellationException) throw t
            // Any other exception shows its own message, or the fixed text if it has none, on the
            // error screen.
            zustand = KartenZustand.Fehler(t.message ?: "Die Adresse konnte nicht gesucht werden.")
            return@LaunchedEffect
        }
        // This branch also runs when adresseSuchen returns null.
        if (ziel == null) {
            zustand = KartenZustand.Fehler(
                "Die Adresse „$adresse“ wurde auf der Karte nicht gefunden (oder der Kartendienst antwortet nicht).",
            )
            return@LaunchedEffect
        }
        // The first Fertig state already shows the target pin; only the hint depends on whether
        // location may be used.
        zustand = KartenZustand.Fertig(
            start = null, ziel = ziel, route = null,
            hinweis = if (standortErlaubt) "Standort wird bestimmt …" else "Ohne Standortfreigabe wird nur das Ziel angezeigt.",
        )

        // Without permission the screen stays at the target-only state.
        if (!standortErlaubt) return@LaunchedEffect
        // Converts the Android Location into the KartenRoute.Punkt that route() takes; null means
        // no provider delivered a fix.
        val standort = aktuellerStandort(context)?.let { KartenRoute.Punkt(it.latitude, it.longitude) }
        if (standort == null) {
            // The target stays on the map and only the hint changes, so a missing position never
            // leads to the error screen.
            zustand = KartenZustand.Fertig(
                ziel, start = null, route = null, hinweis = "Der Standort konnte nicht bestimmt werden. Bitte GPS einschalten.",
            )
            return@LaunchedEffect
        }
        // Shows both pins while the route is still being computed.
        zustand = KartenZustand.Fertig(ziel, standort, route = null, hinweis = "Route wird berechnet …")
        val route = try {
            // The same 25-second limit as the search, again turning a timeout into null.
            withContext(Dispatchers.IO) { withTimeoutOrNull(25_000) { KartenRoute.route(standort, ziel) } }
        } catch (t: Exception) {
            if (t is CancellationException) throw t
            // A route failure keeps the map and both pins and puts the message into the hint,
            // unlike a search failure.
            zustand = KartenZustand.Fertig(ziel, standort, route = null, hinweis = t.message ?: "Die Route konnte nicht berechnet werden.")
            return@LaunchedEffect
        }
        // A null route here means the limit ran out or route() returned null; with a route,
        // hinweis becomes null and clears the earlier hint.
        zustand = KartenZustand.Fertig(
            ziel, standort, route,
            hinweis = if (route == null) "Die Routenberechnung dauert zu lange. Bitte später erneut versuchen." else null,
        )
    }

    Scaffold(topBar = { HsAppBar("Navigation", onZurueck = onBack) }) { innen ->
        Box(modifier = Modifier.fillMaxSize().padding(innen)) {
            // Binding to z lets each branch use the smart-cast state without reading the delegate
            // again.
            when (val z = zustand) {
                is KartenZustand.Laedt -> Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text(z.text, style = MaterialTheme.typography.bodyMedium)
                }
                is KartenZustand.Fehler -> Column(
                    modifier = Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(z.text, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    // Fallback that passes only the address text to GeoNavigation with
                    // NavigationsZiel.SYSTEM_AUSWAHL, so it works without any coordinates.
                    OutlinedButton(onClick = { GeoNavigation.open(context, adresse, NavigationsZiel.SYSTEM_AUSWAHL) }) {
                        Text("Stattdessen in Karten-App öffnen")
                    }
                }
                is KartenZustand.Fertig -> Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // weight(1f) gives the map all the height left after RoutenInfo, whose height
                    // is capped at 280 dp.
                    Karte(zustand = z, modifier = Modifier.weight(1f).fillMaxWidth())
                    RoutenInfo(zustand = z, adresse = adresse, context = context)
                }
            }
        }
    }
}

/** Block unter der Karte: Ziel-Adresse, Entfernung und Dauer, Hinweis, ein Knopf zur Navigation
 *  in Google Maps und die einzelnen Routenschritte. */
@Composable
private fun RoutenInfo(zustand: KartenZustand.Fertig, adresse: String, context: Context) {
    val route = zustand.route
    // The 280 dp cap keeps most of the screen for the map and gives the step list below a bounded
    // height to scroll in.
    Surface(
        modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
        tonalElevation = 3.dp,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(adresse, fontWeight = FontWeight.SemiBold, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
                    // Distance and duration appear only once a route exists; KartenRoute formats
                    // the raw meters and seconds.
                    if (route != null) {
                        Text(
                            "${KartenRoute.entfernung(route.meter)} · ca. ${KartenRoute.dauer(route.sekunden)}",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    zustand.hinweis?.let { hinweis ->
                        Text(hinweis, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Shown in every Fertig state, even without a route, because it needs only the
                // address.
                FilledTonalButton(onClick = { GeoNavigation.open(context, adresse, NavigationsZiel.GOOGLE_MAPS) }) {
                    Text("In Google Maps navigieren?")
                }
            }
            // The list is skipped both without a route and for a route with no steps.
            if (route != null && route.schritte.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // index + 1 numbers the steps from 1, so the first entry reads "1. …".
                    itemsIndexed(route.schritte) { index, schritt ->
                        Text(
                            "${index + 1}. ${schritt.text}",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * Hosts a single osmdroid MapView and rebuilds its overlays and viewport from the given Fertig
 * state on every update.
 */
@Composable
private fun Karte(zustand: KartenZustand.Fertig, modifier: Modifier) {
    val context = LocalContext.current
    // remember builds the MapView once per entry into composition. The settings go on the
    // process-wide osmdroid Configuration and are set before the view is created.
    val karte = remember {
        // osmdroid braucht einen User-Agent (den App-Namen) und einen Zwischenspeicher für die Kacheln.
        val konfig = Configuration.getInstance()
        konfig.userAgentValue = context.packageName
        konfig.osmdroidBasePath = File(context.cacheDir, "osmdroid")
        konfig.osmdroidTileCache = File(context.cacheDir, "osmdroid/tiles")
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            setTilesScaledToDpi(true)
        }
    }

    // Keyed on the view, so onResume runs once when the map enters composition and onPause when it
    // leaves.
    DisposableEffect(karte) {
        karte.onResume()
        onDispose { karte.onPause() }
    }

    // factory only hands out the remembered view. update runs again for each new state, so
    // clearing the overlays first keeps markers and lines from piling up.
    AndroidView(
        factory = { karte },
        modifier = modifier,
        update = { view ->
            view.overlays.clear()
            val ziel = GeoPoint(zustand.ziel.lat, zustand.ziel.lon)
            // Ziel als Pin, mit der Spitze auf dem eigentlichen Ziel verankert.
            view.overlays.add(Marker(view).apply {
                position = ziel
                title = "Ziel"
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            })
            zustand.start?.let {
                view.overlays.add(Marker(view).apply {
                    position = GeoPoint(it.lat, it.lon)
                    title = "Ihr Standort"
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                })
            }
            val allePunkte = buildList<GeoPoint> {
                add(ziel)
                zustand.route?.let { route ->
                    // Route als blaue Linie, hinter den Pins.
                    val polyline = Polyline(view).apply {
                        setPoints(route.punkte.map { GeoPoint(it.lat, it.lon) })
                        outlinePaint.strokeWidth = 12f
                        outlinePaint.color = 0xFF1565C0.toInt()
                    }
                    // Index 0 puts the line first in the overlay list, so it is drawn under the
                    // pins added before it.
                    view.overlays.add(0, polyline)
                    // The line's own points join the set used for fitting the viewport.
                    addAll(polyline.actualPoints)
                }
                // The start is added last; order does not matter for the bounding box.
                zustand.start?.let { add(GeoPoint(it.lat, it.lon)) }
            }
            // In den sichtbaren Bereich einpassen: auf Ziel, ggf. Standort und Route zoomen.
            view.post {
                // With only the target there is a single point and a fixed zoom of 16 centred on
                // it. With a start the two or more points are fitted with an 80 px border.
                if (allePunkte.size > 1) {
                    view.zoomToBoundingBox(BoundingBox.fromGeoPoints(allePunkte), false, 80)
                } else {
                    view.controller.setZoom(16.0)
                    view.controller.setCenter(ziel)
                }
                // Forces a redraw so the rebuilt overlays appear even if the viewport did not
                // change.
                view.invalidate()
            }
        },
    )
}

// --- Hilfsfunktionen -------------------------------------------------------------------------------

private fun hatStandortRecht(context: Context): Boolean = listOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
).any { ContextCompat.checkSelfPermission(context, it) == android.content.pm.PackageManager.PERMISSION_GRANTED }

/** Ermittelt den Standort:
 *  1. den jüngsten letzten bekannten Standort der eingeschalteten Anbieter, sofern er höchstens
 *     fünf Minuten alt ist;
 *  2. andernfalls einen aktuellen Standort vom ersten eingeschalteten Anbieter, höchstens zehn
 *     Sekunden lang. */
private suspend fun aktuellerStandort(context: Context): Location? {
    // Every lookup below goes through this LocationManager.
    val standortDienst = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Fehler beim Abfragen eines Anbieters gelten als "ausgeschaltet".
    val verfuegbareAnbieter = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { runCatching { standortDienst.isProviderEnabled(it) }.getOrDefault(false) }

    // 1) Letzten bekannten Standort verwenden, sofern er höchstens fünf Minuten alt ist.
    val letzter = verfuegbareAnbieter
        .mapNotNull { runCatching { standortDienst.getLastKnownLocation(it) }.getOrNull() }
        .filter { System.currentTimeMillis() - it.time < 5 * 60_000L }
        .maxByOrNull { it.time }
    // Example: a GPS fix two minutes old and a network fix one minute old both pass, and the newer
    // network fix is returned; a fix six minutes old is dropped.
    if (letzter != null) return letzter

    // 2) Aktuellen Standort vom ersten eingeschalteten Anbieter abfragen.
    val anbieterName = verfuegbareAnbieter.firstOrNull() ?: return null
    // When the 10 000 ms run out, the coroutine is cancelled and null is returned.
    // invokeOnCancellation then cancels the CancellationSignal, which stops the pending request.
    return withTimeoutOrNull(10_000) {
        suspendCancellableCoroutine<Location?> { fortsetzen ->
            val abbruch = CancellationSignal()
            fortsetzen.invokeOnCancellation { abbruch.cancel() }
            LocationManagerCompat.getCurrentLocation(
                standortDienst, anbieterName, abbruch, ContextCompat.getMainExecutor(context),
            ) { fix -> if (fortsetzen.isActive) fortsetzen.resume(fix) }
        }
    }
}
