/*
 * Sorts and labels orders by status and appointment for list views. Every function reads the
 * appointment through termin(), which parses the raw termin string. gruppeVon and nachTag put
 * orders into TagesGruppe buckets, heutePlan builds today's plan and picks a next order, and
 * restlicheWoche groups the days after today up to Sunday. tagTitel, relativ and terminHinweis
 * turn dates into display text. Parameters heute and jetzt default to the system clock, so a
 * caller passes one fixed value to keep a whole screen consistent.
 */
package de.pelratix.hs.app.util

import de.pelratix.hs.app.data.model.AuftragDto
import de.pelratix.hs.app.data.model.AuftragStatus
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

object AuftragGruppen {

    /**
     * Statuses counted as done in heutePlan. gruppeVon uses its own set, which also adds
     * STORNIERT.
     */
    private val ERLEDIGT_STATI = setOf(
        AuftragStatus.ABGESCHLOSSEN,
        AuftragStatus.IN_ABRECHNUNG,
        AuftragStatus.ABGERECHNET,
    )

    /** Termin des Auftrags als [LocalDateTime]; tolerant gegenueber den Formaten der Seiten. */
    fun termin(auftrag: AuftragDto): LocalDateTime? {
        // Turning a space into 'T' lets "date time" strings parse as ISO. A null termin returns
        // null at once.
        val roh = auftrag.termin?.trim()?.replace(' ', 'T') ?: return null
        if (roh.isEmpty()) return null
        // Tries a local date-time first, then an offset date-time, then only the first ten
        // characters as a date at midnight. Each failure is caught, so an unreadable value gives
        // null rather than an exception.
        return runCatching { LocalDateTime.parse(roh) }.getOrNull()
            ?: runCatching {
                // Shifts the offset time into the system default zone before dropping the zone.
                OffsetDateTime.parse(roh).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
            }.getOrNull()
            ?: runCatching { LocalDate.parse(roh.take(10)).atStartOfDay() }.getOrNull()
    }

    fun gruppeVon(auftrag: AuftragDto, heute: LocalDate = LocalDate.now()): TagesGruppe {
        val status = auftrag.statusEnum
        // Status checks run before any date check, so an in-progress order with a past termin
        // lands in IN_BEARBEITUNG, not UEBERFAELLIG.
        if (status == AuftragStatus.IN_BEARBEITUNG) return TagesGruppe.IN_BEARBEITUNG
        if (status in AuftragStatus.VOR_ORT_PROBLEME) return TagesGruppe.HINDERNISSE
        if (status == AuftragStatus.WEITERE_TERMINE_ERFORDERLICH) return TagesGruppe.WEITERE_TERMINE
        if (status in setOf(
                AuftragStatus.ABGESCHLOSSEN,
                AuftragStatus.IN_ABRECHNUNG,
                AuftragStatus.ABGERECHNET,
                AuftragStatus.STORNIERT,
            )
        ) return TagesGruppe.ERLEDIGT

        // A missing or unparseable termin ends up in OHNE_TERMIN.
        val tag = termin(auftrag)?.toLocalDate() ?: return TagesGruppe.OHNE_TERMIN
        return when {
            tag.isBefore(heute) -> TagesGruppe.UEBERFAELLIG
            tag == heute -> TagesGruppe.HEUTE
            tag == heute.plusDays(1) -> TagesGruppe.MORGEN
            // Covers days two to seven ahead, both included. With heute on a Monday, the next
            // Monday is still DIESE_WOCHE and the Tuesday after is SPAETER.
            !tag.isAfter(heute.plusDays(7)) -> TagesGruppe.DIESE_WOCHE
            else -> TagesGruppe.SPAETER
        }
    }

    /** Gruppiert in fester Reihenfolge ([TagesGruppe]); leere Gruppen entfallen. */
    fun nachTag(auftraege: List<AuftragDto>, heute: LocalDate = LocalDate.now()): List<TagesListe> {
        val nachGruppe = auftraege.groupBy { gruppeVon(it, heute) }
        // Walking the enum entries keeps their declared order. Groups with no orders are skipped.
        return TagesGruppe.entries.mapNotNull { gruppe ->
            val liste = nachGruppe[gruppe] ?: return@mapNotNull null
            // In descending order a null termin sorts last, because compareValues ranks null
            // lowest. Ties fall back to descending auftragsnummer.
            val sortiert = if (gruppe.neuesteZuerst) {
                liste.sortedWith(
                    compareByDescending<AuftragDto> { termin(it) }
                        .thenByDescending { it.auftragsnummer }
                )
            } else {
                // Ascending by termin with nulls last, then by auftragsnummer.
                liste.sortedWith(
                    compareBy<AuftragDto, LocalDateTime?>(nullsLast(naturalOrder()), { termin(it) })
                        .thenBy { it.auftragsnummer }
                )
            }
            TagesListe(gruppe, sortiert)
        }
    }

    /**
     * Der Tagesplan fuer "Heute". Enthalten sind die laufenden sowie die vorgesehenen
     * und bereits abgewickelten Auftraege des Tages; reine Rueckstaende aus frueheren
     * Tagen sind nicht enthalten.
     */
    fun heutePlan(
        auftraege: List<AuftragDto>,
        jetzt: LocalDateTime = LocalDateTime.now(),
    ): HeutePlan {
        val heute = jetzt.toLocalDate()
        // In-progress orders are kept whatever their date. Other orders are kept only with a
        // termin today and a status of TERMINIERT, OFFEN or one of ERLEDIGT_STATI, so STORNIERT is
        // dropped.
        val eigene = auftraege.filter { auftrag ->
            val status = auftrag.statusEnum
            status == AuftragStatus.IN_BEARBEITUNG ||
                (heuteTermin(heute, auftrag) &&
                    (status in setOf(AuftragStatus.TERMINIERT, AuftragStatus.OFFEN) ||
                        status in ERLEDIGT_STATI))
        }
        val chronologisch = eigene.sortedWith(
            compareBy<AuftragDto, LocalDateTime?>(nullsLast(naturalOrder()), { termin(it) })
                .thenBy { it.auftragsnummer }
        )
        val offen = chronologisch.filterNot { it.statusEnum in ERLEDIGT_STATI }
        // Picks the first in-progress order. Failing that, it takes the first order due no more
        // than 30 minutes ago: at 10:00 an order at 9:40 still counts. A null termin becomes MAX
        // and always qualifies. The last fallback is the first open order.
        val next = offen.firstOrNull { it.statusEnum == AuftragStatus.IN_BEARBEITUNG }
            ?: offen.firstOrNull { (termin(it) ?: LocalDateTime.MAX) >= jetzt.minusMinutes(30) }
            ?: offen.firstOrNull()
        // The third value is the number of done orders, because chronologisch minus offen leaves
        // exactly the ERLEDIGT_STATI entries.
        return HeutePlan(chronologisch, next, chronologisch.size - offen.size)
    }

    private fun heuteTermin(heute: LocalDate, auftrag: AuftragDto): Boolean =
        termin(auftrag)?.toLocalDate() == heute

    /**
     * Geplante Auftraege nach dem heutigen Tag bis einschließlich des kommenden
     * Sonntags. Heute selbst ist nicht enthalten. Gruppiert je Kalendertag, chronologisch.
     */
    fun restlicheWoche(auftraege: List<AuftragDto>, heute: LocalDate = LocalDate.now()): List<TagListe> {
        // On a Sunday nextOrSame returns heute itself, so no day qualifies and the result is
        // empty.
        val letzterTag = heute.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        val geplant = setOf(
            AuftragStatus.TERMINIERT,
            AuftragStatus.OFFEN,
            AuftragStatus.WEITERE_TERMINE_ERFORDERLICH,
        )
        return auftraege
            .filter { it.statusEnum in geplant }
            .mapNotNull { auftrag -> termin(auftrag)?.let { auftrag to it } }
            .filter { (_, t) -> t.toLocalDate().isAfter(heute) && !t.toLocalDate().isAfter(letzterTag) }
            .groupBy { (_, t) -> t.toLocalDate() }
            .toSortedMap()
            .map { (tag, paare) ->
                TagListe(tag, paare.sortedWith(
                    compareBy<Pair<AuftragDto, LocalDateTime>>({ it.second }, { it.first.auftragsnummer })
                ).map { it.first })
            }
    }

    /** Überschrift für einen Kalendertag: "Morgen" oder z. B. "Montag, 12.05.". */
    fun tagTitel(tag: LocalDate, heute: LocalDate = LocalDate.now()): String =
        if (tag == heute.plusDays(1)) {
            "Morgen"
        } else {
            // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so minus one gives the list
            // index.
            val wochentag = listOf(
                "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag",
            )[tag.dayOfWeek.value - 1]
            "$wochentag, %02d.%02d.".format(tag.dayOfMonth, tag.monthValue)
        }

    /** Relative Terminangabe für die Karten-Ansicht (z. B. "in 2 Std", "seit 20 Min fällig"). */
    fun relativ(auftrag: AuftragDto, jetzt: LocalDateTime = LocalDateTime.now()): String {
        val t = termin(auftrag) ?: return ""
        // A time of exactly midnight counts as a date-only appointment, so no relative text is
        // shown.
        if (t.toLocalTime() == LocalTime.MIDNIGHT) return "" // reines Datum ohne Uhrzeit
        // toMinutes truncates toward zero: 90 seconds ahead gives 1.
        val minuten = Duration.between(jetzt, t).toMinutes()
        return when {
            // Anything within five minutes either side shows as "jetzt".
            minuten in -5..5 -> "jetzt"
            minuten < 0 -> {
                val seit = -minuten
                when {
                    // Hours are truncated: 130 minutes overdue gives "seit 2 Std fällig".
                    seit < 60 -> "seit $seit Min fällig"
                    else -> "seit ${seit / 60} Std fällig"
                }
            }
            minuten < 60 -> "in $minuten Min"
            else -> {
                // For example, 135 minutes gives "in 2 Std 15 Min". A whole hour drops the minute
                // part.
                val std = minuten / 60
                val rest = minuten % 60
                "in $std Std" + if (rest != 0L) " $rest Min" else ""
            }
        }
    }

    /** Wochentagskürzel für Terminlisten ("Mo" ... "So"). */
    private fun wochentag(tag: LocalDate): String =
        listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")[tag.dayOfWeek.value - 1]

    /**
     * Verdichtete Terminangabe für eine Terminliste: Tag ("Heute", "Morgen" oder
     * Wochentag + Datum) plus Uhrzeit, getrennt in [TerminAnzeige.tag] und
     * [TerminAnzeige.uhrzeit]. `null`, wenn der Auftrag keinen verwertbaren Termin hat.
     */
    fun terminHinweis(auftrag: AuftragDto, heute: LocalDate = LocalDate.now()): TerminAnzeige? {
        val t = termin(auftrag) ?: return null
        val tag = t.toLocalDate()
        val geplanteStati = setOf(
            AuftragStatus.TERMINIERT,
            AuftragStatus.OFFEN,
            AuftragStatus.IN_BEARBEITUNG,
            AuftragStatus.WEITERE_TERMINE_ERFORDERLICH,
        )
        // Only these statuses can be marked overdue. Done or cancelled orders with a past date are
        // never flagged.
        val planbar = auftrag.statusEnum in geplanteStati
        val tagLabel = when {
            tag == heute -> "Heute"
            tag == heute.plusDays(1) -> "Morgen"
            else -> "${wochentag(tag)} %02d.%02d.".format(tag.dayOfMonth, tag.monthValue)
        }
        // Mitternacht gilt als "ohne Uhrzeit" (reine Datumstermine), s. relativ().
        val zeit = if (t.hour == 0 && t.minute == 0) "" else "%02d:%02d".format(t.hour, t.minute)
        // The heute flag depends only on the date, not on the status.
        return TerminAnzeige(
            tag = tagLabel,
            uhrzeit = zeit,
            ueberfaellig = planbar && tag.isBefore(heute),
            heute = tag == heute,
        )
    }
}
