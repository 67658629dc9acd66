/*
 * Tests creating a report with hours, one material item and a before-photo from the gallery, all
 * through the UI. The gallery pick is answered with a FileProvider content URI to a small JPEG
 * from testJpeg. After saving, the test reads the report and materials back from the server and
 * checks that LokaleBilderStore holds no images for the order.
 */
package de.pelratix.hs.app.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import de.pelratix.hs.app.AppTestBasis
import de.pelratix.hs.app.util.LokaleBilderStore
import java.io.ByteArrayOutputStream
import java.io.File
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
    // A 16×16 ARGB bitmap is compressed as JPEG at quality 90 into the stream.
    Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
}.toByteArray()

class BerichtAnlegenScreenTest : AppTestBasis() {

    @Test
    fun berichtMitMaterialUndVorherBildAnlegen() {
        // The order id is fetched first, so the server records can be read afterwards.
        val id = server.auftragIdZu("Heizung verliert Druck")
        anmelden()
        auftragOeffnen("Heizung verliert Druck")

        // Vorher-Bild aus der Galerie: die Auswahl liefert eine content://-Adresse, die Kachel zeigt das dekodierte Bild.
        knopf("Aufnehmen")
        knopf("Galerie", rollen = false)
        // The file is written below the activity's cache directory, and its parent directories are
        // created first.
        val bild = File(compose.activity.cacheDir, "shared/vorher.jpg").apply { parentFile!!.mkdirs(); writeBytes(testJpeg()) }
        // Answers the gallery request with a content URI for the file, as a real picker would.
        ergebnisLiefern { Intent().setData(FileProvider.getUriForFile(compose.activity, "de.pelratix.hs.app.fileprovider", bild)) }
        warteAufText("1 Vorher-Bild")
        // The tile's content description appears only once the image has been decoded.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Vorher-Bild").fetchSemanticsNodes().isNotEmpty() }
        knopf("Fertig", rollen = false)

        knopf("Anlegen")
        warteAufText("Auftragsbericht speichern")
        eingeben("Stunden", "1,5")
        // The first "+" adds one material item to the report.
        compose.onAllNodesWithText("+").onFirst().performScrollTo().performClick()
        knopf("Auftragsbericht speichern")
        warteAufText("Bilder zum Bericht")

        // single() also asserts that exactly one report exists for the order.
        val bericht = server.abruf("api/auftraege/$id/montageberichte").jsonArray.single().jsonObject
        assertEquals(1.5, bericht.getValue("stunden").jsonPrimitive.double, 0.0)
        assertEquals(1, bericht.getValue("anzahlVorher").jsonPrimitive.int)
        // Keeps only the materials marked as part of the report; exactly one must remain.
        val imBericht = server.abruf("api/auftraege/$id/materialien").jsonArray
            .filter { it.jsonObject.getValue("imBericht").jsonPrimitive.boolean }
        assertEquals("Kupferrohr 15 mm", imBericht.single().jsonObject.getValue("bezeichnung").jsonPrimitive.content)
        // No images for the order may remain in the local store after the report is saved.
        assertTrue(LokaleBilderStore(compose.activity).liste(id).isEmpty())
    }
}
