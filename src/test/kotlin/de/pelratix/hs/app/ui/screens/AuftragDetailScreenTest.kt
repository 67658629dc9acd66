/*
 * Holds shared helpers for the screen tests and tests a work order's status changes and on-site
 * problem report. berichtAnlegen and status act on HsErsatzServer directly. auftragOeffnen walks
 * the UI from the order list to the detail screen. The tests click through the UI and then read
 * the results back from the server, rather than from the screen.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import de.pelratix.hs.app.AppTestBasis
import de.pelratix.hs.stubs.HsErsatzServer
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Legt am Ersatzserver einen Bericht an und liefert seine Id. */
internal fun HsErsatzServer.berichtAnlegen(auftragId: String, beschreibung: String = "Druck geprüft"): String =
    abruf("api/auftraege/$auftragId/montageberichte", """{"stunden":"1","beschreibung":"$beschreibung"}""")
        .jsonObject.getValue("id").jsonPrimitive.content

/**
 * Reads the order's current status string straight from the server, without going through the UI.
 */
internal fun HsErsatzServer.status(auftragId: String): String =
    abruf("api/auftraege/$auftragId").jsonObject.getValue("status").jsonPrimitive.content

/** Rollt die Auftragsliste zum Auftrag und öffnet sein Detail über die Zeile. */
internal fun AppTestBasis.auftragOeffnen(text: String) {
    // The heating order acts as the sign that the list has loaded, whatever order is wanted next.
    warteAufText("Heizung verliert Druck", substring = true)
    // Scrolls the list container to the row, since a lazily built list may not have composed it
    // yet.
    compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    compose.onNodeWithText(text, substring = true).performClick()
    // "Historie" appears only on the detail screen, which confirms the navigation.
    warteAufText("Historie")
}

class AuftragDetailScreenTest : AppTestBasis() {

    /**
     * Polls the server, not the screen, so the check covers the status that was actually stored.
     */
    private fun warteAufStatus(id: String, status: String) = compose.waitUntil(10_000) { server.status(id) == status }

    @Test
    fun startenAbschliessenUndWiederOeffnen() {
        // A report and its signature are created at the server before login, so the detail screen
        // loads them along with the order.
        val id = server.auftragIdZu("Wasserhahn in der Backstube")
        val bericht = server.berichtAnlegen(id)
        server.abruf(
            "api/auftraege/$id/montageberichte/$bericht/unterschrift",
            """{"unterschriftName":"Jonas Keller","unterschriftBild":"data:image/png;base64,iVBORw0KGgo=","typ":"MONTEUR"}"""
        )
        anmelden()
        auftragOeffnen("Wasserhahn in der Backstube")

        knopf("Auftrag starten")
        warteAufStatus(id, "IN_BEARBEITUNG")
        knopf("Auftrag abschließen")
        knopf("Ja, vollständig erledigt", rollen = false)
        warteAufStatus(id, "ABGESCHLOSSEN")
        knopf("Wieder öffnen")
        warteAufStatus(id, "IN_BEARBEITUNG")
        knopf("Auftrag abschließen")
        knopf("Nein, weitere Termine nötig", rollen = false)
        warteAufStatus(id, "WEITERE_TERMINE_ERFORDERLICH")

        val historie = server.abruf("api/auftraege/$id/historie").jsonArray
            .map { it.jsonObject.getValue("neuerStatus").jsonPrimitive.content }
        // Newest entry first, so the four transitions appear in reverse order of the clicks.
        assertEquals(listOf("WEITERE_TERMINE_ERFORDERLICH", "IN_BEARBEITUNG", "ABGESCHLOSSEN", "IN_BEARBEITUNG"), historie.take(4))
    }

    @Test
    fun vorOrtProblemMelden() {
        val id = server.auftragIdZu("Heizung verliert Druck")
        anmelden()
        auftragOeffnen("Heizung verliert Druck")

        knopf("Vor-Ort-Problem melden")
        knopf("Kein Zugang", rollen = false)
        // The optional remark is what the server stores as "grund" of the new history entry.
        eingeben("Bemerkung (optional)", "Tür verschlossen")
        knopf("Melden", rollen = false)
        warteAufStatus(id, "KEIN_ZUGANG")

        // first() is the newest history entry, the one created by this report.
        val neu = server.abruf("api/auftraege/$id/historie").jsonArray.first().jsonObject
        assertEquals("Tür verschlossen", neu.getValue("grund").jsonPrimitive.content)
    }
}
