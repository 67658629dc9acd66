/*
 * Writes document bytes to a "shared" folder in the app cache under a cleaned name and exposes the
 * file through the app's FileProvider. A chooser can then open it with ACTION_VIEW or share it
 * with ACTION_SEND, with read permission granted. From Android 10 on, inDownloadsSpeichern
 * separately inserts the bytes into the Downloads collection via MediaStore.
 */
package de.pelratix.hs.app.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File

/**
 * Öffnet oder teilt Dokument-Bytes über den FileProvider. Ab Android 10 kann
 * zusätzlich in den Download-Ordner gespeichert werden.
 */
object DateiOeffner {

    fun oeffnen(context: Context, dateiname: String, bytes: ByteArray) {
        val uri = imCacheAblegen(context, dateiname, bytes)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType(dateiname) ?: "*/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Öffnen mit"))
    }

    fun teilen(context: Context, dateiname: String, bytes: ByteArray) {
        val uri = imCacheAblegen(context, dateiname, bytes)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType(dateiname) ?: "*/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Teilen / Speichern"))
    }

    fun inDownloadsSpeichern(
        context: Context,
        dateiname: String,
        bytes: ByteArray
    ): Boolean {
        // Returns false below Android 10, when the MediaStore insert or the output stream is null,
        // and on any exception.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        return try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, bereinigt(dateiname))
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType(dateiname) ?: "application/octet-stream")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return false
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: return false
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun imCacheAblegen(context: Context, dateiname: String, bytes: ByteArray): Uri {
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        // Files with the same cleaned name overwrite each other. The folder must be covered by the
        // provider's path configuration, otherwise getUriForFile throws.
        val datei = File(dir, bereinigt(dateiname))
        datei.writeBytes(bytes)
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            datei
        )
    }

    private fun bereinigt(dateiname: String): String =
        dateiname.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "datei.bin" }

    private fun mimeType(dateiname: String): String? {
        // Takes the raw name's text after the last dot and lowercases it. A name without a dot
        // gives null, and so does an extension that MimeTypeMap does not know, so callers fall
        // back to a generic type.
        val ext = dateiname.substringAfterLast('.', "").lowercase()
        return if (ext.isBlank()) null
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }
}
