/*
 * Tests the order list filters and the notification list. anzahl counts matching nodes on screen,
 * and ungeleseneAmServer reads the unread count from the server, so every click is checked both in
 * the UI and on the server.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import de.pelratix.hs.app.AppTestBasis
import de.pelratix.hs.stubs.HsErsatzServer
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class AuftragListScreenTest : AppTestBasis() {

    private fun anzahl(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

    /**
     * Takes the "anzahl" field of the server's unread summary as an Int.
     */
    private fun ungeleseneAmServer() =
        server.abruf("api/benachrichtigungen/ungelesen").jsonObject.getValue("anzahl").jsonPrimitive.int

    @Test
    fun meineUndAlleUmschaltenUndSuchen() {
        anmelden()
        warteAufText("Heizung verliert Druck", substring = true)

        // Der erste „Alle“-Chip ist „Meine Aufträge / Alle“, der zweite der Zeitfilter.
        compose.onAllNodesWithText("Alle")[1].performClick()
        // Assumes the list screen has exactly one text field, the search box; onNode fails
        // otherwise.
        compose.onNode(hasSetTextAction()).performTextReplacement("Steckdosen")
        // The heating order disappearing shows that the search filter has taken effect.
        compose.waitUntil(5_000) { anzahl("Heizung verliert Druck", substring = true) == 0 }
        // Einem anderen Monteur zugewiesen: erst unter „Alle“ zu sehen.
        assertEquals(0, anzahl("Steckdosen Küche ohne Funktion"))

        // Switches to all orders; the other user's order must now appear.
        compose.onAllNodesWithText("Alle")[0].performClick()
        warteAufText("Steckdosen Küche ohne Funktion")
    }

    @Test
    fun benachrichtigungenEinzelnUndAlleAlsGelesen() {
        anmelden()
        // Nur die zwei neuen Meldungen ungelesen; sie stehen oben in der Liste.
        server.abruf("api/benachrichtigungen/alle-gelesen", "{}")
        // Two new messages on top of an all-read state leave exactly two unread.
        server.benachrichtigen(HsErsatzServer.BENUTZER_MONTEUR, "Testmeldung eins", "Erster Text")
        server.benachrichtigen(HsErsatzServer.BENUTZER_MONTEUR, "Testmeldung zwei", "Zweiter Text")

        compose.onNodeWithContentDescription("Benachrichtigungen").performClick()
        // Waiting for the second message makes sure both have arrived.
        warteAufText("Testmeldung zwei")
        assertEquals(2, anzahl("Als gelesen markieren"))

        compose.onAllNodesWithText("Als gelesen markieren").onFirst().performClick()
        // One click leaves exactly one unread, on screen and at the server alike.
        compose.waitUntil(5_000) { anzahl("Als gelesen markieren") == 1 }
        assertEquals(1, ungeleseneAmServer())

        // Marks all as read at once; the count must drop to zero in both places.
        compose.onNode(hasText("Alle als gelesen markieren")).performClick()
        compose.waitUntil(5_000) { anzahl("Als gelesen markieren") == 0 }
        assertEquals(0, ungeleseneAmServer())
    }
}
