/*
 * Shows every photo of one report in three sections (before, during and after), each with its own
 * camera and gallery upload buttons. On entry it loads the reports and images, then asks for a
 * preview of each image once the list arrives. BerichtBilderScreen holds all state from the view
 * model plus the selected section `typ`. It passes each stateless BilderAbschnitt a filtered list
 * and callbacks. A button first sets `typ` and only then starts the capture; the upload lambda
 * reads `typ` when it runs, so the photo is stored under the section whose button was tapped.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.pelratix.hs.app.data.model.MontageberichtBildDto
import de.pelratix.hs.app.ui.components.BildKachel
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.components.rememberBildAufnahme
import de.pelratix.hs.app.ui.viewmodel.MontageberichtViewModel
import de.pelratix.hs.app.util.Formatters

/**
 * Alle Fotos eines Berichts, gruppiert nach Vorher/Während/Nachher, mit je
 * Kamera-/Galerie-Upload pro Bereich.
 */
@Composable
fun BerichtBilderScreen(
    auftragId: String,
    berichtId: String,
    startTyp: String,
    viewModel: MontageberichtViewModel,
    onBack: () -> Unit,
) {
    // The map is keyed by report id, so one view model can hold image lists for several reports at
    // once.
    val bilderMap by viewModel.bilderByBericht.collectAsState()
    val vorschauen by viewModel.vorschauen.collectAsState()
    val laeuft by viewModel.aktionLaeuft.collectAsState()
    val meldung by viewModel.meldung.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // rememberSaveable keeps the chosen section across configuration changes; startTyp only sets
    // the value on first composition.
    var typ by rememberSaveable { mutableStateOf(startTyp) }
    // Before loadBilder has filled the map this is an empty list, so every section shows its
    // "Keine Fotos." text instead of failing.
    val bilder = bilderMap[berichtId].orEmpty()

    // Keyed on both ids, so the effect reruns and reloads both lists if either id changes.
    LaunchedEffect(auftragId, berichtId) {
        viewModel.loadBerichte(auftragId)
        viewModel.loadBilder(berichtId)
    }
    // Reruns whenever the list changes and requests a preview for every image in it, not only for
    // new ones.
    LaunchedEffect(bilder) { bilder.forEach { viewModel.ladeVorschau(berichtId, it.id) } }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
    // clearMeldung called.
    LaunchedEffect(meldung) { meldung?.let { snackbarHostState.showSnackbar(it); viewModel.clearMeldung() } }
    // The MIME type is always "image/jpeg", whether the bytes come from the camera or the gallery.
    val aufnahme = rememberBildAufnahme { name, bytes ->
        viewModel.bildHochladen(berichtId, typ, name, bytes, "image/jpeg")
    }

    Scaffold(
        topBar = { HsAppBar(titel = "Bilder zum Bericht", onZurueck = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // While an action runs, this bar is shown and the upload buttons in every section are
            // disabled.
            if (laeuft) LinearProgressIndicator(Modifier.fillMaxWidth())

            // The first value of each pair is the stored type key, matched against both it.typ and
            // `typ`; the second is the visible label. An image whose typ matches none of the three
            // keys appears in no section.
            listOf("VORHER" to "Vorher", "WAEHREND" to "Während", "NACHHER" to "Nachher").forEach { (t, label) ->
                BilderAbschnitt(
                    titel = label,
                    bilder = bilder.filter { it.typ == t },
                    vorschauen = vorschauen,
                    laeuft = laeuft,
                    hervorgehoben = typ == t,
                    onKamera = { typ = t; aufnahme.kamera() },
                    onGalerie = { typ = t; aufnahme.galerie() },
                )
            }
        }
    }
}

/**
 * Draws one section card: a title with its count, a tile per image or an empty note, and two
 * upload buttons that only call the callbacks they are given.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BilderAbschnitt(
    titel: String,
    bilder: List<MontageberichtBildDto>,
    vorschauen: Map<String, ByteArray>,
    laeuft: Boolean,
    hervorgehoben: Boolean,
    onKamera: () -> Unit,
    onGalerie: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (hervorgehoben) {
                // The selected section is tinted with a translucent primaryContainer so the target
                // of the next upload stands out.
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
            } else {
                MaterialTheme.colorScheme.surface
            },
        ),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The count comes from the already filtered list, e.g. three before-photos give
            // "Vorher (3)".
            Text(
                text = "$titel (${bilder.size})",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )

            if (bilder.isEmpty()) {
                Text(
                    "Keine Fotos.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // vorschauen[bild.id] is null until that preview has loaded, so BildKachel
                    // must also handle a tile without bytes.
                    bilder.forEach { bild ->
                        BildKachel(
                            bytes = vorschauen[bild.id],
                            beschreibung = "${bild.dateiname} (${Formatters.zeit(bild.hochgeladenAm)})",
                        )
                    }
                }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons share the row equally through weight(1f) and are disabled while
                // laeuft is true, so no second capture can start during a running action.
                Button(
                    onClick = onKamera,
                    modifier = Modifier.weight(1f),
                    enabled = !laeuft,
                    content = {
                        Icon(Icons.Default.AddAPhoto, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Foto")
                    },
                )
                OutlinedButton(
                    onClick = onGalerie,
                    modifier = Modifier.weight(1f),
                    enabled = !laeuft,
                    content = {
                        Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Galerie")
                    },
                )
            }
        }
    }
}
