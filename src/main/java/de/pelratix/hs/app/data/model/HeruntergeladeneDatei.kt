package de.pelratix.hs.app.data.model

/** Eine heruntergeladene Datei – Inhalt als ByteArray. */
class HeruntergeladeneDatei(
    val dateiname: String,
    val bytes: ByteArray,
) {
    /**
     * Judged by filename suffix only, case-insensitive: "Bericht.PDF" counts, bytes unchecked.
     */
    val istPdf: Boolean get() = dateiname.endsWith(".pdf", ignoreCase = true)
}
