package de.pelratix.hs.app.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import de.pelratix.hs.app.data.api.Resource
import de.pelratix.hs.app.data.model.BerichtDownloadArt
import de.pelratix.hs.app.ui.components.HsAppBar
import de.pelratix.hs.app.ui.viewmodel.MontageberichtViewModel
import de.pelratix.hs.app.util.PdfSeiten

/**
 * In-App-Vorschau des Bericht-PDFs: die Seiten werden über [PdfSeiten] gerendert, die
 * PDF-Variante ([BerichtDownloadArt]) ist wählbar.
 */
@Composable
fun BerichtVorschauScreen(
    auftragId: String,
    berichtId: String,
    viewModel: MontageberichtViewModel,
    onBack: () -> Unit,
) {
    val vorschau by viewModel.vorschauState.collectAsState()
    var art by rememberSaveable { mutableStateOf(BerichtDownloadArt.KUNDE_PDF_MIT_BILDERN) }
    var artMenu by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // loadBerichte zuerst: ladeBerichtVorschau braucht den Auftrag im ViewModel.
    LaunchedEffect(auftragId, berichtId, art) {
        viewModel.loadBerichte(auftragId)
        viewModel.ladeBerichtVorschau(berichtId, art)
    }
    DisposableEffect(Unit) { onDispose { viewModel.resetBerichtVorschau() } }

    Scaffold(topBar = { HsAppBar("Berichtsvorschau", art.menuText, onBack) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                OutlinedButton(onClick = { artMenu = true }) { Text(art.menuText) }
                DropdownMenu(expanded = artMenu, onDismissRequest = { artMenu = false }) {
                    BerichtDownloadArt.entries.filter { it.endung == "pdf" }.forEach { a ->
                        DropdownMenuItem(text = { Text(a.menuText) }, onClick = { artMenu = false; art = a })
                    }
                }
            }
            Box(Modifier.fillMaxSize()) {
                when (val s = vorschau) {
                    is Resource.Error -> Text(
                        s.message, Modifier.align(Alignment.Center).padding(24.dp),
                        color = MaterialTheme.colorScheme.error
                    )
                    is Resource.Success -> {
                        val seiten = remember(s.data) { PdfSeiten.oeffnen(context, s.data) }
                        DisposableEffect(seiten) { onDispose { seiten?.schliessen() } }
                        if (seiten == null) {
                            Text(
                                "Die Vorschau konnte nicht geöffnet werden.",
                                Modifier.align(Alignment.Center).padding(24.dp),
                                color = MaterialTheme.colorScheme.error
                            )
                        } else {
                            BoxWithConstraints(Modifier.fillMaxSize()) {
                                val breitePx = with(LocalDensity.current) { maxWidth.roundToPx() }
                                LazyColumn(
                                    contentPadding = PaddingValues(8.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    items(seiten.anzahl) { i ->
                                        val bild by produceState<Bitmap?>(null, seiten, i, breitePx) {
                                            value = runCatching { seiten.seite(i, breitePx) }.getOrNull()
                                        }
                                        val b = bild
                                        if (b != null) {
                                            Image(
                                                b.asImageBitmap(), "Seite ${i + 1}",
                                                Modifier.fillMaxWidth().aspectRatio(b.width.toFloat() / b.height)
                                            )
                                        } else {
                                            Box(Modifier.fillMaxWidth().aspectRatio(0.707f), contentAlignment = Alignment.Center) {
                                                CircularProgressIndicator()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
            }
        }
    }
}
