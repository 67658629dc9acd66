/*
 * Shows the before-photos collected for one order and lets the user add, delete and bundle them
 * into a PDF. The photo list is read from vorherBilderViewModel and is reloaded each time the
 * screen resumes. The order details from auftragViewModel are used only for the app-bar subtitle
 * and for the PDF title and file name. Camera and gallery results are handed to the view model as
 * JPEG bytes. Two pieces of local state drive the UI: zuLoeschen, a pending delete that opens the
 * confirmation dialog while it is non-null, and pdfLaeuft, which locks the PDF button while a PDF
 * is being built.
 */
package de.pelratix.hs.app.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.ui.components.BeiResume
import de.pelratix.hs.app.ui.components.DateiKachel
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.components.rememberBildAufnahme
import de.pelratix.hs.app.ui.viewmodel.AuftragViewModel
import de.pelratix.hs.app.ui.viewmodel.VorherBilderViewModel
import de.pelratix.hs.app.util.BilderPdfErzeuger
import de.pelratix.hs.app.util.DateiOeffner
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vorher-Bilder zum Auftrag. Werden lokal gesammelt und erst mit dem Bericht hochgeladen.
 */
@Composable
fun VorherBilderScreen(
    auftragId: String,
    vorherBilderViewModel: VorherBilderViewModel,
    auftragViewModel: AuftragViewModel,
    onBack: () -> Unit,
) {
    // A list of image files; every change to it recomposes the count, the grid and the enabled
    // state of the PDF button.
    val bilder by vorherBilderViewModel.bilder.collectAsState()
    // This is null whenever the detail state is not a Success, for example while loading or after
    // an error, so every later use must cope with missing order data.
    val dto = (auftragViewModel.detailState.collectAsState().value as? Resource.Success<AuftragDto>)?.data

    // The context is captured here for the Toasts and for the DateiOeffner calls inside the
    // coroutine.
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled when the screen leaves composition, so a PDF
    // run in progress stops if the user navigates away.
    val scope = rememberCoroutineScope()
    var zuLoeschen by remember { mutableStateOf<File?>(null) }
    var pdfLaeuft by remember { mutableStateOf(false) }

    // Bilderliste laden und bei jeder Rückkehr aktualisieren (siehe BeiResume).
    BeiResume { vorherBilderViewModel.laden(auftragId) }
    // Kamera & Galerie gekapselt; jede Aufnahme wird dem Auftrag hinzugefügt.
    val aufnahme = rememberBildAufnahme { _, jpeg -> vorherBilderViewModel.hinzufuegen(auftragId, jpeg) }

    // The subtitle stays empty until the order details have loaded.
    Scaffold(topBar = { HsAppBar(titel = "Vorher-Bilder", untertitel = dto?.auftragsnummer, onZurueck = onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The hint is always shown, including when there are no photos.
            Text(
                "Die Bilder bleiben auf diesem Gerät, bis du den Auftragsbericht anlegst. " +
                    "Dann werden sie automatisch mit dem Bericht hochgeladen.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Equal weights give both buttons half of the row each.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The lambdas come from rememberBildAufnahme; every result ends up in
                // vorherBilderViewModel.hinzufuegen.
                Button(onClick = aufnahme.kamera, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.AddAPhoto, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Foto aufnehmen")
                }
                OutlinedButton(onClick = aufnahme.galerie, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Default.PhotoLibrary, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Galerie")
                }
            }

            // Singular only for exactly one photo: 1 gives "1 Vorher-Bild", while 0 or 3 give "0
            // Vorher-Bilder" or "3 Vorher-Bilder".
            Text(
                "${bilder.size} Vorher-Bild${if (bilder.size == 1) "" else "er"}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )

            // The empty-state box takes the same weight as the grid, so the PDF and Done buttons
            // stay pinned at the bottom in both cases.
            if (bilder.isEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "Noch keine Vorher-Bilder aufgenommen.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Fits as many columns of at least 104 dp as the width allows; a 328 dp wide area
                // with 8 dp gaps gives (328 + 8) / (104 + 8) = 3 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(104.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // File names serve as stable keys, so names must be unique within the list,
                    // because LazyGrid rejects duplicate keys.
                    items(bilder, key = { it.name }) { datei ->
                        Box(contentAlignment = Alignment.TopStart) {
                            // The tile size matches the minimum cell width of the grid.
                            DateiKachel(datei = datei, groesse = 104.dp)
                            // Löschen-Button über der Kachel.
                            IconButton(
                                onClick = { zuLoeschen = datei },
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(4.dp)
                                    .size(26.dp)
                                    .clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.55f)),
                            ) {
                                // A white glyph on the 55 % black circle keeps the close icon
                                // visible on both light and dark photos.
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = "Bild löschen",
                                    modifier = Modifier.size(16.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                }
            }

            // Alle Vorher-Bilder zum Auftrag als ein PDF bündeln, in Downloads speichern und öffnen.
            // Erzeugt die PDF lokal ([BilderPdfErzeuger]).
            OutlinedButton(
                onClick = {
                    pdfLaeuft = true
                    scope.launch {
                        // Reading every file and building the PDF runs on the IO dispatcher so the
                        // UI thread is not blocked.
                        val pdf = withContext(Dispatchers.IO) {
                            // Any exception, such as an unreadable file or a failure inside the
                            // PDF builder, becomes null and takes the failure path below, so
                            // nothing escapes the coroutine.
                            runCatching {
                                // If the order details are missing, the order number and customer
                                // parts of the title are left blank.
                                val titel = "Auftrag ${dto?.auftragsnummer.orEmpty()} · ${dto?.kundeName.orEmpty()}"
                                // All images are loaded fully into memory as byte arrays before
                                // the PDF is built.
                                BilderPdfErzeuger.erzeugen("Vorher-Bilder", titel, bilder.map { it.readBytes() })
                            }.getOrNull()
                        }
                        // The flag is reset before branching, so the button is enabled again after
                        // both success and failure.
                        pdfLaeuft = false
                        if (pdf == null) {
                            Toast.makeText(context, "PDF konnte nicht erzeugt werden.", Toast.LENGTH_LONG).show()
                        } else {
                            // With order number A-17 this gives "Vorher-Bilder_A-17.pdf"; without
                            // loaded details the auftragId is used instead.
                            val name = "Vorher-Bilder_${dto?.auftragsnummer ?: auftragId}.pdf"
                            // The confirmation Toast appears only when saving reports success.
                            if (DateiOeffner.inDownloadsSpeichern(context, name, pdf)) {
                                Toast.makeText(context, "In Downloads gespeichert.", Toast.LENGTH_SHORT).show()
                            }
                            // The PDF is opened whether or not saving to Downloads succeeded.
                            DateiOeffner.oeffnen(context, name, pdf)
                        }
                    }
                },
                enabled = bilder.isNotEmpty() && !pdfLaeuft,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // There is no content description because the text label next to the icon already
                // says what the button does.
                Icon(Icons.Default.PictureAsPdf, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(if (pdfLaeuft) "PDF wird erstellt …" else "Vorher-Bilder als PDF")
            }

            // Just navigates back, the same as the app-bar arrow; nothing is uploaded from this
            // screen.
            Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Fertig")
            }
        }
    }

    // Bestätigung vor dem Löschen eines Bildes.
    zuLoeschen?.let { datei ->
        AlertDialog(
            onDismissRequest = { zuLoeschen = null },
            confirmButton = {
                Button(onClick = {
                    vorherBilderViewModel.loeschen(datei)
                    zuLoeschen = null
                }) { Text("Löschen") }
            },
            dismissButton = {
                TextButton(onClick = { zuLoeschen = null }) { Text("Abbrechen") }
            },
            title = { Text("Bild löschen?") },
            text = { Text("Das Foto wird vom Gerät entfernt.") },
        )
    }
}
