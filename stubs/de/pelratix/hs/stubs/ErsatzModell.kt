/*
 * Ersatz (Test-Stand-in) für die Datenhaltung des HS-Servers: Benutzer, Aufträge, Kunden,
 * Material, Montageberichte, Zeiterfassung, Abwesenheiten und Benachrichtigungen – alles nur im
 * Speicher, mit Startdaten rund um die aktuelle Woche. Keine Abhängigkeit von den App-Klassen.
 */
package de.pelratix.hs.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Fachlicher Fehler; der Server antwortet mit [status] und `{"fehler": message}` (plus [code]). */
class ErsatzFehler(val status: Int, meldung: String, val code: String? = null) : RuntimeException(meldung)

/** Zeitstempel wie beim echten Server: ISO ohne Zeitzone, sekundengenau. */
internal val ZEITFORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

internal fun LocalDateTime.iso(): String = format(ZEITFORMAT)

internal fun jetzt(): LocalDateTime = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS)

internal fun heute(): LocalDate = LocalDate.now()

/** Montag der Woche, in der [datum] liegt. */
internal fun montagVon(datum: LocalDate): LocalDate = datum.with(DayOfWeek.MONDAY)

/** Arbeitstage (Mo–Fr) von [von] bis [bis] einschließlich. */
internal fun arbeitstage(von: LocalDate, bis: LocalDate): Int {
    var tag = von
    var anzahl = 0
    while (!tag.isAfter(bis)) {
        if (tag.dayOfWeek != DayOfWeek.SATURDAY && tag.dayOfWeek != DayOfWeek.SUNDAY) anzahl++
        tag = tag.plusDays(1)
    }
    return anzahl
}

internal fun runde(wert: Double): Double = Math.round(wert * 100.0) / 100.0

/** Datum aus den ersten zehn Zeichen (JJJJ-MM-TT); null bei fehlend oder ungültig. */
internal fun datumLesen(text: String?): LocalDate? = text?.let { runCatching { LocalDate.parse(it.trim().take(10)) }.getOrNull() }

/** Kleingeschriebenes Hex der Bytes. */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Spiegel von `AuftragStatus` der App: Anzeigenamen und erlaubte Übergänge
 * (`erlaubteUebergaenge`). Bewusst kopiert, damit der Ersatz ohne App-Klassen läuft.
 */
internal object Statusregeln {
    val anzeigename: Map<String, String> = linkedMapOf(
        "OFFEN" to "Offen", "TERMINIERT" to "Terminiert", "IN_BEARBEITUNG" to "In Bearbeitung",
        "WEITERE_TERMINE_ERFORDERLICH" to "Weitere Termine erforderlich", "ABGESCHLOSSEN" to "Abgeschlossen",
        "STORNIERT" to "Storniert", "IN_ABRECHNUNG" to "In Abrechnung", "ABGERECHNET" to "Abgerechnet",
        "NICHT_ANGETROFFEN" to "Nicht angetroffen", "KEIN_ZUGANG" to "Kein Zugang",
        "TERMIN_ABGESAGT" to "Termin abgesagt", "MATERIAL_FEHLT" to "Material fehlt",
    )
    private val probleme = setOf("NICHT_ANGETROFFEN", "KEIN_ZUGANG", "TERMIN_ABGESAGT", "MATERIAL_FEHLT")

    fun erlaubt(von: String): Set<String> = when (von) {
        "OFFEN" -> setOf("TERMINIERT", "IN_BEARBEITUNG", "STORNIERT") + probleme
        "TERMINIERT" -> setOf("OFFEN", "IN_BEARBEITUNG", "WEITERE_TERMINE_ERFORDERLICH", "STORNIERT") + probleme
        "IN_BEARBEITUNG" -> setOf("TERMINIERT", "WEITERE_TERMINE_ERFORDERLICH", "ABGESCHLOSSEN", "STORNIERT") + probleme
        "WEITERE_TERMINE_ERFORDERLICH" -> setOf("TERMINIERT", "IN_BEARBEITUNG", "STORNIERT") + probleme
        "ABGESCHLOSSEN" -> setOf("IN_BEARBEITUNG", "IN_ABRECHNUNG")
        "IN_ABRECHNUNG" -> setOf("ABGESCHLOSSEN", "ABGERECHNET")
        "STORNIERT" -> setOf("OFFEN")
        in probleme -> setOf("OFFEN", "TERMINIERT", "IN_BEARBEITUNG", "WEITERE_TERMINE_ERFORDERLICH", "STORNIERT")
        else -> emptySet()
    }

    fun name(status: String): String = anzeigename[status] ?: status
}

/** Eigene Personalakte eines Mitarbeiters (Anstellung, Urlaubsanspruch, Nachweise). */
internal class Personalakte(
    val anstellungsart: String,
    val kuerzel: String,
    val funktion: String,
    val personalnummer: String,
    val eintrittAm: LocalDate,
    val wochenstunden: Double,
    val urlaubsanspruch: Double,
    val uebertrag: Double,
    /** Titel, Art, gültig bis. */
    val nachweise: List<Triple<String, String, LocalDate>>,
)

/** Ein Konto; ohne [passwort] kann es sich nicht anmelden (nur Kollege im Dienstplan). */
internal class Benutzer(
    val benutzername: String,
    @Volatile var passwort: String?,
    val anzeigename: String,
    val mfaCode: String?,
    val rechte: List<String>,
    val team: String,
    val personal: Personalakte?,
    /** Schichtbeginn und -ende Mo–Do ("HH:mm"); freitags zwei Stunden früher Schluss. */
    val schicht: Pair<String, String>,
) {
    var geburtsdatum: String? = null
    var strasse: String? = null
    var plz: String? = null
    var ort: String? = null
    var land: String = "DE"
    var telefon: String? = null
    var email: String? = null
    var notfallName: String? = null
    var notfallTelefon: String? = null

    var eingestempeltSeit: LocalDateTime? = null
    var offeneBuchung: Buchung? = null
    var pauseSeit: LocalDateTime? = null

    fun darf(recht: String) = recht in rechte
}

internal class Kunde(
    val name: String, val strasse: String, val plz: String, val ort: String, val land: String,
    val ansprechpartner: String?, val telefon: String, val email: String,
)

internal class VerlaufEintrag(
    val id: String, val art: String, val titel: String, val detail: String?, val person: String?,
    val zeitpunkt: LocalDateTime,
)

internal class StatusEintrag(
    val id: String, val alterStatus: String?, val neuerStatus: String, val grund: String?,
    val vonName: String?, val am: LocalDateTime,
)

internal class Material(
    val id: String, val bezeichnung: String, val artikelnummer: String, val einheit: String,
    var bestand: Double,
)

internal class MaterialVerbrauch(
    val id: String, val material: Material, val menge: Double, val erfasstVon: String,
    val erfasstAm: LocalDateTime, val berichtId: String?,
)

internal class Datei(
    val id: String, val typ: String?, val dateiname: String, val mime: String, val bytes: ByteArray,
    val beschreibung: String?, val vonName: String, val am: LocalDateTime,
)

internal class Unterschrift(
    val name: String, val typ: String, val bild: ByteArray, val am: LocalDateTime,
)

internal class Bericht(
    val id: String,
    val auftragId: String,
    var stunden: Double,
    var beschreibung: String,
    val ersteller: Benutzer,
    val erstelltAm: LocalDateTime,
) {
    var bearbeitetAm: LocalDateTime = erstelltAm
    val bilder = mutableListOf<Datei>()
    var unterschrift: Unterschrift? = null
    var gegen: Unterschrift? = null
    var vermerkArt: String? = null
    var vermerkText: String? = null
}

internal class Auftrag(
    val id: String,
    val nummer: String,
    val auftraggeber: String,
    val kunde: Kunde,
    val ticket: String?,
    val beschreibung: String,
    var status: String,
    val termin: LocalDateTime?,
    val zugewiesen: String?,
    val notizen: String?,
    val team: String?,
    val felder: List<Pair<String, String>>,
) {
    val verlauf = mutableListOf<VerlaufEintrag>()
    val historie = mutableListOf<StatusEintrag>()
    val materialien = mutableListOf<MaterialVerbrauch>()
    val berichte = mutableListOf<Bericht>()
    val dokumente = mutableListOf<Datei>()

    val istGesperrt get() = status == "STORNIERT" || status == "ABGERECHNET"
}

internal class Buchung(
    val id: String,
    val benutzer: String,
    val beginn: LocalDateTime,
    val auftragId: String?,
    val taetigkeit: String?,
) {
    var ende: LocalDateTime? = null
    var pausenMinuten: Long = 0
}

internal class Abwesenheit(
    val id: String, val benutzer: String, val typ: String, val von: LocalDate, val bis: LocalDate,
    var status: String, val notiz: String?, val beantragtAm: LocalDateTime, val tagesanteil: String,
    val arbeitstage: Double,
) {
    /** Anteil eines Arbeitstags: ganz 1, halb 0,5. */
    val faktor: Double get() = tagesanteilFaktor(tagesanteil)
}

internal fun tagesanteilFaktor(tagesanteil: String) = if (tagesanteil == "GANZTAEGIG") 1.0 else 0.5

internal class Meldung(
    val seq: Long, val id: String, val benutzer: String, val typ: String, val titel: String,
    val text: String, val bezugTyp: String?, val bezugId: String?, val erstelltAm: LocalDateTime,
) {
    var gelesen = false
}

// ── kleine JSON-Helfer ────────────────────────────────────────────────────────

/** Textwert eines Feldes (auch Zahlen/Booleans als Text), null bei fehlend oder JSON-null. */
internal fun JsonObject.text(feld: String): String? =
    (this[feld] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

internal fun JsonElement.alsObjekt(): JsonObject =
    this as? JsonObject ?: throw ErsatzFehler(400, "JSON-Objekt erwartet.")
