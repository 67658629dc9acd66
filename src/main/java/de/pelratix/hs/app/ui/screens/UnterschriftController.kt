/*
 * Holds a hand-drawn signature as Compose snapshot state and renders it to PNG bytes. Finished
 * strokes are kept in strokes and the stroke being drawn in aktuelle, with all points in canvas
 * pixel coordinates. canvasSize must hold the drawing area's pixel size before exportieren returns
 * anything. The export draws every stroke, the unfinished one included, in black on a white bitmap
 * of that size.
 */
package de.pelratix.hs.app.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import java.io.ByteArrayOutputStream

internal class UnterschriftController {
    /**
     * Each element is one finished stroke. Because these are snapshot lists, composables that read
     * them recompose when points are added or removed.
     */
    val strokes: SnapshotStateList<List<Offset>> = mutableStateListOf<List<Offset>>()
    val aktuelle: SnapshotStateList<Offset> = mutableStateListOf<Offset>()
    var canvasSize by mutableStateOf(IntSize.Zero)

    fun exportieren(): ByteArray? {
        // A zero size, as before the first layout, gives null, so Bitmap.createBitmap is never
        // called with non-positive dimensions.
        if (canvasSize.width <= 0 || canvasSize.height <= 0) return null

        val bitmap = Bitmap.createBitmap(
            canvasSize.width,
            canvasSize.height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        val paint = Paint().apply {
            isAntiAlias = true
            color = Color.BLACK

            style = Paint.Style.STROKE
            strokeWidth = 8f

            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        (strokes + listOf(aktuelle.toList())).forEach { strich ->

            when {

                // Two or more points become one polyline through the points in order. An empty
                // list, such as aktuelle when no stroke is in progress, matches no branch and
                // draws nothing.
                strich.size > 1 -> {

                    val path = Path().apply {

                        moveTo(
                            strich.first().x,
                            strich.first().y
                        )

                        strich
                            .drop(1)
                            .forEach {

                                lineTo(
                                    it.x,
                                    it.y
                                )
                            }
                    }

                    canvas.drawPath(path, paint)
                }

                // Einzelner Punkt wird als Kreis gezeichnet
                strich.size == 1 -> {

                    // Since the paint uses STROKE style with width 8, a circle of radius 8 draws
                    // as a ring covering radius 4 to 12 around the point.
                    canvas.drawCircle(
                        strich.first().x,
                        strich.first().y,
                        8f,
                        paint
                    )
                }
            }
        }

        // use closes the stream once the bytes are copied out, and the returned array is the whole
        // PNG image.
        return ByteArrayOutputStream().use {

            bitmap.compress(
                Bitmap.CompressFormat.PNG,
                100,
                it
            )

            it.toByteArray()
        }
    }
}
