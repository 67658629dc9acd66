/*
 * Renders encoded images into a PDF of 595×842-point pages, six per page in a two-column,
 * three-row grid, with title and subtitle on the first page only. erzeugen computes the page count
 * and each cell rectangle. zeichneBild decodes one image at reduced resolution, fits it centred
 * into its cell and outlines it. Each page is finished before the next starts, and the document is
 * written out before being closed.
 */
package de.pelratix.hs.app.util

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * Baut aus mehreren Bildern ein PDF mit einem Raster von zwei Spalten und
 * drei Reihen pro A4-Seite. Bilder bleiben seitenverhältnistreu mittig in ihrer
 * Rasterzelle; Dekodierung nutzt Sample-Größen, damit große Fotos nicht vollständig
 * im Speicher ausgepackt werden.
 */
object BilderPdfErzeuger {

    private const val SEITE_B = 595
    private const val SEITE_H = 842
    private const val RAND = 36f
    private const val ABSTAND = 12f
    private const val SPALTEN = 2
    private const val ZEILEN = 3

    @Throws(IOException::class)
    fun erzeugen(titel: String, untertitel: String, bilder: List<ByteArray>): ByteArray {
        val doc = PdfDocument()

        val titelFarbe = Paint().apply {
            color = Color.BLACK
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            isAntiAlias = true
        }
        val metaFarbe = Paint().apply {
            color = Color.DKGRAY
            textSize = 11f
            isAntiAlias = true
        }
        val rahmenFarbe = Paint().apply {
            color = Color.LTGRAY
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
        }

        val proSeite = SPALTEN * ZEILEN
        // Ceiling division, kept at one page or more. For example, 7 images give (7+5)/6 = 2
        // pages, and an empty list gives one page carrying the "no images" note.
        val seiten = max(1, (bilder.size + proSeite - 1) / proSeite)

        for (seite in 0 until seiten) {
            val page = doc.startPage(
                PdfDocument.PageInfo.Builder(SEITE_B, SEITE_H, seite + 1).create()
            )
            val c: Canvas = page.canvas

            var rasterTop = RAND
            if (seite == 0) {
                c.drawText(titel, RAND, RAND + 20f, titelFarbe)
                c.drawText(untertitel, RAND, RAND + 40f, metaFarbe)
                // The title baseline is at 56 and the subtitle at 76, so the grid starts at 98 on
                // page one and at 36 on every later page.
                rasterTop = RAND + 62f
            }

            val rasterBottom = SEITE_H - RAND
            val rasterHoehe = rasterBottom - rasterTop
            val spaltenBreite = SEITE_B - RAND * 2 - ABSTAND * (SPALTEN - 1)
            val zellenBreite = spaltenBreite / SPALTEN
            // spaltenBreite is the whole usable width, 595−72−12 = 511, which gives 255.5 per
            // cell. Cell height is (708−24)/3 = 228 on page one and about 248.7 on later pages.
            val zellenHoehe = (rasterHoehe - ABSTAND * (ZEILEN - 1)) / ZEILEN

            if (bilder.isEmpty()) {
                c.drawText("Keine Bilder vorhanden.", RAND, rasterTop + 20f, metaFarbe)
            }

            for (index in 0 until proSeite) {
                val bildIndex = seite * proSeite + index
                // The last page may hold fewer than six images.
                if (bildIndex >= bilder.size) break
                val spalte = index % SPALTEN
                val zeile = index / SPALTEN
                val links = RAND + spalte * (zellenBreite + ABSTAND)
                val oben = rasterTop + zeile * (zellenHoehe + ABSTAND)
                val zelle = RectF(links, oben, links + zellenBreite, oben + zellenHoehe)
                zeichneBild(c, bilder[bildIndex], zelle, rahmenFarbe)
            }

            doc.finishPage(page)
        }

        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    private fun zeichneBild(c: Canvas, bytes: ByteArray, zelle: RectF, rahmen: Paint) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0) return

        var sampleSize = 1
        // Only the width is checked, aiming at about three times the cell width. A 4000 px wide
        // photo in a 255.5 cell gets size 4 and decodes 1000 px wide.
        while (bounds.outWidth / (sampleSize * 2) >= zelle.width() * 3) sampleSize *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // An image that cannot be decoded leaves its cell empty without failing the PDF.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return
        // The smaller ratio makes the whole image fit. For example, 1000×750 into 255.5×228 gives
        // 0.2555, so the image is drawn at 255.5×191.6, centred with about 18 points above and
        // below.
        val faktor = min(zelle.width() / bitmap.width, zelle.height() / bitmap.height)
        val bildBreite = bitmap.width * faktor
        val bildHoehe = bitmap.height * faktor
        val ziel = RectF(
            zelle.left + (zelle.width() - bildBreite) / 2f,
            zelle.top + (zelle.height() - bildHoehe) / 2f,
            zelle.left + (zelle.width() + bildBreite) / 2f,
            zelle.top + (zelle.height() + bildHoehe) / 2f
        )

        c.drawBitmap(bitmap, null, ziel, Paint(Paint.FILTER_BITMAP_FLAG))
        c.drawRect(ziel, rahmen)
        bitmap.recycle()
    }
}
