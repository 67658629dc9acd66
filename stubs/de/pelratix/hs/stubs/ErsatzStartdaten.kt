/*
 * Ersatz (Test-Stand-in) für den Datenbestand des HS-Servers: legt beim Start Benutzer, Kunden,
 * Aufträge in mehreren Status, Material, Buchungen, Abwesenheiten und Benachrichtigungen an.
 * Alle Termine werden aus dem heutigen Datum berechnet (aktuelle Woche).
 */
package de.pelratix.hs.stubs

import de.pelratix.hs.stubs.HsErsatzServer.Companion.BENUTZER_CHEF
import de.pelratix.hs.stubs.HsErsatzServer.Companion.BENUTZER_MONTEUR
import de.pelratix.hs.stubs.HsErsatzServer.Companion.MFA_CODE
import de.pelratix.hs.stubs.HsErsatzServer.Companion.PASSWORT_CHEF
import de.pelratix.hs.stubs.HsErsatzServer.Companion.PASSWORT_MONTEUR
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime

internal object ErsatzStartdaten {

    private val RECHTE_MONTEUR = listOf(
        "RECHT_AUFTRAG_LESEN", "RECHT_AUFTRAG_STATUS", "RECHT_MONTAGEBERICHT_ANLEGEN",
        "RECHT_MATERIAL_BUCHEN", "RECHT_ZEITERFASSUNG", "RECHT_ABWESENHEIT_BEANTRAGEN",
    )

    fun anlegen(d: ErsatzDaten) {
        val heute = heute()
        val montag = montagVon(heute)
        val jetzt = jetzt()
        fun tag(plus: Long, stunde: Int, minute: Int = 0): LocalDateTime = montag.plusDays(plus).atTime(stunde, minute)
        fun frueher(t: LocalDateTime) = if (t.isAfter(jetzt)) jetzt else t

        val monteur = Benutzer(
            BENUTZER_MONTEUR, PASSWORT_MONTEUR, "Jonas Keller", null, RECHTE_MONTEUR, "Team Nord",
            Personalakte(
                "Vollzeit", "VZ", "Anlagenmechaniker SHK", "P-0117", heute.minusYears(4).withDayOfMonth(1), 40.0, 30.0, 2.0,
                listOf(
                    Triple("Erste-Hilfe-Schulung", "SCHULUNG", heute.plusDays(20)),
                    Triple("Staplerschein", "BERECHTIGUNG", heute.plusDays(400)),
                    Triple("Arbeitsmedizinische Vorsorge G 25", "VORSORGE", heute.minusDays(3)),
                ),
            ),
            "07:00" to "15:30",
        ).apply {
            geburtsdatum = "1991-05-14"; strasse = "Am Lindenhofe 4"; plz = "30519"; ort = "Hannover"
            telefon = "0170 5550117"; email = "jonas.keller@example.org"; notfallName = "Laura Keller"; notfallTelefon = "0170 5550118"
        }
        val chef = Benutzer(
            BENUTZER_CHEF, PASSWORT_CHEF, "Sabine Hartmann", MFA_CODE,
            RECHTE_MONTEUR + listOf("RECHT_MONTAGEBERICHT_BEARBEITEN", "RECHT_DIENSTPLAN_VERWALTEN", "RECHT_AUFTRAG_ZUWEISEN"),
            "Leitung", null, "08:00" to "16:30",
        ).apply { email = "s.hartmann@example.org"; telefon = "0511 5550100" }
        val weber = Benutzer(
            "weber", null, "Lukas Weber", null, RECHTE_MONTEUR, "Team Nord",
            Personalakte("Teilzeit", "TZ", "Elektroniker", "P-0131", heute.minusYears(2), 30.0, 28.0, 0.0, emptyList()),
            "06:30" to "13:00",
        )
        val yilmaz = Benutzer(
            "yilmaz", null, "Deniz Yilmaz", null, RECHTE_MONTEUR, "Team Süd",
            Personalakte("Vollzeit", "VZ", "Anlagenmechaniker SHK", "P-0142", heute.minusYears(1), 40.0, 30.0, 0.0, emptyList()),
            "07:30" to "16:00",
        )
        listOf(monteur, chef, weber, yilmaz).forEach(d::benutzerAnlegen)

        // Material mit Bestand
        d.materialAnlegen("Kupferrohr 15 mm", "CU-15-5", "m", 120.0)
        d.materialAnlegen("Pressfitting Bogen 90° 15 mm", "PF-B15", "Stk", 60.0)
        d.materialAnlegen("Kugelhahn 1/2\"", "KH-12", "Stk", 25.0)
        d.materialAnlegen("Ausdehnungsgefäß 18 l", "AG-18", "Stk", 4.0)
        d.materialAnlegen("Dichtband PTFE", "PTFE-12", "Rolle", 40.0)
        d.materialAnlegen("Einhebelmischer Küche", "EM-K1", "Stk", 6.0)
        d.materialAnlegen("NYM-J 3x1,5", "NYM-315", "m", 250.0)
        d.materialAnlegen("Heizkörperthermostat", "HT-01", "Stk", 12.0)

        // Kunden
        val brandt = Kunde("Familie Brandt", "Lindenweg 12", "30159", "Hannover", "DE", "Petra Brandt", "0511 5551234", "p.brandt@example.org")
        val sommer = Kunde("Bäckerei Sommer GmbH", "Marktstraße 3", "30880", "Laatzen", "DE", "Thomas Sommer", "05102 555987", "info@baeckerei-sommer.example")
        val wohnbau = Kunde("Wohnbau Nord eG", "Podbielskistraße 210", "30177", "Hannover", "DE", "Frau Albers", "0511 5557700", "technik@wohnbau-nord.example")
        val winter = Kunde("Dr. Klaus Winter", "Am Stadtpark 7", "30175", "Hannover", "DE", null, "0511 5553311", "k.winter@example.com")
        val kita = Kunde("Kita Sonnenschein", "Schulweg 5", "30900", "Wedemark", "DE", "Frau Yıldız", "05130 555440", "leitung@kita-sonnenschein.example")

        fun auftrag(
            kunde: Kunde, ag: String, ticket: String?, text: String, termin: LocalDateTime?, an: String?,
            weg: List<Pair<String, String?>>, notiz: String? = null, felder: List<Pair<String, String>> = emptyList(),
        ): Auftrag {
            var t = frueher((termin ?: tag(0, 8)).minusDays(3).withHour(9))
            val a = d.auftragAnlegen(kunde, ag, ticket, text, termin, an, notiz, felder, t)
            weg.forEachIndexed { i, (status, grund) ->
                t = frueher(if (status == "TERMINIERT" || termin == null) t.plusHours(2) else termin.plusMinutes(5L * i))
                d.statusSetzen(a, status, grund, "Disposition", t)
            }
            return a
        }

        val heizung = auftrag(brandt, "Hausverwaltung Meyer & Co.", "T-88231", "Heizung verliert Druck – Ausdehnungsgefäß prüfen und ggf. tauschen",
            heute.atTime(8, 0), BENUTZER_MONTEUR, listOf("TERMINIERT" to null, "IN_BEARBEITUNG" to null),
            notiz = "Schlüssel beim Nachbarn (Nr. 14)", felder = listOf("Objekt" to "Heizungsraum Keller", "Zugang" to "Schlüssel beim Nachbarn"))
        val backstube = d.auftragAnlegen(sommer, "Direktauftrag", null, "Wasserhahn in der Backstube tropft, Einhebelmischer erneuern",
            heute.atTime(13, 30), BENUTZER_MONTEUR, "Bitte vor 14 Uhr, danach Produktion.", listOf("Objekt" to "Backstube"),
            frueher(tag(-2, 10))).also { d.statusSetzen(it, "TERMINIERT", null, "Disposition", frueher(tag(-2, 11))) }
        val heizkoerper = auftrag(wohnbau, "Wohnbau Nord eG", "WN-4471", "Heizkörper Whg. 3.2 wird nicht warm", tag(3, 9, 30), BENUTZER_MONTEUR, emptyList(),
            felder = listOf("Wohnung" to "3.2", "Mieter" to "Herr Özdemir"))
        val fertig = auftrag(winter, "Direktauftrag", null, "Zwei Heizkörperthermostate tauschen", tag(0, 9), BENUTZER_MONTEUR,
            listOf("TERMINIERT" to null, "IN_BEARBEITUNG" to null, "ABGESCHLOSSEN" to null))
        auftrag(kita, "Gemeinde Wedemark", "GW-2025-17", "Spülkasten WC Kinderbereich läuft nach", tag(1, 14), BENUTZER_MONTEUR,
            listOf("TERMINIERT" to null, "NICHT_ANGETROFFEN" to "Niemand vor Ort, Zettel hinterlassen"))
        auftrag(wohnbau, "Wohnbau Nord eG", "WN-4480", "Strangsanierung Vorbesprechung, zweiter Termin nötig", tag(2, 10), BENUTZER_CHEF,
            listOf("TERMINIERT" to null, "IN_BEARBEITUNG" to null, "WEITERE_TERMINE_ERFORDERLICH" to "Material muss bestellt werden"))
        auftrag(brandt, "Hausverwaltung Meyer & Co.", "T-88240", "Steckdosen Küche ohne Funktion", tag(4, 11), "weber", listOf("TERMINIERT" to null))
        auftrag(sommer, "Direktauftrag", null, "Wartung Warmwasserbereiter", tag(0, 15), "yilmaz",
            listOf("TERMINIERT" to null, "IN_BEARBEITUNG" to null, "ABGESCHLOSSEN" to null, "IN_ABRECHNUNG" to null))
        auftrag(winter, "Direktauftrag", null, "Angebot Badsanierung besprechen", null, null, emptyList())
        auftrag(kita, "Gemeinde Wedemark", "GW-2025-19", "Außenwasserhahn frostsicher machen", tag(1, 8), "weber",
            listOf("STORNIERT" to "Kunde hat abgesagt"))

        // Abgeschlossener Auftrag mit Bericht, Material und Unterschrift
        val bericht = d.berichtAnlegen(fertig, monteur, 1.5, "Zwei Thermostatköpfe im Wohnzimmer getauscht, Anlage entlüftet.", frueher(tag(0, 10, 40)))
        d.materialBuchen(monteur, fertig, listOf(d.material("HT-01").id to 2.0, d.material("PTFE-12").id to 1.0), bericht, frueher(tag(0, 10, 42)))
        bericht.unterschrift = Unterschrift(monteur.anzeigename, "MONTEUR", ErsatzDokumente.beispielUnterschrift(monteur.anzeigename), frueher(tag(0, 10, 45)))
        d.materialBuchen(monteur, heizung, listOf(d.material("CU-15-5").id to 2.5), null, frueher(heute.atTime(8, 40)))
        d.dokumentAnlegen(heizung, "Auftragsblatt-${heizung.nummer}.pdf", "application/pdf", ErsatzDokumente.auftragsblatt(heizung),
            "Auftragsblatt der Hausverwaltung", "Disposition", frueher(tag(-1, 16)))

        // Zeitbuchungen der letzten beiden Arbeitstage
        var tagZurueck = heute.minusDays(1)
        repeat(2) { i ->
            while (tagZurueck.dayOfWeek == DayOfWeek.SATURDAY || tagZurueck.dayOfWeek == DayOfWeek.SUNDAY) tagZurueck = tagZurueck.minusDays(1)
            val z = d.buchungAnlegen(monteur, tagZurueck.atTime(LocalTime.of(7, 0)), if (i == 0) fertig.id else null, if (i == 0) null else "WERKSTATT")
            z.ende = tagZurueck.atTime(15, 30); z.pausenMinuten = 30
            tagZurueck = tagZurueck.minusDays(1)
        }

        // Abwesenheiten
        val urlaubAb = montagVon(heute.plusWeeks(4))
        d.abwesenheitAnlegen(monteur, "URLAUB", urlaubAb, urlaubAb.plusDays(4), "GENEHMIGT", "Familienurlaub", am = jetzt.minusDays(20))
        val krankAb = montagVon(heute.minusWeeks(2))
        d.abwesenheitAnlegen(monteur, "KRANKHEIT", krankAb, krankAb.plusDays(1), "GENEHMIGT", null, am = jetzt.minusDays(14))
        d.abwesenheitAnlegen(weber, "URLAUB", montag.plusDays(2), montag.plusDays(3), "GENEHMIGT", "Umzug", am = jetzt.minusDays(30))
        d.abwesenheitAnlegen(yilmaz, "SONSTIGES", montag.plusDays(4), montag.plusDays(4), "BEANTRAGT", "Behördentermin", "VORMITTAGS", jetzt.minusDays(2))

        // Benachrichtigungen
        val gelesen = d.benachrichtigen(BENUTZER_MONTEUR, "Termin bestätigt", "Bäckerei Sommer: heute 13:30 Uhr", "AUFTRAG", backstube.id, "TERMIN", jetzt.minusHours(20))
        d.gelesen(monteur, gelesen)
        d.benachrichtigen(BENUTZER_MONTEUR, "Urlaub genehmigt", "Ihr Urlaub ab $urlaubAb wurde genehmigt.", "ABWESENHEIT", null, "ABWESENHEIT", jetzt.minusHours(6))
        d.benachrichtigen(BENUTZER_MONTEUR, "Neuer Auftrag", "Wohnbau Nord eG: Heizkörper Whg. 3.2 wird nicht warm", "AUFTRAG", heizkoerper.id, "AUFTRAG_ZUGEWIESEN", jetzt.minusHours(1))
        d.benachrichtigen(BENUTZER_CHEF, "Antrag eingegangen", "Deniz Yilmaz beantragt „Sonstiges“ am ${montag.plusDays(4)}.", "ABWESENHEIT", null, "ABWESENHEIT", jetzt.minusHours(3))
    }
}
