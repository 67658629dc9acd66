/*
 * Runs one clock cycle on the time tab: pick an order instead of no reference, clock in, pause,
 * end the pause, clock out. After each step the test polls the server's status endpoint for the
 * matching flag. At the end it checks that the first own booking names the order, and that the
 * list shows that booking's start and end as formatted times.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.AppTestBasis
import de.pelratix.hs.app.util.Formatters
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2400dp")
class StempeluhrScreenTest : AppTestBasis() {

    private fun status(): JsonObject = server.abruf("api/zeiterfassung/status").jsonObject

    /**
     * Polls the status until the boolean field equals the expected value, failing after 10 s.
     */
    private fun warteAufStatus(feld: String, wert: Boolean) =
        compose.waitUntil(10_000) { status().getValue(feld).jsonPrimitive.boolean == wert }

    @Test
    fun kommenPauseUndGehenAufAuftrag() {
        val auftrag = server.eigenerAuftrag("Heizung verliert Druck")
        val id = auftrag.getValue("id").jsonPrimitive.content
        val nummer = auftrag.getValue("auftragsnummer").jsonPrimitive.content
        anmelden()
        tabOeffnen("Zeit")
        warteAufText("Nicht eingestempelt")

        // The picker opens from the no-reference button, and the order option's label combines the
        // order number with the customer.
        knopf("Ohne Bezug")
        knopf("Auftrag $nummer · Familie Brandt", rollen = false)
        knopf("Kommen")
        warteAufStatus("eingestempelt", true)
        assertEquals(id, status().getValue("auftragId").jsonPrimitive.content)

        knopf("Pause")
        warteAufStatus("pausenAktiv", true)
        warteAufText("In Pause")
        knopf("Pause beenden")
        warteAufStatus("pausenAktiv", false)
        knopf("Gehen")
        warteAufStatus("eingestempelt", false)
        warteAufText("Nicht eingestempelt")

        // Die neue, abgeschlossene Buchung steht am Server und in der Liste.
        val buchung = server.abruf("api/zeiterfassung/eigene").jsonArray.first().jsonObject
        assertEquals(id, buchung.getValue("auftragId").jsonPrimitive.content)
        val beginn = buchung.getValue("beginn").jsonPrimitive.content
        val ende = buchung.getValue("ende").jsonPrimitive.content
        // The UI text is built with the app's own time formatter, so both sides format the server
        // timestamps the same way.
        warteAufText("${Formatters.uhrzeit(beginn)} – ${Formatters.uhrzeit(ende)}")
    }
}
