/*
 * Turns ISO-like date and time strings into German display text, and minute counts into a duration
 * text. All parsing goes through parseZeit, which tries a local date-time first and an offset
 * date-time second. Blank input always yields an empty string.
 */
package de.pelratix.hs.app.util

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Gemeinsame Datum/Zeit-Formater.
 * Tolerant gegen Varianten ("yyyy-MM-ddTHH:mm:ss", mit Zeitzone, reine Datumstexte).
 */
object Formatters {

    private val TAG: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val ZEIT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    private val UHR: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /** ISO-Zeitpunkt/-Datum → "dd.MM.yyyy". Unparsbar → Eingabe unverändert. Leer/null → "". */
    fun tag(datumIso: String?): String {
        if (datumIso.isNullOrBlank()) return ""
        // A date-only string fails parseZeit and is read from its first ten characters instead.
        return (parseZeit(datumIso)?.toLocalDate()
            ?: runCatching { LocalDate.parse(datumIso.trim().take(10)) }.getOrNull()
            ?: return datumIso).format(TAG)
    }

    /** ISO-Zeitpunkt → "dd.MM.yyyy HH:mm", bei reinen Daten wie [tag]; sonst Eingabe unverändert. */
    fun zeit(datumIso: String?): String {
        if (datumIso.isNullOrBlank()) return ""
        val trimmed = datumIso.trim()
        // Ten characters or fewer can hold no time part, so only the date is shown.
        if (trimmed.length <= 10) return tag(trimmed)
        return parseZeit(trimmed)?.format(ZEIT) ?: datumIso
    }

    /** Nur die Uhrzeit "HH:mm". */
    fun uhrzeit(datumIso: String?): String {
        if (datumIso.isNullOrBlank()) return ""
        // Unlike tag and zeit, unparsable or date-only input gives an empty string here.
        return parseZeit(datumIso.trim())?.format(UHR) ?: ""
    }

    /** Dauer-Text aus Minuten, z.B. 90 → "1 Std. 30 Min.". 0/negativ → "0 Min.". */
    fun dauer(minuten: Long): String {
        if (minuten <= 0L) return "0 Min."
        val stunden = minuten / 60
        val rest = minuten % 60
        return buildString {
            // For example, 125 gives "2 Std. 5 Min.". Under an hour the hours part is left out, as
            // in "45 Min.".
            if (stunden > 0) append("$stunden Std. ")
            append("$rest Min.")
        }
    }

    /** Tolerantes Parsen: lokale Zeit, mit Offset oder Instant → LocalDateTime (Systemzone). */
    private fun parseZeit(iso: String): LocalDateTime? {
        // Replacing the space lets "yyyy-MM-dd HH:mm" parse. A value with an offset or "Z" fails
        // the first parse and is converted to the system zone.
        val s = iso.trim().replace(' ', 'T')
        return runCatching { LocalDateTime.parse(s) }.getOrNull()
            ?: runCatching {
                OffsetDateTime.parse(s).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
            }.getOrNull()
    }
}
