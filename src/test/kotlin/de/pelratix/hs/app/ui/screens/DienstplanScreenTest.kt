/*
 * Drives the duty-roster tab of the logged-in app. It checks that week navigation moves the day
 * chips seven days forward and back, and that the return-to-today button restores the current week
 * and then disappears. It checks that an absence entry appears only once its day is selected, and
 * that tapping one's own shift opens a detail dialog, which the close button removes again. All
 * expected chip labels are computed from the current week's Monday, so the test follows the real
 * date.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.pelratix.hs.app.AppTestBasis
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import org.junit.Test
import org.robolectric.annotation.Config

/** Hoher Bildschirm, damit alle Zeilen der Listen komponiert sind. */
@Config(qualifiers = "w400dp-h2400dp")
class DienstplanScreenTest : AppTestBasis() {

    /**
     * Monday of the current week, or today itself if today is a Monday; every chip label below is
     * an offset from it.
     */
    private val montag = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    private val tagMonat = DateTimeFormatter.ofPattern("dd.MM.")

    /**
     * A chip label is the weekday short name, a space, then day and month with two digits each,
     * each followed by a dot.
     */
    private fun chip(kurz: String, tag: LocalDate) = "$kurz ${tag.format(tagMonat)}"

    @Test
    fun wocheVorUndZurueckUndTagWaehlen() {
        anmelden()
        tabOeffnen("Dienstplan")
        warteAufText(chip("Mo", montag))
        warteAufText("Du")

        compose.onNodeWithContentDescription("Nächste Woche").performClick()
        warteAufText(chip("Mo", montag.plusWeeks(1)))
        compose.onNodeWithContentDescription("Vorherige Woche").performClick()
        // Two taps back from next week land one week before the current one.
        compose.onNodeWithContentDescription("Vorherige Woche").performClick()
        warteAufText(chip("Mo", montag.minusWeeks(1)))
        knopf("Zurück zu heute")
        warteAufText(chip("Mo", montag))
        // The button exists only while a week other than the current one is shown, so after
        // returning no node may carry its text.
        compose.onAllNodesWithText("Zurück zu heute").assertCountEquals(0)

        // Lukas Weber hat Mittwoch und Donnerstag Urlaub: sichtbar erst, wenn der Mittwoch gewählt ist.
        compose.onNodeWithText(chip("Mo", montag)).performClick()
        // Lets the UI settle after choosing Monday, so the absence check reads the Monday list and
        // not a half-updated one.
        compose.waitForIdle()
        compose.onAllNodesWithText("Urlaub · Genehmigt").assertCountEquals(0)
        compose.onNodeWithText(chip("Mi", montag.plusDays(2))).performClick()
        warteAufText("Urlaub · Genehmigt")

        // Die eigene Schicht öffnet den Schichtdialog.
        compose.onNodeWithText("07:00 – 15:30 · Frühdienst").performClick()
        // The dialog shows the times with the "Uhr" suffix and the list row does not, so this text
        // proves the dialog is open.
        warteAufText("07:00 – 15:30 Uhr")
        knopf("Schließen", rollen = false)
        compose.waitForIdle()
        // Zero matches after closing proves the dialog is gone.
        compose.onAllNodesWithText("07:00 – 15:30 Uhr").assertCountEquals(0)
    }
}
