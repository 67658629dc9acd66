/*
 * Shrinks photo bytes to a JPEG whose longest edge is at most 2048 px. A bounds-only pass picks a
 * power-of-two sample size, and the coarse decode is then scaled exactly. The EXIF rotation is
 * read from the original bytes and applied to the pixels, and the result is compressed at quality
 * 85. Unreadable input is returned unchanged.
 */
package de.pelratix.hs.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Verkleinert Foto-Bytes: längste Kante auf MAX_KANTE begrenzen, in JPEG
 * komprimieren und die EXIF-Ausrichtung einbacken.
 */
object BildKomprimierer {

    private const val MAX_KANTE = 2048
    private const val QUALITAET = 85

    fun komprimieren(original: ByteArray): ByteArray {
        // 1) Nur Bildgrenzen lesen, um die passende Sample-Size zu bestimmen.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return original

        var sampleSize = 1
        // Doubles only while the halved edge still reaches 2048, so the decoded edge stays at
        // least 2048. For example, 6000 px gives size 2 and decodes to 3000, while 4000 px keeps
        // size 1.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_KANTE) sampleSize *= 2

        // 2) Grob dekodieren, dann exakt auf MAX_KANTE skalieren.
        val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val dekodiert = BitmapFactory.decodeByteArray(original, 0, original.size, opts)
            ?: return original

        val groesste = Math.max(dekodiert.width, dekodiert.height)
        val skaliert = if (groesste > MAX_KANTE) {
            // Example: 3000×2000 gives a factor of about 0.683, which yields 2048×1365.
            val faktor = MAX_KANTE.toFloat() / groesste
            Bitmap.createScaledBitmap(
                dekodiert,
                (dekodiert.width * faktor).toInt(),
                (dekodiert.height * faktor).toInt(),
                true
            )
        } else {
            dekodiert
        }

        // 3) EXIF-Drehung in die Pixel einbacken, da das JPEG-Ergebnis keine
        //    EXIF-Daten mehr trägt.
        val rotGrad = exifGrad(original)
        val ausgerichtet = drehen(skaliert, rotGrad)

        val out = ByteArrayOutputStream()
        // Images already within 2048 px are still re-encoded as JPEG.
        ausgerichtet.compress(Bitmap.CompressFormat.JPEG, QUALITAET, out)
        return out.toByteArray()
    }

    private fun exifGrad(bytes: ByteArray): Int = try {
        val exif = ExifInterface(ByteArrayInputStream(bytes))
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: Exception) {
        0
    }

    private fun drehen(bmp: Bitmap, grad: Int): Bitmap {
        // Rotating by 90 or 270 swaps width and height.
        if (grad == 0) return bmp
        val m = Matrix().apply { postRotate(grad.toFloat()) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
    }
}
