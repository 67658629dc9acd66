/*
 * Covers the absence screen: a listed expired document, and the date check of the request dialog.
 * eigeneVon reads the user's own absences from the server, so the test can prove that a rejected
 * request never reached it and that an accepted one did.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import de.pelratix.hs.app.AppTestBasis
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Ohne Größen-Qualifier: mit ihnen friert Robolectric bei Dialogen mit Textfeld ein (robolectric#8460). */
class AbwesenheitScreenTest : AppTestBasis() {

    private fun eigeneVon() = server.abruf("api/abwesenheiten/eigene").jsonArray
        .map { it.jsonObject.getValue("von").jsonPrimitive.content }

    /** Wählt über das Kalendersymbol des Datumsfelds [feld] (0 = Von, 1 = Bis) den Tag [tag] des aktuellen Monats. */
    private fun datumWaehlen(feld: Int, tag: LocalDate) {
        // Matches clickable icons inside the dialog that are not text fields; feld picks among
        // them by their order in the semantics tree.
        val symbol = hasClickAction() and hasAnyAncestor(isDialog()) and !hasSetTextAction() and !hasText("", substring = true)
        compose.onAllNodes(symbol)[feld].performClick()
        // The picker's day label is written in the default locale, e.g. "May 13, 2024" in English.
        val tagText = tag.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.getDefault()))
        compose.onNode(hasText(tagText, substring = true) and hasClickAction()).performClick()
        knopf("Übernehmen", rollen = false)
    }

    @Test
    fun abgelaufenerNachweisStehtUnterFristen() {
        anmelden()
        tabOeffnen("Abwesenheit")
        // "Fristen" shows up first, so the later text search runs against a loaded section.
        warteAufText("Fristen")
        warteAufText("abgelaufen seit 3 Tag(en)", substring = true)
    }

    @Test
    fun beantragenUndEndeVorBeginnAbgelehnt() {
        // Zwei Werktage dieses Monats ohne die vorhandenen Abwesenheiten (vor 2 und in 4 Wochen).
        val heute = LocalDate.now()
        // Maps any day to the Monday of its week, e.g. Thursday the 16th to Monday the 13th.
        val montag = { d: LocalDate -> d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) }
        val belegt = listOf(montag(heute.minusWeeks(2)), montag(heute.plusWeeks(4)))
        // Takes the weekdays of the current month (enum order puts MONDAY to FRIDAY below
        // SATURDAY) outside the busy weeks, keeping the first and the last; should none remain,
        // first() throws.
        val (frueh, spaet) = (1..heute.lengthOfMonth()).map { heute.withDayOfMonth(it) }
            .filter { it.dayOfWeek < DayOfWeek.SATURDAY && montag(it) !in belegt }
            .let { it.first() to it.last() }
        // Snapshot taken before login, for comparing after the rejected request.
        val vorher = eigeneVon()
        anmelden()
        tabOeffnen("Abwesenheit")
        compose.onNodeWithContentDescription("Abwesenheit beantragen").performClick()
        warteAufText("Beantragen")

        // Von gets the later day and Bis the earlier one, so the end lies before the start.
        datumWaehlen(0, spaet)
        datumWaehlen(1, frueh)
        knopf("Beantragen", rollen = false)
        warteAufText("\"Bis\" muss am oder nach \"Von\" liegen.")
        // Unchanged server data shows that the rejected form sent nothing.
        assertEquals(vorher, eigeneVon())

        // Setting Bis to Von's day makes a valid one-day request.
        datumWaehlen(1, spaet)
        knopf("Beantragen", rollen = false)
        compose.waitUntil(10_000) { spaet.toString() in eigeneVon() }
        warteAufText("Antrag 'Urlaub' (Beantragt) wurde gestellt.")
    }
}
