package de.pelratix.hs.app.util

/** Abschnitt der Tagesliste, nach dem Aufträge gruppiert werden. */
enum class TagesGruppe(
    val titel: String,
    /** Gruppen mit kalendarischem Bezug zeigen den Wochentag zur Uhrzeit. */
    val zeigtTag: Boolean = false,
    /** Die Gruppe startet eingeklappt. */
    val standardEingeklappt: Boolean = false,
    /** Die Gruppe zeigt ihren neuesten Eintrag oben. */
    val neuesteZuerst: Boolean = false,
) {
    /**
     * Entry order here sets the section order of the daily list.
     */
    IN_BEARBEITUNG(titel = "Jetzt in Arbeit"),
    UEBERFAELLIG(titel = "Überfällig", zeigtTag = true),
    HEUTE(titel = "Heute", zeigtTag = false),
    MORGEN(titel = "Morgen", zeigtTag = false),
    DIESE_WOCHE(titel = "Diese Woche", zeigtTag = true),
    SPAETER(titel = "Später", zeigtTag = true),
    OHNE_TERMIN(titel = "Ohne Termin", zeigtTag = false),
    WEITERE_TERMINE(titel = "Weitere Termine erforderlich", zeigtTag = true),
    HINDERNISSE(titel = "Hindernisse vor Ort", zeigtTag = true),
    /**
     * Only Erledigt starts collapsed and lists its newest entry first.
     */
    ERLEDIGT(titel = "Erledigt", zeigtTag = true, standardEingeklappt = true, neuesteZuerst = true),
}
