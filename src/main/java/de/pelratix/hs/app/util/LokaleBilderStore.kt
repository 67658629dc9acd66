package de.pelratix.hs.app.util

import android.content.Context

import java.io.File

/**
 * Lokale Kopien der Vorher-Fotos, je Auftrag in einem eigenen Ordner.
 */
class LokaleBilderStore(context: Context) {

    private val wurzel = File(context.applicationContext.filesDir, "vorher-bilder")

    /**
     * Every character outside A-Z, a-z, 0-9, _ and - becomes "_", so an ID cannot leave the root
     * folder. Different IDs can map to the same folder.
     */
    private fun ordner(auftragId: String): File =
        File(wurzel, auftragId.replace(Regex("[^A-Za-z0-9_-]"), "_")).apply { mkdirs() }

    /** Alle lokalen Bilder eines Auftrags, nach Dateiname sortiert (älteste zuerst). */
    fun liste(auftragId: String): List<File> =
        ordner(auftragId).listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    /** Legt ein JPEG lokal ab und liefert die Datei. */
    fun hinzufuegen(auftragId: String, jpegBytes: ByteArray): File {
        // The millisecond timestamp in the name makes sorting by name follow creation order. Two
        // images added in the same millisecond would overwrite each other.
        val datei = File(ordner(auftragId), "vorher_${System.currentTimeMillis()}.jpg")
        datei.writeBytes(jpegBytes)
        return datei
    }

    fun loeschen(datei: File) {
        datei.delete()
    }
}
