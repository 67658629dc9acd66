/*
 * Ersatz (Test-Stand-in) für die zwei öffentlichen Kartendienste, die `util.KartenRoute` der App
 * nutzt: die Adresssuche im Nominatim-Format (`GET …/search?format=jsonv2&limit=1&q=`) und das
 * Routing im OSRM-Format (`GET …/route/v1/driving/lon,lat;lon,lat?overview=full&geometries=geojson&steps=true`).
 * Koordinaten werden deterministisch aus dem Adresstext berechnet (Feld um Hannover), Routen als
 * Linie mit zwei Abbiegungen, Länge, Dauer und Fahranweisungen aus den Punkten berechnet.
 */
package de.pelratix.hs.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object ErsatzKarten {

    /** Breite/Länge. */
    data class Punkt(val lat: Double, val lon: Double)

    private val STRASSEN = listOf(
        "Hauptstraße", "Bahnhofstraße", "Gartenstraße", "Schulstraße", "Lindenallee", "Kirchweg",
        "Am Markt", "Bergstraße", "Ringstraße", "Waldweg", "Mühlenweg", "Friedrichstraße",
    )

    /** Feld, in das jede Adresse fällt (rund um Hannover). */
    private const val LAT_MIN = 52.30
    private const val LAT_SPANNE = 0.15
    private const val LON_MIN = 9.62
    private const val LON_SPANNE = 0.25
    /** Angenommene Durchschnittsgeschwindigkeit im Stadtverkehr (m/s, ca. 36 km/h). */
    private const val TEMPO = 10.0

    /** Nominatim-Antwort: Liste mit höchstens einem Treffer; leer, wenn der Text nichts enthält. */
    fun suchen(q: String?, limit: Int): JsonArray {
        val text = q?.trim()?.replace(Regex("\\s+"), " ").orEmpty()
        // Any text with a letter or digit gets exactly one hit inside the fixed Hannover box, even
        // when limit is larger; Nominatim returns up to limit real matches and an empty list for
        // addresses it cannot find.
        if (limit <= 0 || text.none { it.isLetterOrDigit() }) return JsonArray(emptyList())
        val p = adressPunkt(text)
        return buildJsonArray {
            add(buildJsonObject {
                put("place_id", (text.lowercase().hashCode().toLong() and 0x7fffffff))
                put("lat", zahl(p.lat)); put("lon", zahl(p.lon))
                put("display_name", "$text, Region Hannover, Niedersachsen, Deutschland")
                put("category", "place"); put("type", "house"); put("importance", 0.5)
            })
        }
    }

    /** Koordinate aus dem SHA-256 des normierten Adresstextes. */
    fun adressPunkt(text: String): Punkt {
        val h = MessageDigest.getInstance("SHA-256").digest(text.lowercase(Locale.GERMAN).toByteArray())
        fun anteil(ab: Int) = ((h[ab].toLong() and 0xff shl 24) or (h[ab + 1].toLong() and 0xff shl 16) or
            (h[ab + 2].toLong() and 0xff shl 8) or (h[ab + 3].toLong() and 0xff)) / 4294967296.0
        return Punkt(LAT_MIN + anteil(0) * LAT_SPANNE, LON_MIN + anteil(4) * LON_SPANNE)
    }

    /** OSRM-Antwort für "lon,lat;lon,lat"; null bei unlesbaren Koordinaten. */
    fun route(koordinaten: String): JsonElement? {
        val punkte = koordinaten.split(';').map { paar ->
            val teile = paar.split(',')
            if (teile.size != 2) return null
            val lon = teile[0].trim().toDoubleOrNull() ?: return null
            val lat = teile[1].trim().toDoubleOrNull() ?: return null
            if (abs(lat) > 90 || abs(lon) > 180) return null
            Punkt(lat, lon)
        }
        // Only exactly two waypoints are accepted and malformed input gives null, whereas OSRM
        // accepts more waypoints and answers bad coordinates with an error code.
        if (punkte.size != 2) return null
        val (von, nach) = punkte
        // NoRoute here depends only on a straight-line distance over 1500 km, not on a road
        // network as in OSRM.
        if (abstand(von, nach) > 1_500_000) return buildJsonObject { put("code", "NoRoute"); put("message", "Keine Route gefunden.") }

        // Drei Abschnitte: halbe Nord-Süd-Strecke, dann Ost-West, dann der Rest Nord-Süd.
        val mitte = von.lat + (nach.lat - von.lat) / 2
        // The geometry is a three-leg dogleg through the midpoint latitude rather than real roads,
        // durations use the fixed TEMPO instead of per-road speeds, and street names are picked
        // from a fixed list by hash.
        val ecken = listOf(von, Punkt(mitte, von.lon), Punkt(mitte, nach.lon), nach)
        val abschnitte = ecken.zipWithNext().filter { (a, b) -> abstand(a, b) >= 1.0 }
        val linie = mutableListOf(von)
        abschnitte.forEach { (a, b) ->
            val teile = ceil(abstand(a, b) / 50.0).toInt().coerceAtLeast(1)
            for (i in 1..teile) linie += Punkt(a.lat + (b.lat - a.lat) * i / teile, a.lon + (b.lon - a.lon) * i / teile)
        }
        if (linie.size == 1) linie += nach
        val gesamt = abschnitte.sumOf { (a, b) -> abstand(a, b) }

        val schritte = buildJsonArray {
            if (abschnitte.isEmpty()) add(buildJsonObject {
                put("name", ""); put("distance", 0.0); put("duration", 0.0); put("mode", "driving")
                putJsonObject("maneuver") {
                    put("location", koordinate(von))
                    put("type", "depart")
                }
            })
            abschnitte.forEachIndexed { i, (a, b) ->
                val meter = abstand(a, b)
                val name = strasse(a, b)
                add(buildJsonObject {
                    put("name", name); put("distance", runde(meter)); put("duration", runde(meter / TEMPO))
                    put("mode", "driving")
                    putJsonObject("maneuver") {
                        put("location", koordinate(a))
                        put("bearing_after", richtung(a, b).toInt())
                        if (i == 0) put("type", "depart") else {
                            val (va, vb) = abschnitte[i - 1]
                            put("type", "turn"); put("modifier", abbiegen(richtung(va, vb), richtung(a, b)))
                        }
                    }
                })
            }
            add(buildJsonObject {
                put("name", abschnitte.lastOrNull()?.let { (a, b) -> strasse(a, b) } ?: "")
                put("distance", 0.0); put("duration", 0.0); put("mode", "driving")
                putJsonObject("maneuver") {
                    put("location", koordinate(nach))
                    put("type", "arrive")
                }
            })
        }
        return buildJsonObject {
            put("code", "Ok")
            putJsonArray("routes") {
                add(buildJsonObject {
                    putJsonObject("geometry") {
                        put("type", "LineString")
                        putJsonArray("coordinates") {
                            linie.forEach { p -> add(koordinate(p)) }
                        }
                    }
                    putJsonArray("legs") {
                        add(buildJsonObject {
                            put("steps", schritte); put("distance", runde(gesamt)); put("duration", runde(gesamt / TEMPO))
                            put("summary", abschnitte.joinToString(", ") { (a, b) -> strasse(a, b) })
                        })
                    }
                    put("distance", runde(gesamt)); put("duration", runde(gesamt / TEMPO))
                    put("weight_name", "routability"); put("weight", runde(gesamt / TEMPO))
                })
            }
            putJsonArray("waypoints") {
                listOf(von, nach).forEach { p ->
                    add(buildJsonObject {
                        // Waypoints keep the requested coordinates and an empty name; OSRM snaps
                        // them to the nearest road and names that road.
                        put("name", ""); put("location", koordinate(p))
                    })
                }
            }
        }
    }

    /** Großkreisabstand in Metern. */
    fun abstand(a: Punkt, b: Punkt): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(b.lat - a.lat); val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * r * atan2(sqrt(h), sqrt(1 - h))
    }

    /** Kompasskurs von a nach b in Grad (0 = Nord, im Uhrzeigersinn). */
    private fun richtung(a: Punkt, b: Punkt): Double {
        val p1 = Math.toRadians(a.lat); val p2 = Math.toRadians(b.lat); val dl = Math.toRadians(b.lon - a.lon)
        val y = sin(dl) * cos(p2); val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** OSRM-Modifier aus der Kursänderung (positiv = rechts). */
    private fun abbiegen(vorher: Double, nachher: Double): String {
        val delta = ((nachher - vorher + 540) % 360) - 180
        val seite = if (delta > 0) "right" else "left"
        return when (abs(delta)) {
            in 0.0..20.0 -> "straight"
            in 20.0..60.0 -> "slight $seite"
            in 60.0..135.0 -> seite
            in 135.0..170.0 -> "sharp $seite"
            else -> "uturn"
        }
    }

    private fun strasse(a: Punkt, b: Punkt) =
        STRASSEN[Math.floorMod((zahl(a.lat) + zahl(a.lon) + zahl(b.lat) + zahl(b.lon)).hashCode(), STRASSEN.size)]

    private fun zahl(wert: Double) = String.format(Locale.ROOT, "%.6f", wert)

    /** [lon, lat] auf sechs Stellen, wie OSRM sie liefert. */
    private fun koordinate(p: Punkt) = JsonArray(listOf(JsonPrimitive(zahl(p.lon).toDouble()), JsonPrimitive(zahl(p.lat).toDouble())))

    private fun runde(wert: Double) = Math.round(wert * 10.0) / 10.0
}
