/*
 * Ersatz (Test-Stand-in) für den REST-Server des Hausservice-Desks, wie ihn die App über
 * `HsApiService`, `UpdateRepository` und `BenachrichtigungsDienst` aufruft, sowie für die beiden
 * öffentlichen Kartendienste von `util.KartenRoute` (unter [HsErsatzServer.adressDienstUrl] und
 * [HsErsatzServer.routenDienstUrl]). Läuft nur auf 127.0.0.1, hält alles im Speicher und startet
 * in Tests im selben Prozess oder allein über [main].
 */
package de.pelratix.hs.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MultipartReader
import okio.Buffer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.withLock

/**
 * Kleiner, echt arbeitender Ersatz des HS-Servers.
 *
 * Anmeldung per Basic (Benutzer:Passwort oder Benutzer:hskat_…-Token) oder Bearer-Token aus
 * `POST api/auth/anmelden`; Fehler kommen als Nicht-2xx mit `{"fehler": "…"}`.
 *
 * Beispiel:
 * ```
 * val server = HsErsatzServer().start()
 * KartenRoute.adressDienstBasis = server.adressDienstUrl
 * KartenRoute.routenDienstBasis = server.routenDienstUrl
 * // … App gegen server.url anmelden …
 * server.stop()
 * ```
 */
class HsErsatzServer {

    private val daten = ErsatzDaten()
    private var server: HttpServer? = null
    private var ausfuehrer: ExecutorService? = null
    private val routen = mutableListOf<Route>()

    /** Wie lange `api/benachrichtigungen/warten` höchstens hält (Millisekunden). */
    @Volatile var warteZeitMs: Long = 25_000

    /** Läuft vor jeder Antwort mit ihrem Pfad (ohne Sperre); ein Test kann so eine Antwort zurückhalten. */
    @Volatile var vorAntwort: (String) -> Unit = {}

    /** Kleinste App-Version, die `api/version` als unterstützt meldet. */
    @Volatile var minAppVersion: String = "1.0.0"

    /** Angebotene App-Version; null = kein Update (`api/app-update` antwortet 404). */
    @Volatile var updateVersion: String? = UPDATE_VERSION

    /** Basisadresse mit abschließendem Schrägstrich, z. B. `http://127.0.0.1:43121/`. */
    val url: String get() = "http://127.0.0.1:${port}/"

    /** Tatsächlicher Port (nach [start]). */
    val port: Int get() = server?.address?.port ?: throw IllegalStateException("Server läuft nicht.")

    /** Für `KartenRoute.adressDienstBasis`. */
    val adressDienstUrl: String get() = "${url}$PFAD_ADRESSE"

    /** Für `KartenRoute.routenDienstBasis`. */
    val routenDienstUrl: String get() = "${url}$PFAD_ROUTE"

    init { routenAnlegen() }

    /** Startet auf 127.0.0.1; [port] 0 wählt einen freien Port. */
    fun start(port: Int = 0): HsErsatzServer {
        check(server == null) { "Server läuft bereits." }
        // Eine Verbindung, die binnen 3 s keine vollständige Anfrage schickt (etwa ein TLS-Hallo beim https-Versuch
        // einer Adresse ohne Schema), schließt der JDK-Server; sonst wartet die App ihr Lese-Timeout ab. Der Wert gilt,
        // sobald der erste HttpServer der JVM entsteht; die Routen lesen jeden Rumpf ganz, bevor sie warten.
        System.setProperty("sun.net.httpserver.maxReqTime", "3")
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "hs-ersatz").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50)
        http.executor = pool
        http.createContext("/") { bearbeiten(it) }
        http.start()
        server = http; ausfuehrer = pool
        daten.sperre.withLock { daten.basisUrl = url; daten.laeuft = true }
        return this
    }

    /** Beendet den Server und weckt wartende Long-Polls. */
    fun stop() {
        daten.sperre.withLock { daten.allesWecken() }
        server?.stop(0)
        ausfuehrer?.shutdownNow()
        server = null; ausfuehrer = null
    }

    /**
     * Legt eine Benachrichtigung für [benutzer] an (weckt dessen Long-Poll) und liefert ihre Id.
     * [typ] z. B. INFO, AUFTRAG_ZUGEWIESEN, AUFTRAG_STATUS, TERMIN, ABWESENHEIT.
     */
    fun benachrichtigen(
        benutzer: String, titel: String, text: String, bezugTyp: String? = null, bezugId: String? = null,
        typ: String = "INFO",
    ): String = daten.sperre.withLock { daten.benachrichtigen(benutzer, titel, text, bezugTyp, bezugId, typ) }

    /** Ob gerade ein Long-Poll (`api/benachrichtigungen/warten`) auf neue Meldungen wartet. */
    val longPollWartet: Boolean get() = daten.sperre.withLock { daten.wartet() }

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private class Anfrage(
        val p: Map<String, String>,
        val q: Map<String, String>,
        val ex: HttpExchange,
        val body: ByteArray,
        val benutzer: Benutzer?,
    ) {
        val ich: Benutzer get() = benutzer!!
        fun json(): JsonElement = runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrNull()
            ?: throw ErsatzFehler(400, "Ungültiger JSON-Inhalt.")
        fun objekt() = json().alsObjekt()
        fun bool(name: String) = q[name]?.equals("true", ignoreCase = true) == true
    }

    private class Antwort(val status: Int, val bytes: ByteArray, val typ: String, val dateiname: String? = null)

    private class Route(val methode: String, val muster: List<String>, val oeffentlich: Boolean, val handler: (Anfrage) -> Antwort) {
        val literale = muster.count { !it.startsWith("{") }
        fun parameter(segmente: List<String>): Map<String, String>? {
            if (segmente.size != muster.size) return null
            val p = HashMap<String, String>()
            muster.zip(segmente).forEach { (m, s) ->
                if (m.startsWith("{")) p[m.trim('{', '}')] = s else if (m != s) return null
            }
            return p
        }
    }

    private fun route(methode: String, muster: String, oeffentlich: Boolean = false, handler: (Anfrage) -> Antwort) {
        routen += Route(methode, muster.split('/'), oeffentlich, handler)
    }

    private fun json(wert: JsonElement, status: Int = 200) = Antwort(status, wert.toString().toByteArray(), "application/json; charset=utf-8")

    private fun datei(bytes: ByteArray, typ: String, name: String) = Antwort(200, bytes, typ, name)

    private fun bearbeiten(ex: HttpExchange) {
        val antwort = try {
            val segmente = (ex.requestURI.rawPath ?: "/").trim('/').split('/').filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
            val passende = routen.mapNotNull { r -> r.parameter(segmente)?.let { r to it } }
            if (passende.isEmpty()) throw ErsatzFehler(404, "Unbekannter Pfad: /${segmente.joinToString("/")}")
            val (r, p) = passende.filter { it.first.methode == ex.requestMethod }.maxByOrNull { it.first.literale }
                ?: throw ErsatzFehler(405, "Methode ${ex.requestMethod} ist hier nicht erlaubt.")
            val body = ex.requestBody.use { it.readBytes() }
            val q = abfrage(ex.requestURI.rawQuery)
            vorAntwort(segmente.joinToString("/"))
            daten.sperre.withLock {
                val benutzer = if (r.oeffentlich) null else anmeldung(ex.requestHeaders.getFirst("Authorization"))
                r.handler(Anfrage(p, q, ex, body, benutzer))
            }
        } catch (f: ErsatzFehler) {
            json(buildJsonObject { put("fehler", f.message); f.code?.let { put("code", it) } }, f.status)
        } catch (e: Exception) {
            json(buildJsonObject { put("fehler", "Interner Fehler: ${e.javaClass.simpleName}: ${e.message}") }, 500)
        }
        try {
            ex.responseHeaders.set("Content-Type", antwort.typ)
            antwort.dateiname?.let { ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"$it\"") }
            if (antwort.status == 401) ex.responseHeaders.set("WWW-Authenticate", "Basic realm=\"HS\"")
            ex.sendResponseHeaders(antwort.status, if (antwort.bytes.isEmpty()) -1 else antwort.bytes.size.toLong())
            if (antwort.bytes.isNotEmpty()) ex.responseBody.use { it.write(antwort.bytes) }
        } catch (_: Exception) {
            // Client hat die Verbindung schon geschlossen (z. B. abgebrochener Long-Poll).
        } finally {
            ex.close()
        }
    }

    private fun abfrage(roh: String?): Map<String, String> = roh.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private fun anmeldung(kopf: String?): Benutzer {
        val wert = kopf?.trim() ?: throw ErsatzFehler(401, "Anmeldung erforderlich.")
        return when {
            wert.startsWith("Bearer ", ignoreCase = true) -> daten.pruefeToken(wert.substring(7).trim())
            wert.startsWith("Basic ", ignoreCase = true) -> {
                val klar = runCatching { String(Base64.getDecoder().decode(wert.substring(6).trim()), Charsets.UTF_8) }.getOrNull()
                    ?.takeIf { ':' in it } ?: throw ErsatzFehler(401, "Ungültige Basic-Anmeldung.")
                daten.pruefeBasic(klar.substringBefore(':'), klar.substringAfter(':'))
            }
            else -> throw ErsatzFehler(401, "Unbekanntes Anmeldeverfahren.")
        }
    }

    /** Liest multipart/form-data in Teile nach Namen. */
    private fun teile(a: Anfrage): Map<String, Teil> {
        val typ = a.ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (!typ.startsWith("multipart/", ignoreCase = true)) throw ErsatzFehler(400, "multipart/form-data erwartet.")
        val grenze = Regex("boundary=\"?([^\";]+)\"?").find(typ)?.groupValues?.get(1)
            ?: throw ErsatzFehler(400, "multipart ohne boundary.")
        val ergebnis = LinkedHashMap<String, Teil>()
        try {
            MultipartReader(Buffer().write(a.body), grenze).use { leser ->
                while (true) {
                    val teil = leser.nextPart() ?: break
                    val cd = teil.headers["Content-Disposition"].orEmpty()
                    val name = Regex("\\bname=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                    val datei = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                    ergebnis[name] = Teil(datei, teil.headers["Content-Type"], teil.body.readByteArray())
                }
            }
        } catch (e: java.io.IOException) {
            throw ErsatzFehler(400, "multipart-Inhalt ist fehlerhaft: ${e.message}")
        }
        return ergebnis
    }

    /** Text eines Teils; als JSON-String gesendete Werte verlieren ihre Anführungszeichen. */
    private fun Teil.text() = bytes.decodeToString().trim().trim('"')

    // ── Routen ───────────────────────────────────────────────────────────────

    private fun routenAnlegen() {
        val d = daten
        fun Anfrage.auftrag() = d.auftrag(p.getValue("aid"))
        fun Anfrage.bericht() = d.bericht(auftrag(), p.getValue("bid"))
        val A = "api/auftraege/{aid}"
        val B = "$A/montageberichte/{bid}"

        route("POST", "api/auth/anmelden", oeffentlich = true) { json(d.anmelden(it.objekt())) }
        route("GET", "api/version", oeffentlich = true) { a ->
            val app = a.ex.requestHeaders.getFirst(VERSION_HEADER)?.trim()?.takeIf { it.isNotEmpty() }
            json(buildJsonObject {
                put("serverVersion", SERVER_VERSION); put("minAppVersion", minAppVersion); put("appVersion", app)
                put("appUnterstuetzt", app?.let { v -> versionTeile(v)?.let { vergleiche(it, versionTeile(minAppVersion)!!) >= 0 } })
            })
        }
        route("GET", "api/app-update") {
            val version = updateVersion ?: throw ErsatzFehler(404, "Kein Update bereitgestellt.")
            val bytes = ErsatzDokumente.apk(version)
            json(buildJsonObject {
                put("version", "v$version"); put("apkDatei", "updates/hs-app-$version.apk"); put("groesse", bytes.size)
                put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).hex())
                put("veroeffentlichtAm", jetzt().minusDays(1).iso())
            })
        }
        route("GET", "api/app-update/apk") {
            val version = updateVersion ?: throw ErsatzFehler(404, "Kein Update bereitgestellt.")
            datei(ErsatzDokumente.apk(version), "application/vnd.android.package-archive", "hs-app-$version.apk")
        }

        route("GET", "api/benutzer/mich") { json(d.mich(it.ich)) }
        route("POST", "api/benutzer/mich/passwort") { json(d.passwortAendern(it.ich, it.objekt())) }
        route("GET", "api/benutzer/mich/stammdaten") { json(d.stammdaten(it.ich)) }
        route("PUT", "api/benutzer/mich/stammdaten") { json(d.stammdatenSpeichern(it.ich, it.objekt())) }
        route("GET", "api/personal/ich") { json(d.personalIch(it.ich)) }

        route("GET", "api/zeiterfassung/status") { json(d.stempelStatus(it.ich)) }
        route("POST", "api/zeiterfassung/stempel") { json(d.stempeln(it.ich, it.objekt())) }
        route("GET", "api/zeiterfassung/eigene") { json(d.zeiterfassung(it.ich)) }
        route("GET", "api/zeiterfassung/taetigkeiten") { json(d.taetigkeiten()) }
        route("GET", "api/dienstplan/woche") { json(d.dienstplanWoche(it.ich, it.q["datum"])) }
        route("GET", "api/abwesenheiten/eigene") { json(d.abwesenheitenEigene(it.ich)) }
        route("POST", "api/abwesenheiten") { json(d.abwesenheitBeantragen(it.ich, it.objekt()), 201) }

        route("GET", "api/auftraege") { json(d.auftraegeListe(it.ich, it.bool("nurEigene"))) }
        route("GET", A) { json(d.auftragJson(it.auftrag())) }
        route("GET", "$A/verlauf") { json(d.verlauf(it.auftrag())) }
        route("GET", "$A/historie") { json(d.historie(it.auftrag())) }
        route("POST", "$A/status") { json(d.statusAendern(it.ich, it.auftrag(), it.objekt())) }
        route("GET", "$A/materialien") { json(d.materialVerbrauch(it.auftrag())) }
        route("POST", "$A/materialien") { json(d.materialBuchen(it.ich, it.auftrag(), d.positionen(it.json()), null)) }
        route("GET", "api/materialien") { json(d.materialKatalog()) }

        route("GET", "$A/montageberichte") { json(d.berichte(it.auftrag())) }
        route("POST", "$A/montageberichte") { a ->
            val auftrag = a.auftrag()
            val typ = a.ex.requestHeaders.getFirst("Content-Type").orEmpty()
            val antwort = if (typ.startsWith("application/json", ignoreCase = true)) {
                val o = a.objekt()
                d.berichtNeu(a.ich, auftrag, o.text("stunden"), o.text("beschreibung"))
            } else {
                val t = teile(a)
                d.berichtNeu(a.ich, auftrag, t["stunden"]?.text(), t["beschreibung"]?.text())
            }
            json(antwort, 201)
        }
        route("GET", "$A/montageberichte/unterzeichner") { json(d.unterzeichner(it.auftrag())) }
        route("PUT", B) { json(d.berichtBearbeiten(it.ich, it.auftrag(), it.bericht(), it.objekt())) }
        route("POST", "$B/unterschrift") { json(d.unterschreiben(it.ich, it.auftrag(), it.bericht(), it.objekt())) }
        route("POST", "$B/unterschrift-link") { json(d.unterschriftLink(it.ich, it.auftrag(), it.bericht())) }
        route("POST", "$B/gegenzeichnung-vermerk") { json(d.vermerken(it.ich, it.auftrag(), it.bericht(), it.objekt())) }
        route("POST", "$B/materialien") { json(d.materialBuchen(it.ich, it.auftrag(), d.positionen(it.json()), it.bericht())) }
        route("GET", "$B/bilder") { json(d.bilder(it.bericht())) }
        route("POST", "$B/bilder") { a ->
            val t = teile(a)
            json(d.bildHochladen(a.ich, a.auftrag(), a.bericht(), t["typ"]?.text(), t["bild"]), 201)
        }
        route("GET", "$B/bilder/{bild}") { a -> d.bild(a.bericht(), a.p.getValue("bild")).let { datei(it.bytes, it.mime, it.dateiname) } }
        route("GET", "$B/pdf") { a ->
            val auftrag = a.auftrag()
            datei(ErsatzDokumente.berichtPdf(auftrag, a.bericht(), a.q["mitBildern"] != "false", intern(a)),
                "application/pdf", "Montagebericht-${auftrag.nummer}.pdf")
        }
        route("GET", "$B/zip") { a ->
            val auftrag = a.auftrag()
            datei(ErsatzDokumente.berichtZip(auftrag, a.bericht(), a.bool("mitBildern"), intern(a)),
                "application/zip", "Montagebericht-${auftrag.nummer}.zip")
        }
        route("GET", "$B/bilder-pdf") { a ->
            val typ = a.q["typ"]?.trim()?.uppercase()?.takeIf { it in ErsatzDaten.BILDTYPEN }
                ?: throw ErsatzFehler(400, "Parameter typ fehlt oder ist ungültig (VORHER, WAEHREND, NACHHER).")
            val auftrag = a.auftrag()
            datei(ErsatzDokumente.bilderPdf(auftrag, a.bericht(), typ), "application/pdf", "$typ-Bilder-${auftrag.nummer}.pdf")
        }

        route("GET", "$A/dokumente") { json(d.dokumente(it.auftrag())) }
        route("POST", "$A/dokumente") { a ->
            val t = teile(a)
            json(d.dokumentHochladen(a.ich, a.auftrag(), t["datei"], t["beschreibung"]?.text()), 201)
        }
        route("GET", "$A/dokumente/{did}/download") { a ->
            d.dokument(a.auftrag(), a.p.getValue("did")).let { datei(it.bytes, it.mime, it.dateiname) }
        }

        route("GET", "api/benachrichtigungen") { json(d.meldungenListe(it.ich, it.bool("nurUngelesen"), it.q["seit"])) }
        route("GET", "api/benachrichtigungen/ungelesen") { json(d.ungelesen(it.ich)) }
        route("GET", "api/benachrichtigungen/warten") { json(d.warten(it.ich, it.q["seit"], warteZeitMs)) }
        route("POST", "api/benachrichtigungen/{id}/gelesen") { json(d.gelesen(it.ich, it.p.getValue("id"))) }
        route("POST", "api/benachrichtigungen/alle-gelesen") { json(d.alleGelesen(it.ich)) }

        // Öffentliche Seite hinter dem Unterschrift-Link (nur Anzeige).
        route("GET", "unterschrift/{token}", oeffentlich = true) { a ->
            val r = d.linkBericht(a.p.getValue("token")) ?: throw ErsatzFehler(404, "Der Link ist ungültig oder abgelaufen.")
            val auftrag = d.auftrag(r.auftragId)
            val html = "<!DOCTYPE html><html lang=\"de\"><meta charset=\"utf-8\"><title>Unterschrift</title>" +
                "<h1>Montagebericht ${auftrag.nummer}</h1><p>${auftrag.kunde.name}: ${ErsatzDaten.stundenText(r.stunden)} Std.</p>" +
                "<p>${r.beschreibung.replace("<", "&lt;")}</p><p>Status: ${if (r.gegen != null) "unterschrieben" else "offen"}</p></html>"
            Antwort(200, html.toByteArray(), "text/html; charset=utf-8")
        }

        // Kartendienste (Nominatim- und OSRM-Format).
        route("GET", "$PFAD_ADRESSE/search", oeffentlich = true) { a ->
            json(ErsatzKarten.suchen(a.q["q"], a.q["limit"]?.toIntOrNull() ?: 10))
        }
        // Only the coordinates segment and the geometries option are read here. The profile
        // segment and options such as overview, steps or alternatives have no effect, whereas OSRM
        // itself honours them.
        route("GET", "$PFAD_ROUTE/route/v1/{profil}/{koordinaten}", oeffentlich = true) { a ->
            if (a.q["geometries"] != null && a.q["geometries"] != "geojson") {
                json(buildJsonObject { put("code", "InvalidOptions"); put("message", "Nur geometries=geojson.") }, 400)
            } else {
                ErsatzKarten.route(a.p.getValue("koordinaten"))?.let { json(it) }
                    ?: json(buildJsonObject { put("code", "InvalidQuery"); put("message", "Koordinaten unlesbar.") }, 400)
            }
        }
    }

    private fun intern(a: Anfrage): Boolean = when (val art = a.q["art"]?.trim()?.uppercase() ?: "INTERN") {
        "INTERN" -> true
        "KUNDE" -> false
        else -> throw ErsatzFehler(400, "Unbekannte Art: $art (INTERN oder KUNDE).")
    }

    companion object {
        const val BENUTZER_MONTEUR = "monteur"
        const val PASSWORT_MONTEUR = "geheim"
        /** Konto mit zweitem Faktor: Basic liefert 401 MFA_ERFORDERLICH, Anmeldung über api/auth/anmelden. */
        const val BENUTZER_CHEF = "chef"
        const val PASSWORT_CHEF = "geheim2"
        /** Fester Code des zweiten Faktors für [BENUTZER_CHEF]. */
        const val MFA_CODE = "424242"
        /** Kopfzeile mit der App-Version. */
        const val VERSION_HEADER = "X-App-Version"
        const val SERVER_VERSION = "2.7.0"
        /** Standardmäßig angebotene App-Version (neuer als die App mit 1.1.0). */
        const val UPDATE_VERSION = "1.2.0"
        const val STANDARD_PORT = 8787
        const val PFAD_ADRESSE = "karten/nominatim"
        const val PFAD_ROUTE = "karten/osrm"

        private fun versionTeile(v: String): List<Int>? =
            Regex("^v?(\\d+)\\.(\\d+)\\.(\\d+)").find(v.trim())?.groupValues?.drop(1)?.map { it.toInt() }

        private fun vergleiche(a: List<Int>, b: List<Int>): Int =
            a.zip(b).firstOrNull { it.first != it.second }?.let { it.first.compareTo(it.second) } ?: 0
    }
}

/**
 * Startet den Ersatzserver allein: `[port]` (Standard 8787). Zeilen auf der Standardeingabe der
 * Form `benutzer: Text` legen eine Benachrichtigung an.
 */
fun main(args: Array<String>) {
    val server = HsErsatzServer().start(args.firstOrNull()?.toIntOrNull() ?: HsErsatzServer.STANDARD_PORT)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("HS-Ersatzserver läuft unter ${server.url}")
    println("  Benutzer: ${HsErsatzServer.BENUTZER_MONTEUR} / ${HsErsatzServer.PASSWORT_MONTEUR}")
    println("  Benutzer mit zweitem Faktor: ${HsErsatzServer.BENUTZER_CHEF} / ${HsErsatzServer.PASSWORT_CHEF}, Code ${HsErsatzServer.MFA_CODE}")
    println("  Adresssuche: ${server.adressDienstUrl}   Routen: ${server.routenDienstUrl}")
    println("  Benachrichtigung senden: Zeile 'benutzer: Text' eingeben")
    server.benachrichtigen(HsErsatzServer.BENUTZER_MONTEUR, "Ersatzserver gestartet", "Der Test-Server ist bereit.")
    generateSequence { readLine() }.forEach { zeile ->
        val benutzer = zeile.substringBefore(':', "").trim()
        val text = zeile.substringAfter(':', "").trim()
        if (benutzer.isNotEmpty() && text.isNotEmpty()) {
            runCatching { server.benachrichtigen(benutzer, "Nachricht", text) }
                .onSuccess { println("Benachrichtigung $it an $benutzer") }.onFailure { println(it.message) }
        }
    }
    Thread.currentThread().join()
}
