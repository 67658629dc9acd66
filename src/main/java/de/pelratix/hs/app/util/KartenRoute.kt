/*
 * Turns two addresses into a driving route: adresseSuchen resolves each address to a Punkt with a
 * Nominatim-style search, and route asks an OSRM-style service for a driving route between two
 * Punkte and converts its geometry, steps, length and duration into a Route. Both suspend
 * functions switch to Dispatchers.IO and share holen, which makes the blocking HTTP call on one
 * shared client and turns connection failures, error statuses and missing bodies into
 * KartenFehler. The two base addresses are volatile, so each request reads their current value.
 * anweisung, entfernung and dauer only format results as German text.
 */
package de.pelratix.hs.app.util

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Berechnet Routen zwischen zwei Adressen:
 * - Adresssuche: OpenStreetMap Nominatim
 * - Routenlinie + Fahranweisungen + Länge/Dauer: OSRM (öffentlicher Server)
 */
object KartenRoute {

    data class Punkt(val lat: Double, val lon: Double)

    /** Eine Fahranweisung mit der Länge des Abschnitts in Metern. */
    data class Schritt(val text: String, val meter: Double)

    data class Route(
        val punkte: List<Punkt>,
        val meter: Double,
        val sekunden: Double,
        val schritte: List<Schritt>,
    )

    /** Verständliche Fehlermeldung für den Benutzer. */
    class KartenFehler(message: String) : Exception(message)

    /**
     * Sent as the User-Agent header on every request made by holen.
     */
    private const val AGENT = "Hausservice-Desk-App (Android)"

    /**
     * Basisadresse der Adresssuche (Nominatim-Format); Tests und der Ersatzserver setzen hier
     * ihre eigene Adresse ein. Ein abschließender Schrägstrich wird ignoriert.
     */
    @Volatile
    var adressDienstBasis: String = "https://nominatim.openstreetmap.org"

    /** Basisadresse des Routendienstes (OSRM-Format); wie [adressDienstBasis] einstellbar. */
    @Volatile
    var routenDienstBasis: String = "https://router.project-osrm.org"

    /**
     * One client serves all requests; a connect longer than 10 s or a read stall longer than 20 s
     * raises an IOException, which holen turns into KartenFehler.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** Lädt die URL synchron; die Aufrufer laufen auf Dispatchers.IO. */
    private fun holen(url: String): String {
        val antwort = try {
            client.newCall(Request.Builder().url(url).header("User-Agent", AGENT).build()).execute()
        } catch (e: IOException) {
            // Without an exception message, the text falls back to "Zeitüberschreitung".
            throw KartenFehler("Keine Verbindung zum Kartendienst (${e.javaClass.simpleName}: ${e.message ?: "Zeitüberschreitung"}).")
        }
        // use closes the response on every path, including the throws inside the block.
        return antwort.use { wert ->
            if (!wert.isSuccessful) {
                throw KartenFehler("Der Kartendienst antwortet mit Fehler ${wert.code}.")
            }
            wert.body?.string() ?: throw KartenFehler("Der Kartendienst lieferte keine Daten.")
        }
    }

    /** Adresse → Koordinate; null, wenn der Kartendienst die Adresse nicht findet. */
    suspend fun adresseSuchen(adresse: String): Punkt? = withContext(Dispatchers.IO) {
        // trimEnd avoids a double slash when the base ends in "/", and the address is form-encoded
        // so spaces and commas survive in the query.
        val url = "${adressDienstBasis.trimEnd('/')}/search?format=jsonv2&limit=1&q=" +
            URLEncoder.encode(adresse, "UTF-8")
        val treffer = JSONArray(holen(url))
        // An empty result array means the address was not found, which is reported as null rather
        // than as an exception.
        if (treffer.length() == 0) return@withContext null
        val ort = treffer.getJSONObject(0)
        // The coordinates are read as strings and parsed; a non-numeric value throws
        // NumberFormatException.
        Punkt(ort.getString("lat").toDouble(), ort.getString("lon").toDouble())
    }

    /** Route von `von` nach `nach` (OSRM, Auto-Profil). */
    suspend fun route(von: Punkt, nach: Punkt): Route = withContext(Dispatchers.IO) {
        // Each point is written longitude first, then latitude, so the Punkt fields appear in
        // swapped order.
        val url = "${routenDienstBasis.trimEnd('/')}/route/v1/driving/" +
            "${von.lon},${von.lat};${nach.lon},${nach.lat}" +
            "?overview=full&geometries=geojson&steps=true"
        val antwort = JSONObject(holen(url))
        // A missing code reads as an empty string and also fails; the message then shows
        // "unbekannt".
        if (antwort.optString("code") != "Ok") {
            throw KartenFehler("Keine Route gefunden (${antwort.optString("code", "unbekannt")}).")
        }
        // Only the first route in the answer is used.
        val erste = antwort.getJSONArray("routes").getJSONObject(0)
        val koordinaten = erste.getJSONObject("geometry").getJSONArray("coordinates")
        val punkte = (0 until koordinaten.length()).map { i ->
            val lonLat = koordinaten.getJSONArray(i)
            // GeoJSON pairs are [lon, lat], so index 1 becomes lat and index 0 becomes lon.
            Punkt(lonLat.getDouble(1), lonLat.getDouble(0))
        }
        val schritte = mutableListOf<Schritt>()
        val teilstrecken = erste.getJSONArray("legs")
        // The steps of all legs are appended in order into one flat list.
        for (b in 0 until teilstrecken.length()) {
            val fahrschritte = teilstrecken.getJSONObject(b).getJSONArray("steps")
            for (s in 0 until fahrschritte.length()) {
                val fahrschritt = fahrschritte.getJSONObject(s)
                val manoever = fahrschritt.getJSONObject("maneuver")
                // A missing name yields an empty string, which anweisung then leaves out.
                val strasse = fahrschritt.optString("name")
                schritte.add(
                    Schritt(
                        text = anweisung(manoever, strasse),
                        meter = fahrschritt.optDouble("distance", 0.0),
                    ),
                )
            }
        }
        Route(
            punkte = punkte,
            meter = erste.getDouble("distance"),
            sekunden = erste.getDouble("duration"),
            schritte = schritte,
        )
    }

    // OSRM-Manöver → deutscher Satz

    internal fun anweisung(manoever: JSONObject, strasse: String): String {
        val art = manoever.optString("type")
        val modifizierer = manoever.optString("modifier")
        // Unknown or missing modifiers map to "", which the branches below treat as no direction.
        val richtung = when (modifizierer) {
            "left" -> "links"
            "slight left" -> "leicht links"
            "sharp left" -> "scharf links"
            "right" -> "rechts"
            "slight right" -> "leicht rechts"
            "sharp right" -> "scharf rechts"
            "uturn" -> "wenden"
            "straight" -> "geradeaus"
            else -> ""
        }
        // A blank street name drops the suffix, so the text reads "Losfahren" rather than
        // "Losfahren auf Hauptstraße".
        val auf = if (strasse.isNotBlank()) " auf $strasse" else ""
        // Turn-like types get a direction sentence; for example, type "turn" with modifier "slight
        // right" gives "Leicht rechts abbiegen". All other types only tell a U-turn apart from
        // driving on. Roundabouts fall back to exit 1 when none is given.
        return when (art) {
            "depart" -> "Losfahren$auf"
            "arrive" -> "Ziel erreicht"
            "rotary", "roundabout" -> "Im Kreisverkehr die ${manoever.optInt("exit", 1)}. Ausfahrt nehmen$auf"
            "turn", "end of road", "fork", "merge", "on ramp", "off ramp" -> when (richtung) {
                "wenden" -> "Wenden"
                "geradeaus" -> "Geradeaus$auf"
                "" -> "Weiterfahren$auf"
                else -> "${richtung.replaceFirstChar { it.uppercase() }} abbiegen$auf"
            }
            else -> when (richtung) {
                "wenden" -> "Wenden"
                else -> "Weiterfahren$auf"
            }
        }
    }

    /** Entfernung als Text ("400 m", "2,3 km"). */
    fun entfernung(meter: Double): String =
        if (meter >= 1000) {
            (meter / 1000).let { String.format("%.1f km", it).replace('.', ',') }
        } else "${meter.toInt()} m"

    /** Dauer als Text in ganzen Minuten ("7 Min.", "1 Std. 12 Min."). */
    fun dauer(sekunden: Double): String {
        // Seconds are truncated to whole minutes, so 4350 s gives 72 minutes, shown as "1 Std. 12
        // Min.", and 59 s gives "0 Min.".
        var minuten = (sekunden / 60).toInt()
        return buildString {
            if (minuten >= 60) {
                append(minuten / 60).append(" Std. ")
                minuten %= 60
            }
            append(minuten).append(" Min.")
        }
    }
}
