/*
 * Compose helpers that bring images into the app and show them. rememberBildAufnahme wires two
 * activity-result launchers, one for camera capture into a cache file and one for the photo
 * picker. Their results are read and passed through BildKomprimierer off the main thread, then
 * handed as a .jpg name plus bytes to the caller's callback, and the returned BildAufnahme holds
 * the two launch actions. BeiResume runs a block on ON_RESUME, while BildKachel and DateiKachel
 * draw decoded images, or a placeholder icon, inside the shared KachelRahmen.
 */
package de.pelratix.hs.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.pelratix.hs.app.ui.theme.brand
import de.pelratix.hs.app.util.BildKomprimierer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Startet Aufnahme oder Auswahl. */
class BildAufnahme(
    val kamera: () -> Unit,
    val galerie: () -> Unit,
)

/**
 * Launcher für Foto-**und**-Galerie-Bild je Feld. Jede Quelle wird komprimiert und
 * meldet `(Dateiname, Bytes)` an [onBild].
 */
@Composable
fun rememberBildAufnahme(onBild: (name: String, bytes: ByteArray) -> Unit): BildAufnahme {
    val context = LocalContext.current
    /**
     * The launchers are registered once, so rememberUpdatedState makes their results reach the
     * latest onBild.
     */
    val callback by rememberUpdatedState(onBild)
    val scope = rememberCoroutineScope()
    /**
     * The capture path sits in rememberSaveable so it outlives activity recreation while the
     * camera app is in front; otherwise the result would find null and drop the photo.
     */
    var pendingPfad by rememberSaveable { mutableStateOf<String?>(null) }

    val kameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { erfolg ->
        val pfad = pendingPfad
        // Cleared before the check so a later capture result cannot pick up this path.
        pendingPfad = null
        if (!erfolg || pfad == null) return@rememberLauncherForActivityResult
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                val datei = File(pfad)
                // The cache file is deleted whether compression succeeded or threw; a failure
                // yields null and no callback.
                runCatching { BildKomprimierer.komprimieren(datei.readBytes()) }
                    .also { datei.delete() }
                    .getOrNull()
            }
            // Camera images get a timestamp name such as foto_<millis>.jpg.
            if (bytes != null) callback("foto_${System.currentTimeMillis()}.jpg", bytes)
        }
    }

    val galerieLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                runCatching {
                    // A null stream from openInputStream, like any thrown error, ends as null
                    // bytes and no callback.
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?.let { BildKomprimierer.komprimieren(it) }
                }.getOrNull()
            }
            if (bytes != null) {
                // The picked file's display name keeps its base and gets .jpg, e.g. IMG_12.png
                // becomes IMG_12.jpg; the timestamp fallback has no dot, so substringBeforeLast
                // returns it whole.
                val name = (uri.anzeigename(context) ?: "foto_${System.currentTimeMillis()}").substringBeforeLast('.')
                callback("$name.jpg", bytes)
            }
        }
    }

    /**
     * Without keys remember builds the BildAufnahme once, so its lambdas keep the context and
     * launchers from the first composition.
     */
    return remember {
        // The camera action creates a timestamped file under cacheDir/capture, stores its path
        // before launching, and gives the camera a FileProvider URI whose authority
        // <package>.fileprovider must match a provider declared in the manifest.
        BildAufnahme(
            kamera = {
                val dir = File(context.cacheDir, "capture").apply { mkdirs() }
                val datei = File(dir, "aufnahme_${System.currentTimeMillis()}.jpg")
                pendingPfad = datei.absolutePath
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", datei)
                kameraLauncher.launch(uri)
            },
            galerie = {
                galerieLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
        )
    }
}

/**
 * Reads DISPLAY_NAME from the first row of a content query; yields null when there is no cursor,
 * the column is absent (getColumnIndex gives -1) or there are no rows.
 */
internal fun Uri.anzeigename(context: Context): String? =
    context.contentResolver.query(this, null, null, null, null)?.use { cur ->
        val idx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0 && cur.moveToFirst()) cur.getString(idx) else null
    }

/**
 * Führt [block] jedes Mal aus, wenn der Lebenszyklus in den Vordergrund kommt (ON_RESUME).
 * Auf dem Erststart feuert `ON_RESUME` einmal zusätzlich – daher muss [block] idempotent sein.
 */
@Composable
fun BeiResume(block: () -> Unit) {
    // The observer is created once per lifecycle owner, so rememberUpdatedState lets it call the
    // newest block.
    val neu by rememberUpdatedState(block)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner: a new owner disposes the old observer and registers a fresh one, and
    // leaving composition removes it through onDispose.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) neu()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

/** Bild-Kachel für Byte-Arrays bzw. ein Icon, wenn keine dekodierbaren Bytes vorliegen. */
@Composable
fun BildKachel(bytes: ByteArray?, beschreibung: String, groesse: Dp = 96.dp) {
    // Decoding reruns only when the array instance changes; undecodable bytes give null from
    // decodeByteArray, which shows the icon just like an exception.
    val bitmap = remember(bytes) {
        bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }
    }
    KachelRahmen(groesse) {
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), beschreibung, Modifier.size(groesse), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Default.Image, contentDescription = beschreibung, tint = brand)
        }
    }
}

/**
 * Bild-Kachel für eine gecachte **Datei** (z. B. ausgewählte Vorher-Bilder) – dekodiert
 * verkleinert (inSampleSize). Kein Bild → neutrales Icon.
 */
@Composable
fun DateiKachel(datei: File, groesse: Dp = 96.dp) {
    // produceState starts at null, so the icon shows until decoding on IO finishes, and it
    // restarts when datei changes.
    val bitmap by produceState<Bitmap?>(initialValue = null, key1 = datei) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // This first pass only fills outWidth and outHeight without allocating pixels.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(datei.absolutePath, opts)
                var sample = 1
                // Doubles the sample while the halved width stays at least 400 px: for outWidth
                // 3000, 1500 and 750 pass, 375 stops, so sample is 4 and the image decodes 750 px
                // wide; an unreadable file leaves outWidth at -1, the loop does not run and the
                // second decode returns null.
                while (opts.outWidth / (sample * 2) >= 400) sample *= 2
                BitmapFactory.decodeFile(datei.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull()
        }
    }
    KachelRahmen(groesse) {
        val b = bitmap
        if (b != null) {
            Image(b.asImageBitmap(), "Vorher-Bild", Modifier.size(groesse), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Default.Image, contentDescription = null, tint = brand)
        }
    }
}

/**
 * Shared frame for both tiles: a square of groesse with 8 dp rounded corners on primaryContainer,
 * content centred.
 */
@Composable
private fun KachelRahmen(groesse: Dp, inhalt: @Composable () -> Unit) {
    Box(
        Modifier
            .size(groesse)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) { inhalt() }
}
