package de.pelratix.hs.app.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import de.pelratix.hs.app.AppTestBasis
import de.pelratix.hs.app.util.LokaleBilderStore
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Ein kleines JPEG, wie es Kamera oder Galerie liefern. */
internal fun testJpeg(): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

class BerichtAnlegenScreenTest : AppTestBasis() {

    @Test
    fun berichtMitMaterialUndVorherBildAnlegen() {
        val id = server.auftragIdZu("Heizung verliert Druck")
        // Wie nach einer Aufnahme auf dem Vorher-Bilder-Screen: das Bild liegt lokal.
        val store = LokaleBilderStore(ApplicationProvider.getApplicationContext<Context>())
        store.hinzufuegen(id, testJpeg())
        anmelden()
        auftragOeffnen("Heizung verliert Druck")

        knopf("Anlegen")
        warteAufText("Auftragsbericht speichern")
        eingeben("Stunden", "1,5")
        compose.onAllNodesWithText("+").onFirst().performScrollTo().performClick()
        knopf("Auftragsbericht speichern")
        warteAufText("Bilder zum Bericht")

        val bericht = server.abruf("api/auftraege/$id/montageberichte").jsonArray.single().jsonObject
        assertEquals(1.5, bericht.getValue("stunden").jsonPrimitive.double, 0.0)
        assertEquals(1, bericht.getValue("anzahlVorher").jsonPrimitive.int)
        val imBericht = server.abruf("api/auftraege/$id/materialien").jsonArray
            .filter { it.jsonObject.getValue("imBericht").jsonPrimitive.boolean }
        assertEquals("Kupferrohr 15 mm", imBericht.single().jsonObject.getValue("bezeichnung").jsonPrimitive.content)
        assertTrue(store.liste(id).isEmpty())
    }
}
