package de.pelratix.hs.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Offener PDF-Dokument-Handle für die In-App-Vorschau.
 *
 * `PdfRenderer` erlaubt nur eine geöffnete Seite zugleich; der [Mutex]
 * sorgt dafür, dass Seiten nacheinander gerendert werden.
 * Das PDF wird zuerst in das App-Cache-Verzeichnis geschrieben, weil der
 * Renderer einen Datei-Deskriptor braucht, kein reines Byte-Array.
 */
class PdfSeiten private constructor(
    private val datei: File,
    private val beschreiber: ParcelFileDescriptor,
    private val renderer: PdfRenderer,
) {
    private val sperre = Mutex()

    val anzahl: Int = renderer.pageCount

    /** Rendert die Seite [index] auf [breitePx] Pixel Breite (Höhe proportional). */
    suspend fun seite(index: Int, breitePx: Int): Bitmap = sperre.withLock {
        withContext(Dispatchers.IO) {
            // The page is closed by use before the lock is released, so the next caller can open
            // its own page.
            renderer.openPage(index).use { pdfSeite ->
                val skalierung = breitePx.toFloat() / pdfSeite.width
                // At least 1 px, so a very flat page still gives a valid bitmap; e.g. 595x842 pt
                // at 1080 px width gives scale 1.815 and height 1528.
                val hoehePx = (pdfSeite.height * skalierung).toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(breitePx, hoehePx, Bitmap.Config.ARGB_8888)
                // The renderer leaves transparent areas unpainted, so the bitmap starts white.
                bitmap.eraseColor(Color.WHITE)
                pdfSeite.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            }
        }
    }

    /**
     * Safe to call more than once; a failed close does not stop the temp file from being deleted,
     * but later calls to seite fail.
     */
    fun schliessen() {
        runCatching { renderer.close() }
        runCatching { beschreiber.close() }
        datei.delete()
    }

    companion object {
        /** Erzeugt eine Vorschau aus den Bytes; `null`, wenn das Öffnen fehlschlägt. */
        fun oeffnen(context: Context, bytes: ByteArray): PdfSeiten? = runCatching {
            // mkdirs is needed before createTempFile, which fails when the directory is missing.
            val verzeichnis = File(context.cacheDir, "vorschau").apply { mkdirs() }
            val datei = File.createTempFile("bericht", ".pdf", verzeichnis)
            datei.writeBytes(bytes)
            val beschreiber = ParcelFileDescriptor.open(datei, ParcelFileDescriptor.MODE_READ_ONLY)
            // Bytes the renderer cannot read close the descriptor and delete the temp file again.
            val renderer = runCatching { PdfRenderer(beschreiber) }
                .getOrElse { beschreiber.close(); datei.delete(); throw it }
            // Any failure along the way yields null; only a failed write or open leaves the temp
            // file in the cache.
            PdfSeiten(datei, beschreiber, renderer)
        }.getOrNull()
    }
}
