/*
 * Models the order lifecycle with a full and a short display label per status. erlaubteUebergaenge
 * defines the permitted next statuses, reusing the companion's VOR_ORT_PROBLEME set, which also
 * backs istVorOrtProblem; fromString parses stored names with a fallback.
 */
package de.pelratix.hs.app.data.model

import kotlinx.serialization.Serializable

/**
 * Auftragsstatus mit Anzeige- und Kurznamen sowie den erlaubten Statusuebergaengen.
 */
@Serializable
enum class AuftragStatus(
    val anzeigename: String,
    val kurzname: String
) {
    OFFEN("Offen", "Offen"),
    TERMINIERT("Terminiert", "Terminiert"),
    IN_BEARBEITUNG("In Bearbeitung", "In Bearb."),
    WEITERE_TERMINE_ERFORDERLICH("Weitere Termine erforderlich", "Weit. Termine"),
    ABGESCHLOSSEN("Abgeschlossen", "Abgeschl."),
    STORNIERT("Storniert", "Storniert"),
    IN_ABRECHNUNG("In Abrechnung", "In Abrechn."),
    ABGERECHNET("Abgerechnet", "Abgerechnet"),
    NICHT_ANGETROFFEN("Nicht angetroffen", "Nicht angetr."),
    KEIN_ZUGANG("Kein Zugang", "Kein Zugang"),
    TERMIN_ABGESAGT("Termin abgesagt", "Abgesagt"),
    MATERIAL_FEHLT("Material fehlt", "Mat. fehlt");

    /**
     * True only for the four on-site problem statuses.
     */
    val istVorOrtProblem: Boolean
        get() = this in VOR_ORT_PROBLEME

    /**
     * No status lists itself, so staying in the same status is not a permitted transition.
     */
    fun erlaubteUebergaenge(): Set<AuftragStatus> = when (this) {
        OFFEN -> setOf(TERMINIERT, IN_BEARBEITUNG, STORNIERT) + VOR_ORT_PROBLEME
        TERMINIERT -> setOf(OFFEN, IN_BEARBEITUNG, WEITERE_TERMINE_ERFORDERLICH, STORNIERT) + VOR_ORT_PROBLEME
        IN_BEARBEITUNG -> setOf(TERMINIERT, WEITERE_TERMINE_ERFORDERLICH, ABGESCHLOSSEN, STORNIERT) + VOR_ORT_PROBLEME
        WEITERE_TERMINE_ERFORDERLICH -> setOf(TERMINIERT, IN_BEARBEITUNG, STORNIERT) + VOR_ORT_PROBLEME
        ABGESCHLOSSEN -> setOf(IN_BEARBEITUNG, IN_ABRECHNUNG)
        IN_ABRECHNUNG -> setOf(ABGESCHLOSSEN, ABGERECHNET)
        // Terminal: no further change is permitted.
        ABGERECHNET -> emptySet()
        STORNIERT -> setOf(OFFEN)
        // These return to active work or cancellation, never directly to ABGESCHLOSSEN or to
        // another problem status.
        NICHT_ANGETROFFEN, KEIN_ZUGANG, TERMIN_ABGESAGT, MATERIAL_FEHLT ->
            setOf(OFFEN, TERMINIERT, IN_BEARBEITUNG, WEITERE_TERMINE_ERFORDERLICH, STORNIERT)
    }

    companion object {
        val VOR_ORT_PROBLEME: Set<AuftragStatus> = linkedSetOf(
            NICHT_ANGETROFFEN,
            KEIN_ZUGANG,
            TERMIN_ABGESAGT,
            MATERIAL_FEHLT
        )

        /**
         * Compares constant names ignoring case: "in_bearbeitung" gives IN_BEARBEITUNG, while "In
         * Bearbeitung" or unknown input yields OFFEN.
         */
        fun fromString(statusStr: String): AuftragStatus =
            entries.firstOrNull { it.name.equals(statusStr, ignoreCase = true) } ?: OFFEN
    }
}
