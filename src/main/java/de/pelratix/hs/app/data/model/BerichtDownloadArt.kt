package de.pelratix.hs.app.data.model

/**
 * Enum für die Download-Optionen eines Berichts.
 *
 * Unterscheidet Kunden-/interne Version, PDF/ZIP sowie "mit/ohne Bildern".
 *
 * @param menuText Anzeigetext im Dropdown-Menü
 * @param dateiSuffix Suffix für den Dateinamen (z.B. "Kunde-mit-Bildern", "intern-ohne-Bilder")
 * @param endung Dateiendung (z.B. "pdf", "zip")
 */
enum class BerichtDownloadArt(
    val menuText: String,
    val dateiSuffix: String,
    val endung: String,
) {
    /**
     * PDF and ZIP variants share the same dateiSuffix, so two downloads of one report end up with
     * different file names only because endung differs.
     */
    KUNDE_PDF_MIT_BILDERN("Kundenbericht als PDF – mit Bildern", "Kunde-mit-Bildern", "pdf"),
    KUNDE_PDF_OHNE_BILDER("Kundenbericht als PDF – ohne Bilder", "Kunde-ohne-Bilder", "pdf"),
    KUNDE_ZIP_MIT_BILDERN("Kundenbericht als ZIP – mit Bildern", "Kunde-mit-Bildern", "zip"),
    KUNDE_ZIP_OHNE_BILDER("Kundenbericht als ZIP – ohne Bilder", "Kunde-ohne-Bilder", "zip"),
    BERICHT_PDF_MIT_BILDERN("Interner Bericht als PDF – mit Bildern", "intern-mit-Bildern", "pdf"),
    BERICHT_PDF_OHNE_BILDER("Interner Bericht als PDF – ohne Bilder", "intern-ohne-Bilder", "pdf"),
    BERICHT_ZIP_MIT_BILDERN("Interner Bericht als ZIP – mit Bildern", "intern-mit-Bildern", "zip"),
    BERICHT_ZIP_OHNE_BILDER("Interner Bericht als ZIP – ohne Bilder", "intern-ohne-Bilder", "zip"),
    /**
     * Before and after images have no customer or internal variant and no ZIP option; they are
     * offered only as PDF.
     */
    VORHER_BILDER_PDF("Vorher-Bilder als PDF", "Vorher-Bilder", "pdf"),
    NACHHER_BILDER_PDF("Nachher-Bilder als PDF", "Nachher-Bilder", "pdf");
}
