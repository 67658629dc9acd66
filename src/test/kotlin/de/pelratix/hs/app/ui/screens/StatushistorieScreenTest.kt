/*
 * Changes an order's status on the server before login, then checks that the history shows the new
 * change above the older one. The status change is sent through abruf with a JSON body, and the
 * search field narrows the list before the order is opened.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import de.pelratix.hs.app.AppTestBasis
import org.junit.Assert.assertTrue
import org.junit.Test

class StatushistorieScreenTest : AppTestBasis() {

    @Test
    fun historieZeigtNeuenStatuswechselZuoberst() {
        val backstube = server.auftragIdZu("Wasserhahn in der Backstube")
        // Passing a JSON body makes abruf send a POST.
        server.abruf("api/auftraege/$backstube/status", """{"neuerStatus":"IN_BEARBEITUNG"}""")

        anmelden()
        // onNode requires exactly one editable node, so the list screen's single text field is
        // used as the search box.
        compose.onNode(hasSetTextAction()).performTextReplacement("Backstube")
        warteAufText("Wasserhahn in der Backstube", substring = true)
        compose.onNodeWithText("Wasserhahn in der Backstube", substring = true).performClick()
        warteAufText("Historie")
        compose.onNodeWithText("Historie").performScrollTo().performClick()

        val neu = "Status geändert: Terminiert → In Bearbeitung"
        warteAufText(neu)
        compose.onNodeWithText("Jonas Keller", substring = true).assertExists()
        val alt = compose.onNodeWithText("Status geändert: Offen → Terminiert").getBoundsInRoot()
        // A smaller top coordinate means higher on screen, so the newest change must sit above the
        // older one.
        assertTrue(compose.onNodeWithText(neu).getBoundsInRoot().top < alt.top)
    }
}
