/*
 * Ersatz (Test-Stand-in) für die Fachlogik des HS-Servers: hält den gesamten Zustand im Speicher
 * und beantwortet die Aufrufe der App (HsApiService) mit JSON in den Feldnamen der App-DTOs.
 * Alle Methoden erwarten, dass der Aufrufer [ErsatzDaten.sperre] hält.
 */
package de.pelratix.hs.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

internal class ErsatzDaten {

    val sperre = ReentrantLock()
    private val neueMeldung: Condition = sperre.newCondition()
    @Volatile var laeuft = true

    /** Eigene Basisadresse des Servers (für Unterschrift-Links), vom Server gesetzt. */
    var basisUrl = "http://127.0.0.1/"

    private val zufall = SecureRandom()
    private var zaehler = 1000L
    private fun neueId(praefix: String) = "$praefix${++zaehler}"

    val benutzer = LinkedHashMap<String, Benutzer>()
    private val tokens = HashMap<String, String>()
    private val auftraege = LinkedHashMap<String, Auftrag>()
    private val materialien = LinkedHashMap<String, Material>()
    private val abwesenheiten = mutableListOf<Abwesenheit>()
    private val buchungen = mutableListOf<Buchung>()
    private val meldungen = mutableListOf<Meldung>()
    private var meldungSeq = 0L
    private val links = HashMap<String, Pair<Bericht, LocalDateTime>>()

    init {
        sperre.lock()
        try { ErsatzStartdaten.anlegen(this) } finally { sperre.unlock() }
    }

    // ── Anlegen (für Startdaten und Tests) ───────────────────────────────────

    fun benutzerAnlegen(b: Benutzer) { benutzer[b.benutzername] = b }

    fun materialAnlegen(bezeichnung: String, artikelnummer: String, einheit: String, bestand: Double) =
        Material(neueId("m"), bezeichnung, artikelnummer, einheit, bestand).also { materialien[it.id] = it }

    fun material(artikelnummer: String): Material = materialien.values.first { it.artikelnummer == artikelnummer }

    fun auftragAnlegen(
        kunde: Kunde, auftraggeber: String, ticket: String?, beschreibung: String, termin: LocalDateTime?,
        zugewiesen: String?, notizen: String?, felder: List<Pair<String, String>>, angelegtAm: LocalDateTime,
    ): Auftrag {
        val id = neueId("")
        val team = zugewiesen?.let { benutzer[it]?.team }
        val a = Auftrag(id, "A-${angelegtAm.year}-0$id", auftraggeber, kunde, ticket, beschreibung, "OFFEN",
            termin, zugewiesen, notizen, team, felder)
        a.historie += StatusEintrag(neueId("h"), null, "OFFEN", null, "Disposition", angelegtAm)
        a.verlauf += VerlaufEintrag(neueId("v"), "ANGELEGT", "Auftrag angelegt", "Startstatus: Offen", "Disposition", angelegtAm)
        auftraege[id] = a
        return a
    }

    /** Setzt einen Status; ein nach [Statusregeln] nicht erlaubter Wechsel ergibt 409. */
    fun statusSetzen(a: Auftrag, neu: String, grund: String?, von: String, am: LocalDateTime) {
        if (neu !in Statusregeln.erlaubt(a.status)) throw ErsatzFehler(409,
            "Statuswechsel von „${Statusregeln.name(a.status)}“ nach „${Statusregeln.name(neu)}“ ist nicht erlaubt.")
        a.historie += StatusEintrag(neueId("h"), a.status, neu, grund, von, am)
        a.verlauf += VerlaufEintrag(neueId("v"), "STATUS",
            "Status geändert: ${Statusregeln.name(a.status)} → ${Statusregeln.name(neu)}", grund?.let { "Grund: $it" }, von, am)
        a.status = neu
    }

    fun berichtAnlegen(a: Auftrag, b: Benutzer, stunden: Double, beschreibung: String, am: LocalDateTime): Bericht {
        val r = Bericht(neueId("b"), a.id, stunden, beschreibung, b, am)
        a.berichte += r
        a.verlauf += VerlaufEintrag(neueId("v"), "BERICHT", "Montagebericht angelegt",
            "${stundenText(stunden)} Std.", b.anzeigename, am)
        return r
    }

    fun dokumentAnlegen(a: Auftrag, dateiname: String, mime: String, bytes: ByteArray, beschreibung: String?, von: String, am: LocalDateTime) =
        Datei(neueId("d"), null, dateiname, mime, bytes, beschreibung, von, am).also { a.dokumente += it }

    fun buchungAnlegen(b: Benutzer, beginn: LocalDateTime, auftragId: String?, taetigkeit: String?) =
        Buchung(neueId("z"), b.benutzername, beginn, auftragId, taetigkeit).also { buchungen += it }

    fun abwesenheitAnlegen(
        b: Benutzer, typ: String, von: LocalDate, bis: LocalDate, status: String, notiz: String?,
        tagesanteil: String = "GANZTAEGIG", am: LocalDateTime = jetzt(),
    ): Abwesenheit {
        val tage = arbeitstage(von, bis) * tagesanteilFaktor(tagesanteil)
        return Abwesenheit(neueId("u"), b.benutzername, typ, von, bis, status, notiz, am, tagesanteil, tage)
            .also { abwesenheiten += it }
    }

    // ── Anmeldung ────────────────────────────────────────────────────────────

    /** Prüft Basic-Zugangsdaten; als Geheimnis ist auch ein eigenes Token (hskat_…) erlaubt. */
    fun pruefeBasic(name: String, geheim: String): Benutzer {
        val b = benutzer[name.trim().lowercase()] ?: throw ErsatzFehler(401, FALSCH)
        if (geheim.startsWith(TOKEN_PRAEFIX)) {
            if (tokens[geheim] != b.benutzername) throw ErsatzFehler(401, "Das Token ist ungültig.")
            return b
        }
        if (b.passwort == null || b.passwort != geheim) throw ErsatzFehler(401, FALSCH)
        if (b.mfaCode != null) throw ErsatzFehler(401, "Für dieses Konto ist ein zweiter Faktor erforderlich.", MFA)
        return b
    }

    fun pruefeToken(token: String): Benutzer =
        tokens[token]?.let { benutzer[it] } ?: throw ErsatzFehler(401, "Das Token ist ungültig oder abgelaufen.")

    fun anmelden(json: JsonObject): JsonObject {
        val name = json.text("benutzername")?.trim()?.lowercase()
        val passwort = json.text("passwort")
        if (name.isNullOrEmpty() || passwort.isNullOrEmpty()) throw ErsatzFehler(400, "Benutzername und Passwort angeben.")
        val b = benutzer[name]?.takeIf { it.passwort != null && it.passwort == passwort }
            ?: throw ErsatzFehler(401, FALSCH)
        if (b.mfaCode != null) {
            val code = json.text("code")?.filter { !it.isWhitespace() }
            if (code.isNullOrEmpty()) throw ErsatzFehler(401, "Bitte den Code des zweiten Faktors angeben.", MFA)
            if (code != b.mfaCode) throw ErsatzFehler(401, "Der Code ist ungültig.")
        }
        val roh = ByteArray(24).also { zufall.nextBytes(it) }
        val token = TOKEN_PRAEFIX + roh.hex()
        tokens[token] = b.benutzername
        return buildJsonObject { put("token", token); put("benutzername", b.benutzername) }
    }

    fun mich(b: Benutzer) = buildJsonObject {
        put("benutzername", b.benutzername); put("anzeigename", b.anzeigename)
        put("istSuperAdmin", b.darf("RECHT_ADMIN"))
        putJsonArray("rechte") { b.rechte.forEach { add(JsonPrimitive(it)) } }
    }

    fun passwortAendern(b: Benutzer, json: JsonObject): JsonObject {
        val aktuell = json.text("aktuellesPasswort") ?: ""
        val neu = json.text("neuesPasswort") ?: ""
        if (aktuell != b.passwort) throw ErsatzFehler(400, "Das aktuelle Passwort ist falsch.")
        if (neu.length < 6) throw ErsatzFehler(400, "Das neue Passwort muss mindestens 6 Zeichen lang sein.")
        if (neu == aktuell) throw ErsatzFehler(400, "Das neue Passwort muss sich vom alten unterscheiden.")
        b.passwort = neu
        return buildJsonObject { put("meldung", "Passwort geändert.") }
    }

    // ── Profil und Personal ──────────────────────────────────────────────────

    fun stammdaten(b: Benutzer) = buildJsonObject {
        put("anzeigename", b.anzeigename); put("personalakte", b.personal != null)
        put("geburtsdatum", b.geburtsdatum); put("strasse", b.strasse); put("plz", b.plz); put("ort", b.ort)
        put("land", b.land); put("telefon", b.telefon); put("email", b.email)
        put("notfallName", b.notfallName); put("notfallTelefon", b.notfallTelefon)
        putJsonArray("laender") {
            LAENDER.forEach { (code, name) -> add(buildJsonObject { put("code", code); put("name", name) }) }
        }
        b.personal?.let { p ->
            putJsonObject("anstellung") {
                put("anstellungsart", p.anstellungsart); put("kuerzel", p.kuerzel); put("funktion", p.funktion)
                put("personalnummer", p.personalnummer); put("eintrittAm", p.eintrittAm.toString())
                put("wochenstunden", p.wochenstunden)
            }
        }
    }

    fun stammdatenSpeichern(b: Benutzer, json: JsonObject): JsonObject {
        fun feld(k: String) = json.text(k)?.trim()?.takeIf { it.isNotEmpty() }
        val land = feld("land")?.uppercase() ?: "DE"
        if (land !in LAENDER) throw ErsatzFehler(400, "Unbekanntes Land: $land")
        val geburtsdatum = feld("geburtsdatum")?.let { t ->
            val d = datumLesen(t)
                ?: throw ErsatzFehler(400, "Das Geburtsdatum ist ungültig (JJJJ-MM-TT).")
            if (!d.isBefore(heute())) throw ErsatzFehler(400, "Das Geburtsdatum muss in der Vergangenheit liegen.")
            d.toString()
        }
        val plz = feld("plz")
        if (plz != null && land == "DE" && !plz.matches(Regex("\\d{5}")))
            throw ErsatzFehler(400, "Die Postleitzahl muss in Deutschland fünfstellig sein.")
        val email = feld("email")
        if (email != null && !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
            throw ErsatzFehler(400, "Die E-Mail-Adresse ist ungültig.")
        val telefon = feld("telefon")
        val notfallTelefon = feld("notfallTelefon")
        listOfNotNull(telefon, notfallTelefon).forEach {
            if (!it.matches(Regex("[0-9+()/ .-]{3,30}"))) throw ErsatzFehler(400, "Die Telefonnummer „$it“ ist ungültig.")
        }
        b.geburtsdatum = geburtsdatum; b.strasse = feld("strasse"); b.plz = plz; b.ort = feld("ort"); b.land = land
        b.telefon = telefon; b.email = email; b.notfallName = feld("notfallName"); b.notfallTelefon = notfallTelefon
        return stammdaten(b)
    }

    fun personalIch(b: Benutzer): JsonObject {
        val p = b.personal ?: return buildJsonObject { put("vorhanden", false); putJsonArray("nachweise") {} }
        val heute = heute()
        val eigene = abwesenheiten.filter { it.benutzer == b.benutzername }
        fun urlaubstage(status: String) = eigene
            .filter { it.typ == "URLAUB" && it.status == status && it.von.year == heute.year }.sumOf { it.arbeitstage }
        val genommen = urlaubstage("GENEHMIGT")
        val beantragt = urlaubstage("BEANTRAGT")
        val rest = p.urlaubsanspruch + p.uebertrag - genommen
        val monatsanfang = heute.withDayOfMonth(1)
        return buildJsonObject {
            put("vorhanden", true); put("anstellungKuerzel", p.kuerzel); put("anstellungsart", p.anstellungsart)
            put("funktion", p.funktion); put("wochenstunden", p.wochenstunden)
            putJsonObject("urlaub") {
                put("jahr", heute.year); put("festgelegt", true); put("anspruch", p.urlaubsanspruch)
                put("uebertrag", p.uebertrag); put("sonderurlaub", 0.0); put("genommen", genommen)
                put("beantragt", beantragt); put("rest", rest); put("verfuegbar", rest - beantragt)
            }
            val monat = saldo(b, p, monatsanfang)
            val jahr = saldo(b, p, heute.withDayOfYear(1))
            putJsonObject("arbeitszeit") {
                put("monat", monatsanfang.toString().take(7)); put("soll", monat.soll); put("ist", monat.ist)
                put("gutschrift", monat.gutschrift); put("saldo", runde(monat.ist + monat.gutschrift - monat.soll))
                put("saldoJahr", runde(jahr.ist + jahr.gutschrift - jahr.soll))
                put("urlaubTage", fehltage(eigene, "URLAUB", monatsanfang, heute.withDayOfMonth(heute.lengthOfMonth())))
                put("krankTage", fehltage(eigene, "KRANKHEIT", monatsanfang, heute.withDayOfMonth(heute.lengthOfMonth())))
                putJsonArray("hinweise") {
                    add(JsonPrimitive("Soll und Ist bis einschließlich gestern, ab Beginn der Zeiterfassung."))
                    if (b.offeneBuchung != null) add(JsonPrimitive("Die laufende Buchung ist noch nicht enthalten."))
                }
            }
            putJsonArray("nachweise") {
                p.nachweise.forEach { (titel, art, gueltigBis) ->
                    val tage = ChronoUnit.DAYS.between(heute, gueltigBis)
                    add(buildJsonObject {
                        put("titel", titel); put("art", art); put("gueltigBis", gueltigBis.toString()); put("tageBis", tage)
                        put("abgelaufen", tage < 0); put("bald", tage <= 30)
                    })
                }
            }
        }
    }

    private class Saldo(val soll: Double, val ist: Double, val gutschrift: Double)

    /**
     * Soll aus den Wochenstunden, Ist aus abgeschlossenen Buchungen, Gutschrift aus genehmigten
     * Abwesenheiten – jeweils ab [von], frühestens ab der ersten Buchung, bis einschließlich gestern.
     */
    private fun saldo(b: Benutzer, p: Personalakte, von: LocalDate): Saldo {
        val eigene = buchungen.filter { it.benutzer == b.benutzername }
        val ab = maxOf(von, eigene.minOfOrNull { it.beginn.toLocalDate() } ?: heute())
        val bis = heute().minusDays(1)
        if (ab.isAfter(bis)) return Saldo(0.0, 0.0, 0.0)
        val tagesSoll = p.wochenstunden / 5
        val ist = eigene.filter { it.ende != null && it.beginn.toLocalDate() in ab..bis }.sumOf { nettoMinuten(it) } / 60.0
        val gutschrift = abwesenheiten.filter { it.benutzer == b.benutzername && it.status == "GENEHMIGT" }
            .sumOf { a -> ueberlappung(a, ab, bis) * a.faktor } * tagesSoll
        return Saldo(runde(arbeitstage(ab, bis) * tagesSoll), runde(ist), runde(gutschrift))
    }

    private fun ueberlappung(a: Abwesenheit, von: LocalDate, bis: LocalDate): Int {
        val start = maxOf(a.von, von); val ende = minOf(a.bis, bis)
        return if (start.isAfter(ende)) 0 else arbeitstage(start, ende)
    }

    private fun fehltage(liste: List<Abwesenheit>, typ: String, von: LocalDate, bis: LocalDate) = liste
        .filter { it.typ == typ && it.status == "GENEHMIGT" }
        .sumOf { ueberlappung(it, von, bis) * it.faktor }

    // ── Zeiterfassung ────────────────────────────────────────────────────────

    private fun nettoMinuten(z: Buchung, bis: LocalDateTime = jetzt(), pause: Long = z.pausenMinuten): Long =
        (ChronoUnit.MINUTES.between(z.beginn, z.ende ?: bis) - pause).coerceAtLeast(0)

    private fun laufendePause(b: Benutzer) = b.pauseSeit?.let { ChronoUnit.MINUTES.between(it, jetzt()) } ?: 0L

    fun taetigkeiten() = buildJsonArray {
        TAETIGKEITEN.forEach { (k, n) -> add(buildJsonObject { put("schluessel", k); put("anzeigename", n) }) }
    }

    fun stempelStatus(b: Benutzer): JsonObject {
        val o = b.offeneBuchung
        val heute = heute()
        val eigene = abwesenheiten.filter { it.benutzer == b.benutzername && it.status != "ABGELEHNT" && !it.bis.isBefore(heute) }
            .sortedBy { it.von }
        val aktuell = eigene.firstOrNull { it.status == "GENEHMIGT" && !it.von.isAfter(heute) }
        return buildJsonObject {
            put("eingestempelt", o != null); put("pausenAktiv", b.pauseSeit != null)
            put("seit", b.eingestempeltSeit?.iso()); put("pausenSeit", b.pauseSeit?.iso())
            put("pausenMinuten", (o?.pausenMinuten ?: 0L) + laufendePause(b))
            put("auftragId", o?.auftragId); put("auftragsnummer", o?.auftragId?.let { auftraege[it]?.nummer })
            put("taetigkeit", o?.taetigkeit); put("taetigkeitAnzeigename", o?.taetigkeit?.let { TAETIGKEITEN[it] })
            put("abwesend", aktuell != null)
            put("abwesenheitHinweis", aktuell?.let { "Heute: ${TYPEN[it.typ]} bis ${it.bis}" })
            putJsonArray("abwesenheiten") {
                eigene.forEach { a ->
                    add(buildJsonObject {
                        put("typ", a.typ); put("typAnzeigename", TYPEN[a.typ]); put("von", a.von.toString())
                        put("bis", a.bis.toString()); put("status", a.status); put("statusAnzeigename", STATI[a.status])
                        put("tagesanteilAnzeigename", ANTEILE[a.tagesanteil])
                    })
                }
            }
        }
    }

    fun stempeln(b: Benutzer, json: JsonObject): JsonObject {
        val aktion = json.text("aktion")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
            ?: throw ErsatzFehler(400, "Keine Stempelaktion angegeben.")
        val auftragId = json.text("auftragId")?.takeIf { it.isNotBlank() }?.also { auftrag(it) }
        val taetigkeit = json.text("taetigkeit")?.takeIf { it.isNotBlank() }?.uppercase()
        if (taetigkeit != null && taetigkeit !in TAETIGKEITEN) throw ErsatzFehler(400, "Unbekannte Tätigkeit: $taetigkeit")
        val t = jetzt()
        val offen = b.offeneBuchung
        when (aktion) {
            "KOMMEN" -> {
                if (offen != null) throw ErsatzFehler(409, "Sie sind bereits eingestempelt.")
                b.eingestempeltSeit = t
                b.offeneBuchung = buchungAnlegen(b, t, auftragId, taetigkeit)
            }
            "GEHEN" -> {
                offen ?: throw ErsatzFehler(409, "Sie sind nicht eingestempelt.")
                pauseBeenden(b, offen, t)
                offen.ende = t
                b.offeneBuchung = null; b.eingestempeltSeit = null
            }
            "PAUSE_START" -> {
                offen ?: throw ErsatzFehler(409, "Für eine Pause bitte zuerst einstempeln.")
                if (b.pauseSeit != null) throw ErsatzFehler(409, "Die Pause läuft bereits.")
                b.pauseSeit = t
            }
            "PAUSE_ENDE" -> {
                if (offen == null || b.pauseSeit == null) throw ErsatzFehler(409, "Es läuft keine Pause.")
                pauseBeenden(b, offen, t)
            }
            "AUFTRAG_WECHSELN" -> {
                offen ?: throw ErsatzFehler(409, "Zum Wechseln bitte zuerst einstempeln.")
                if (auftragId == null && taetigkeit == null) throw ErsatzFehler(400, "Bitte einen Auftrag oder eine Tätigkeit wählen.")
                if (b.pauseSeit != null) throw ErsatzFehler(409, "Bitte zuerst die Pause beenden.")
                if (offen.auftragId == auftragId && offen.taetigkeit == taetigkeit)
                    throw ErsatzFehler(409, "Sie sind bereits auf diesen Bezug eingestempelt.")
                offen.ende = t
                b.offeneBuchung = buchungAnlegen(b, t, auftragId, taetigkeit)
            }
            else -> throw ErsatzFehler(400, "Unbekannte Stempelaktion: $aktion")
        }
        return stempelStatus(b)
    }

    private fun pauseBeenden(b: Benutzer, offen: Buchung, t: LocalDateTime) {
        b.pauseSeit?.let { offen.pausenMinuten += ChronoUnit.MINUTES.between(it, t) }
        b.pauseSeit = null
    }

    fun zeiterfassung(b: Benutzer) = JsonArray(buchungen.asReversed().filter { it.benutzer == b.benutzername }
        .sortedByDescending { it.beginn }.map { z ->
            val pause = z.pausenMinuten + if (z === b.offeneBuchung) laufendePause(b) else 0L
            buildJsonObject {
                put("id", z.id); put("beginn", z.beginn.iso()); put("ende", z.ende?.iso()); put("pausenMinuten", pause)
                put("nettoMinuten", nettoMinuten(z, pause = pause))
                put("auftragId", z.auftragId); put("auftragsnummer", z.auftragId?.let { auftraege[it]?.nummer })
                put("taetigkeit", z.taetigkeit); put("taetigkeitAnzeigename", z.taetigkeit?.let { TAETIGKEITEN[it] })
            }
        })

    // ── Abwesenheiten und Dienstplan ─────────────────────────────────────────

    private fun abwesenheitJson(a: Abwesenheit) = buildJsonObject {
        put("id", a.id); put("typ", a.typ); put("typAnzeigename", TYPEN[a.typ]); put("von", a.von.toString())
        put("bis", a.bis.toString()); put("status", a.status); put("statusAnzeigename", STATI[a.status])
        put("notiz", a.notiz); put("beantragtAm", a.beantragtAm.iso()); put("tagesanteil", a.tagesanteil)
        put("tagesanteilAnzeigename", ANTEILE[a.tagesanteil]); put("arbeitstage", a.arbeitstage)
    }

    fun abwesenheitenEigene(b: Benutzer) =
        JsonArray(abwesenheiten.filter { it.benutzer == b.benutzername }.sortedByDescending { it.von }.map(::abwesenheitJson))

    fun abwesenheitBeantragen(b: Benutzer, json: JsonObject): JsonObject {
        val typ = json.text("typ")?.trim()?.uppercase()
        if (typ == null || typ !in TYPEN) throw ErsatzFehler(400, "Unbekannte Art der Abwesenheit: ${typ ?: "–"}")
        fun datum(k: String) = datumLesen(json.text(k))
            ?: throw ErsatzFehler(400, "Das Datum „$k“ fehlt oder ist ungültig (JJJJ-MM-TT).")
        val von = datum("von"); val bis = datum("bis")
        if (bis.isBefore(von)) throw ErsatzFehler(400, "Das Ende darf nicht vor dem Beginn liegen.")
        val anteil = json.text("tagesanteil")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: "GANZTAEGIG"
        if (anteil !in ANTEILE) throw ErsatzFehler(400, "Unbekannter Tagesanteil: $anteil")
        if (anteil != "GANZTAEGIG" && von != bis) throw ErsatzFehler(400, "Ein halber Tag ist nur für einen einzelnen Tag möglich.")
        if (arbeitstage(von, bis) == 0) throw ErsatzFehler(400, "Im gewählten Zeitraum liegt kein Arbeitstag.")
        val konflikt = abwesenheiten.any {
            it.benutzer == b.benutzername && it.status != "ABGELEHNT" && !it.von.isAfter(bis) && !it.bis.isBefore(von) &&
                (it.tagesanteil == "GANZTAEGIG" || anteil == "GANZTAEGIG" || it.tagesanteil == anteil)
        }
        if (konflikt) throw ErsatzFehler(409, "Für diesen Zeitraum gibt es bereits eine Abwesenheit.")
        val notiz = json.text("notiz")?.trim()?.takeIf { it.isNotEmpty() }
        return abwesenheitJson(abwesenheitAnlegen(b, typ, von, bis, "BEANTRAGT", notiz, anteil))
    }

    fun dienstplanWoche(b: Benutzer, datumText: String?): JsonObject {
        val datum = datumLesen(datumText)
            ?: throw ErsatzFehler(400, "Parameter datum fehlt oder ist ungültig (JJJJ-MM-TT).")
        val montag = montagVon(datum)
        val sonntag = montag.plusDays(6)
        val verwalten = b.darf("RECHT_DIENSTPLAN_VERWALTEN")
        val personen = benutzer.values.sortedBy { if (it === b) "" else it.anzeigename }
        return buildJsonObject {
            put("montag", montag.toString()); put("darfVerwalten", verwalten)
            putJsonArray("tage") {
                for (i in 0..6) {
                    val tag = montag.plusDays(i.toLong())
                    add(buildJsonObject { put("datum", tag.toString()); put("wochentag", WOCHENTAGE[i]); put("kurz", WOCHENTAGE[i].take(2)) })
                }
            }
            putJsonArray("zeilen") {
                personen.forEach { m -> add(dienstplanZeile(m, m === b, verwalten, montag, sonntag)) }
            }
        }
    }

    private fun dienstplanZeile(m: Benutzer, eigen: Boolean, verwalten: Boolean, montag: LocalDate, sonntag: LocalDate): JsonObject {
        val frei = eigen || verwalten
        val abw = abwesenheiten.filter { it.benutzer == m.benutzername && it.status != "ABGELEHNT" && !it.von.isAfter(sonntag) && !it.bis.isBefore(montag) }
        return buildJsonObject {
            put("id", m.benutzername); put("anzeigename", m.anzeigename); put("teamName", m.team)
            put("anstellungKuerzel", m.personal?.kuerzel); put("istEigen", eigen)
            putJsonArray("schichten") {
                for (i in 0..4) {
                    val tag = montag.plusDays(i.toLong())
                    if (abw.any { it.status == "GENEHMIGT" && it.tagesanteil == "GANZTAEGIG" && !tag.isBefore(it.von) && !tag.isAfter(it.bis) }) continue
                    val ende = if (tag.dayOfWeek == DayOfWeek.FRIDAY) {
                        val (h, min) = m.schicht.second.split(':').map { it.toInt() }
                        "%02d:%02d".format(h - 2, min)
                    } else m.schicht.second
                    add(buildJsonObject {
                        put("id", "s-${m.benutzername}-$tag"); put("datum", tag.toString()); put("beginn", m.schicht.first)
                        put("ende", ende); put("titel", if (m.schicht.first < "08:00") "Frühdienst" else "Normaldienst")
                        put("notiz", if (tag.dayOfWeek == DayOfWeek.FRIDAY) "Freitag: früher Schluss" else null)
                    })
                }
            }
            putJsonArray("abwesenheiten") {
                abw.forEach { a ->
                    add(buildJsonObject {
                        put("id", a.id); put("typ", a.typ); put("typAnzeigename", TYPEN[a.typ]); put("von", a.von.toString())
                        put("bis", a.bis.toString()); put("statusAnzeigename", STATI[a.status]); put("notiz", if (frei) a.notiz else null)
                        put("detailsFreigegeben", frei); put("tagesanteil", a.tagesanteil); put("tagesanteilAnzeigename", ANTEILE[a.tagesanteil])
                    })
                }
            }
            putJsonArray("termine") {
                auftraege.values.filter { it.zugewiesen == m.benutzername && it.termin?.toLocalDate()?.let { d -> !d.isBefore(montag) && !d.isAfter(sonntag) } == true }
                    .sortedBy { it.termin }.forEach { a ->
                        add(buildJsonObject {
                            put("id", a.id); put("auftragsnummer", a.nummer); put("kundeName", a.kunde.name); put("termin", a.termin!!.iso())
                            put("status", a.status); put("statusAnzeigename", Statusregeln.name(a.status)); put("detailsFreigegeben", frei)
                        })
                    }
            }
        }
    }

    // ── Aufträge ─────────────────────────────────────────────────────────────

    fun auftrag(id: String): Auftrag = auftraege[id] ?: throw ErsatzFehler(404, "Auftrag $id nicht gefunden.")

    fun auftragJson(a: Auftrag) = buildJsonObject {
        val k = a.kunde
        put("id", a.id); put("auftragsnummer", a.nummer); put("auftraggeberName", a.auftraggeber); put("kundeName", k.name)
        put("kundeAdresse", "${k.strasse}, ${k.plz} ${k.ort}"); put("ticketnummerAuftraggeber", a.ticket)
        put("beschreibung", a.beschreibung); put("status", a.status); put("termin", a.termin?.iso())
        put("zugewiesenAnBenutzername", a.zugewiesen); put("kundeStrasse", k.strasse); put("kundePlz", k.plz)
        put("kundeOrt", k.ort); put("kundeLand", k.land); put("kundeAnsprechpartner", k.ansprechpartner)
        put("kundeTelefon", k.telefon); put("kundeEmail", k.email); put("notizen", a.notizen)
        put("auftragsnummerAuftraggeber", a.ticket?.let { "AG-$it" }); put("teamName", a.team)
        putJsonArray("felder") { a.felder.forEach { (n, w) -> add(buildJsonObject { put("name", n); put("wert", w) }) } }
    }

    fun auftraegeListe(b: Benutzer, nurEigene: Boolean) = JsonArray(auftraege.values
        .filter { !nurEigene || it.zugewiesen == b.benutzername }
        .sortedWith(compareBy(nullsLast()) { it.termin }).map(::auftragJson))

    fun verlauf(a: Auftrag) = JsonArray(a.verlauf.asReversed().map { v ->
        buildJsonObject {
            put("id", v.id); put("art", v.art); put("titel", v.titel); put("detail", v.detail)
            put("person", v.person); put("zeitpunkt", v.zeitpunkt.iso())
        }
    })

    fun historie(a: Auftrag) = JsonArray(a.historie.asReversed().map { h ->
        buildJsonObject {
            put("id", h.id); put("alterStatus", h.alterStatus); put("neuerStatus", h.neuerStatus); put("grund", h.grund)
            put("geaendertVonName", h.vonName); put("geaendertAm", h.am.iso())
        }
    })

    fun statusAendern(b: Benutzer, a: Auftrag, json: JsonObject): JsonObject {
        val neu = json.text("neuerStatus")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
            ?: throw ErsatzFehler(400, "neuerStatus fehlt.")
        if (neu !in Statusregeln.anzeigename) throw ErsatzFehler(400, "Unbekannter Status: $neu")
        if (neu == a.status) throw ErsatzFehler(409, "Der Auftrag hat bereits den Status „${Statusregeln.name(neu)}“.")
        val alt = a.status
        statusSetzen(a, neu, json.text("grund")?.trim()?.takeIf { it.isNotEmpty() }, b.anzeigename, jetzt())
        val zustaendig = a.zugewiesen
        if (zustaendig != null && zustaendig != b.benutzername) {
            benachrichtigen(zustaendig, "Status geändert",
                "${a.nummer}: ${Statusregeln.name(alt)} → ${Statusregeln.name(neu)} (${b.anzeigename})", "AUFTRAG", a.id, "AUFTRAG_STATUS")
        }
        return auftragJson(a)
    }

    // ── Material ─────────────────────────────────────────────────────────────

    fun materialKatalog() = JsonArray(materialien.values.map { m ->
        buildJsonObject {
            put("id", m.id); put("bezeichnung", m.bezeichnung); put("artikelnummer", m.artikelnummer)
            put("einheit", m.einheit); put("bestand", runde(m.bestand))
        }
    })

    fun materialVerbrauch(a: Auftrag) = JsonArray(a.materialien.map { v ->
        buildJsonObject {
            put("id", v.id); put("bezeichnung", v.material.bezeichnung); put("artikelnummer", v.material.artikelnummer)
            put("einheit", v.material.einheit); put("menge", v.menge); put("erfasstVon", v.erfasstVon)
            put("erfasstAm", v.erfasstAm.iso()); put("imBericht", v.berichtId != null)
        }
    })

    /** Liest Positionen als Liste `[{materialId, menge}]` oder als Objekt `{id: menge}` (auch unter "positionen"). */
    fun positionen(body: JsonElement): List<Pair<String, Double>> {
        fun menge(e: JsonElement?) = (e as? JsonPrimitive)?.content?.replace(',', '.')?.toDoubleOrNull()
            ?: throw ErsatzFehler(400, "Ungültige Menge.")
        return when (body) {
            is JsonArray -> body.map { e ->
                val o = e.alsObjekt()
                (o.text("materialId") ?: throw ErsatzFehler(400, "materialId fehlt.")) to menge(o["menge"])
            }
            is JsonObject -> ((body["positionen"] as? JsonObject) ?: body).map { (id, wert) -> id to menge(wert) }
            else -> throw ErsatzFehler(400, "Positionen als JSON-Liste erwartet.")
        }
    }

    fun materialBuchen(
        b: Benutzer, a: Auftrag, positionen: List<Pair<String, Double>>, bericht: Bericht?, t: LocalDateTime = jetzt(),
    ): JsonArray {
        if (positionen.isNotEmpty() && a.istGesperrt)
            throw ErsatzFehler(409, "Auf einen stornierten oder abgerechneten Auftrag kann kein Material gebucht werden.")
        val summen = LinkedHashMap<Material, Double>()
        positionen.forEach { (id, menge) ->
            val m = materialien[id] ?: throw ErsatzFehler(404, "Unbekanntes Material: $id")
            if (!menge.isFinite() || menge <= 0) throw ErsatzFehler(400, "Die Menge für ${m.bezeichnung} muss größer als 0 sein.")
            summen[m] = (summen[m] ?: 0.0) + menge
        }
        summen.forEach { (m, menge) ->
            if (menge > m.bestand + 1e-9) throw ErsatzFehler(409,
                "Nicht genug Bestand für ${m.bezeichnung}: verfügbar ${stundenText(m.bestand)} ${m.einheit}.")
        }
        if (summen.isEmpty()) return materialVerbrauch(a)
        summen.forEach { (m, menge) ->
            m.bestand -= menge
            a.materialien += MaterialVerbrauch(neueId("mv"), m, menge, b.anzeigename, t, bericht?.id)
        }
        a.verlauf += VerlaufEintrag(neueId("v"), "MATERIAL", if (bericht != null) "Material zum Bericht gebucht" else "Material gebucht",
            summen.entries.joinToString { "${stundenText(it.value)} ${it.key.einheit} ${it.key.bezeichnung}" }, b.anzeigename, t)
        return materialVerbrauch(a)
    }

    // ── Montageberichte ──────────────────────────────────────────────────────

    fun bericht(a: Auftrag, id: String): Bericht =
        a.berichte.firstOrNull { it.id == id } ?: throw ErsatzFehler(404, "Montagebericht $id nicht gefunden.")

    fun berichtJson(r: Bericht) = buildJsonObject {
        put("id", r.id); put("auftragId", r.auftragId); put("stunden", r.stunden); put("beschreibung", r.beschreibung)
        put("erstellerName", r.ersteller.anzeigename); put("erstelltAm", r.erstelltAm.iso()); put("bearbeitetAm", r.bearbeitetAm.iso())
        put("anzahlVorher", r.bilder.count { it.typ == "VORHER" }); put("anzahlWaehrend", r.bilder.count { it.typ == "WAEHREND" })
        put("anzahlNachher", r.bilder.count { it.typ == "NACHHER" })
        put("unterschrieben", r.unterschrift != null); put("unterschriftTyp", r.unterschrift?.typ)
        put("unterschriftName", r.unterschrift?.name); put("unterschriftAm", r.unterschrift?.am?.iso())
        put("gegenUnterschrieben", r.gegen != null); put("gegenName", r.gegen?.name); put("gegenTyp", r.gegen?.typ)
        put("gegenAm", r.gegen?.am?.iso()); put("gegenVermerk", r.vermerkArt); put("gegenVermerkText", r.vermerkText)
        put("unterschriftPerLinkErlaubt", r.gegen == null)
    }

    fun berichte(a: Auftrag) = JsonArray(a.berichte.asReversed().map(::berichtJson))

    fun stundenLesen(text: String?): Double =
        text?.trim()?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it > 0 && it <= 24 }
            ?: throw ErsatzFehler(400, "Bitte gültige Stunden angeben (z. B. 1,5).")

    fun berichtNeu(b: Benutzer, a: Auftrag, stunden: String?, beschreibung: String?): JsonObject {
        if (a.istGesperrt) throw ErsatzFehler(409, "Zu einem stornierten oder abgerechneten Auftrag kann kein Bericht angelegt werden.")
        val h = stundenLesen(stunden)
        return berichtJson(berichtAnlegen(a, b, h, beschreibung?.trim().orEmpty(), jetzt()))
    }

    fun berichtBearbeiten(b: Benutzer, a: Auftrag, r: Bericht, json: JsonObject): JsonObject {
        if (r.unterschrift != null && !b.darf("RECHT_MONTAGEBERICHT_BEARBEITEN"))
            throw ErsatzFehler(409, "Der Bericht ist bereits unterschrieben und kann nicht mehr geändert werden.")
        r.stunden = stundenLesen(json.text("stunden"))
        r.beschreibung = json.text("beschreibung")?.trim().orEmpty()
        r.bearbeitetAm = jetzt()
        a.verlauf += VerlaufEintrag(neueId("v"), "BERICHT", "Montagebericht bearbeitet", "${stundenText(r.stunden)} Std.", b.anzeigename, r.bearbeitetAm)
        return berichtJson(r)
    }

    fun unterschreiben(b: Benutzer, a: Auftrag, r: Bericht, json: JsonObject): JsonObject {
        val name = json.text("unterschriftName")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw ErsatzFehler(400, "Bitte den Namen des Unterzeichners angeben.")
        val bild = datenUrlLesen(json.text("unterschriftBild"))
        val typ = json.text("typ")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() } ?: "MONTEUR"
        val t = jetzt()
        when (typ) {
            "MONTEUR" -> {
                if (r.unterschrift != null) throw ErsatzFehler(409, "Der Bericht ist bereits vom Monteur unterschrieben.")
                r.unterschrift = Unterschrift(name, typ, bild, t)
            }
            "KUNDE" -> {
                if (r.gegen != null) throw ErsatzFehler(409, "Der Bericht ist bereits vom Kunden unterschrieben.")
                r.gegen = Unterschrift(name, typ, bild, t); r.vermerkArt = null; r.vermerkText = null
            }
            else -> throw ErsatzFehler(400, "Unbekannte Art der Unterschrift: $typ")
        }
        a.verlauf += VerlaufEintrag(neueId("v"), "UNTERSCHRIFT", "Bericht unterschrieben (${if (typ == "KUNDE") "Kunde" else "Monteur"})", name, b.anzeigename, t)
        return berichtJson(r)
    }

    /** Prüft und dekodiert eine data-URL (`data:image/png;base64,…`). */
    private fun datenUrlLesen(url: String?): ByteArray {
        val treffer = url?.let { Regex("^data:image/[\\w.+-]+;base64,(.+)$", RegexOption.DOT_MATCHES_ALL).find(it.trim()) }
        val bytes = treffer?.let { runCatching { Base64.getMimeDecoder().decode(it.groupValues[1]) }.getOrNull() }
        if (bytes == null || bytes.isEmpty()) throw ErsatzFehler(400, "Die Unterschrift ist kein gültiges Bild (data-URL erwartet).")
        return bytes
    }

    fun unterschriftLink(b: Benutzer, a: Auftrag, r: Bericht): JsonObject {
        if (r.gegen != null) throw ErsatzFehler(409, "Der Bericht ist bereits vom Kunden unterschrieben.")
        val token = ByteArray(16).also { zufall.nextBytes(it) }.hex()
        val bis = jetzt().plusDays(7)
        links[token] = r to bis
        a.verlauf += VerlaufEintrag(neueId("v"), "UNTERSCHRIFT", "Unterschrift-Link erzeugt", "gültig bis ${bis.iso()}", b.anzeigename, jetzt())
        return buildJsonObject { put("url", "${basisUrl}unterschrift/$token"); put("gueltigBis", bis.iso()) }
    }

    /** Bericht zu einem noch gültigen Unterschrift-Link, sonst null. */
    fun linkBericht(token: String): Bericht? = links[token]?.takeIf { it.second.isAfter(jetzt()) }?.first

    fun vermerken(b: Benutzer, a: Auftrag, r: Bericht, json: JsonObject): JsonObject {
        val art = json.text("art")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
            ?: throw ErsatzFehler(400, "Bitte die Art des Vermerks angeben.")
        if (r.gegen != null) throw ErsatzFehler(409, "Der Bericht ist bereits vom Kunden unterschrieben.")
        r.vermerkArt = art; r.vermerkText = json.text("text")?.trim()?.takeIf { it.isNotEmpty() }
        r.bearbeitetAm = jetzt()
        a.verlauf += VerlaufEintrag(neueId("v"), "VERMERK", "Vermerk zur Gegenzeichnung", listOfNotNull(art, r.vermerkText).joinToString(": "), b.anzeigename, r.bearbeitetAm)
        return berichtJson(r)
    }

    fun unterzeichner(a: Auftrag) = buildJsonArray {
        val kunde = a.kunde.ansprechpartner ?: a.kunde.name
        add(buildJsonObject { put("name", kunde); put("typ", "KUNDE"); put("gruppe", "Kunde"); put("label", "$kunde (Kunde)") })
        benutzer.values.filter { it.passwort != null || it.personal != null }.forEach { m ->
            add(buildJsonObject { put("name", m.anzeigename); put("typ", "MONTEUR"); put("gruppe", m.team); put("label", "${m.anzeigename} (${m.team})") })
        }
    }

    private fun dateiJson(d: Datei) = buildJsonObject {
        put("id", d.id); put("typ", d.typ); put("dateiname", d.dateiname); put("hochgeladenAm", d.am.iso())
        put("beschreibung", d.beschreibung); put("hochgeladenVonName", d.vonName)
    }

    fun bilder(r: Bericht) = JsonArray(r.bilder.map(::dateiJson))

    fun bild(r: Bericht, id: String) = r.bilder.firstOrNull { it.id == id } ?: throw ErsatzFehler(404, "Bild $id nicht gefunden.")

    fun bildHochladen(b: Benutzer, a: Auftrag, r: Bericht, typ: String?, teil: Teil?): JsonObject {
        val art = typ?.trim()?.uppercase()
        if (art !in BILDTYPEN) throw ErsatzFehler(400, "Unbekannter Bildtyp: ${art ?: "–"} (VORHER, WAEHREND, NACHHER).")
        if (teil == null || teil.bytes.isEmpty()) throw ErsatzFehler(400, "Die Bilddatei fehlt (Teil „bild“).")
        val name = dateiname(teil.dateiname, "bild.jpg")
        val d = Datei(neueId("i"), art, name, teil.typ ?: mimeAusName(name), teil.bytes, null, b.anzeigename, jetzt())
        r.bilder += d
        r.bearbeitetAm = d.am
        a.verlauf += VerlaufEintrag(neueId("v"), "BILD", "Bild hochgeladen (${art!!.lowercase()})", name, b.anzeigename, d.am)
        return dateiJson(d)
    }

    fun dokumente(a: Auftrag) = JsonArray(a.dokumente.map(::dateiJson))

    fun dokument(a: Auftrag, id: String) = a.dokumente.firstOrNull { it.id == id } ?: throw ErsatzFehler(404, "Dokument $id nicht gefunden.")

    fun dokumentHochladen(b: Benutzer, a: Auftrag, teil: Teil?, beschreibung: String?): JsonObject {
        if (teil == null || teil.bytes.isEmpty()) throw ErsatzFehler(400, "Die Datei fehlt (Teil „datei“).")
        val name = dateiname(teil.dateiname, "dokument.bin")
        val d = dokumentAnlegen(a, name, teil.typ ?: mimeAusName(name), teil.bytes,
            beschreibung?.trim()?.takeIf { it.isNotEmpty() }, b.anzeigename, jetzt())
        a.verlauf += VerlaufEintrag(neueId("v"), "DOKUMENT", "Dokument hochgeladen", name, b.anzeigename, d.am)
        return dateiJson(d)
    }

    // ── Benachrichtigungen ───────────────────────────────────────────────────

    /** Legt eine Benachrichtigung an und weckt wartende Long-Polls. */
    fun benachrichtigen(
        empfaenger: String, titel: String, text: String, bezugTyp: String?, bezugId: String?,
        typ: String = "INFO", am: LocalDateTime = jetzt(),
    ): String {
        if (empfaenger !in benutzer) throw ErsatzFehler(404, "Unbekannter Benutzer: $empfaenger")
        val m = Meldung(++meldungSeq, neueId("n"), empfaenger, typ, titel, text, bezugTyp, bezugId, am)
        meldungen += m
        neueMeldung.signalAll()
        return m.id
    }

    private fun meldungJson(m: Meldung) = buildJsonObject {
        put("id", m.id); put("typ", m.typ); put("typAnzeigename", MELDUNGSTYPEN[m.typ] ?: "Hinweis"); put("titel", m.titel)
        put("text", m.text); put("bezugTyp", m.bezugTyp); put("bezugId", m.bezugId); put("gelesen", m.gelesen)
        put("erstelltAm", m.erstelltAm.iso())
    }

    private fun eigeneMeldungen(b: Benutzer) = meldungen.filter { it.benutzer == b.benutzername }

    fun meldungenListe(b: Benutzer, nurUngelesen: Boolean, seitText: String?): JsonArray {
        val seit = seitText?.takeIf { it.isNotBlank() }?.trim()?.let { t ->
            runCatching { LocalDateTime.parse(t) }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(t).toLocalDateTime() }.getOrNull()
                ?: runCatching { LocalDate.parse(t).atStartOfDay() }.getOrNull()
                ?: throw ErsatzFehler(400, "seit ist kein gültiger Zeitpunkt: $t")
        }
        return JsonArray(eigeneMeldungen(b).filter { (!nurUngelesen || !it.gelesen) && (seit == null || it.erstelltAm.isAfter(seit)) }
            .sortedByDescending { it.seq }.map(::meldungJson))
    }

    fun ungelesen(b: Benutzer) = buildJsonObject { put("anzahl", eigeneMeldungen(b).count { !it.gelesen }) }

    fun gelesen(b: Benutzer, id: String): JsonObject {
        val m = eigeneMeldungen(b).firstOrNull { it.id == id } ?: throw ErsatzFehler(404, "Benachrichtigung $id nicht gefunden.")
        m.gelesen = true
        return meldungJson(m)
    }

    fun alleGelesen(b: Benutzer): JsonObject {
        val offen = eigeneMeldungen(b).filter { !it.gelesen }
        offen.forEach { it.gelesen = true }
        return buildJsonObject { put("anzahl", offen.size) }
    }

    /**
     * Long-Polling: wartet (Sperre freigegeben) bis eine Benachrichtigung nach dem Cursor [seitText]
     * eingeht oder [warteZeitMs] verstreicht. Ohne Cursor gilt der aktuelle Stand.
     */
    fun warten(b: Benutzer, seitText: String?, warteZeitMs: Long): JsonObject {
        val ab = if (seitText.isNullOrBlank()) meldungSeq
        else (seitText.trim().toLongOrNull() ?: throw ErsatzFehler(400, "Ungültiger Cursor: $seitText")).coerceIn(0, meldungSeq)
        var rest = TimeUnit.MILLISECONDS.toNanos(warteZeitMs)
        fun neue() = eigeneMeldungen(b).filter { it.seq > ab }
        var liste = neue()
        try {
            while (liste.isEmpty() && rest > 0 && laeuft) {
                rest = neueMeldung.awaitNanos(rest)
                liste = neue()
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return buildJsonObject {
            put("seit", meldungSeq.toString())
            put("neue", JsonArray(liste.map(::meldungJson)))
        }
    }

    /** Ob ein Long-Poll gerade auf neue Meldungen wartet. */
    fun wartet(): Boolean = sperre.hasWaiters(neueMeldung)

    /** Weckt alle Wartenden (beim Stoppen). */
    fun allesWecken() { laeuft = false; neueMeldung.signalAll() }

    companion object {
        const val TOKEN_PRAEFIX = "hskat_"
        const val MFA = "MFA_ERFORDERLICH"
        private const val FALSCH = "Benutzername oder Passwort falsch."
        val TAETIGKEITEN = linkedMapOf(
            "WERKSTATT" to "Werkstatt", "FAHRT" to "Fahrtzeit", "LAGER" to "Lager / Material holen",
            "BUERO" to "Büro", "SCHULUNG" to "Schulung",
        )
        val TYPEN = mapOf("URLAUB" to "Urlaub", "KRANKHEIT" to "Krankheit", "SONSTIGES" to "Sonstiges")
        val STATI = mapOf("BEANTRAGT" to "Beantragt", "GENEHMIGT" to "Genehmigt", "ABGELEHNT" to "Abgelehnt")
        val ANTEILE = mapOf("GANZTAEGIG" to "ganztägig", "VORMITTAGS" to "vormittags", "NACHMITTAGS" to "nachmittags")
        val BILDTYPEN = setOf("VORHER", "WAEHREND", "NACHHER")
        val MELDUNGSTYPEN = mapOf(
            "INFO" to "Hinweis", "AUFTRAG_ZUGEWIESEN" to "Auftrag zugewiesen", "AUFTRAG_STATUS" to "Statusänderung",
            "TERMIN" to "Termin", "ABWESENHEIT" to "Abwesenheit",
        )
        val WOCHENTAGE = listOf("Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag")
        val LAENDER = linkedMapOf(
            "DE" to "Deutschland", "AT" to "Österreich", "CH" to "Schweiz", "NL" to "Niederlande", "BE" to "Belgien",
            "LU" to "Luxemburg", "FR" to "Frankreich", "DK" to "Dänemark", "PL" to "Polen", "CZ" to "Tschechien",
        )

        fun stundenText(wert: Double): String =
            if (wert == Math.floor(wert)) wert.toLong().toString() else runde(wert).toString().replace('.', ',')

        fun dateiname(roh: String?, standard: String): String =
            roh?.substringAfterLast('/')?.substringAfterLast('\\')?.replace(Regex("[^\\w.() äöüÄÖÜß-]"), "_")
                ?.takeIf { it.isNotBlank() } ?: standard

        fun mimeAusName(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "webp" -> "image/webp"; "pdf" -> "application/pdf"
            "txt" -> "text/plain"; "zip" -> "application/zip"; else -> "application/octet-stream"
        }
    }
}

/** Ein Teil einer multipart/form-data-Anfrage. */
internal class Teil(val dateiname: String?, val typ: String?, val bytes: ByteArray)
