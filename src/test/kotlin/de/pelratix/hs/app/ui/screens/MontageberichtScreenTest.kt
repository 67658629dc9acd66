/*
 * Tests the assembly-report screens of an order against the stub server: fitter and customer
 * signatures, editing hours and text, downloading a PDF and uploading an after photo. Each test
 * first calls berichteOeffnen, which creates one report on the server and stores the order id in
 * the lateinit field. bericht() then reads that report back and requires it to be the only one for
 * the order. Signatures are drawn with a horizontal swipe on the tagged signature field, and
 * results are checked on the server as well as in the UI.
 */
package de.pelratix.hs.app.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import de.pelratix.hs.app.AppTestBasis
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MontageberichtScreenTest : AppTestBasis() {

    /**
     * Set by berichteOeffnen; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var auftrag: String

    /** Legt einen Bericht zum Auftrag „Heizung“ an, meldet an und öffnet die Berichtsliste. */
    private fun berichteOeffnen() {
        auftrag = server.auftragIdZu("Heizung verliert Druck")
        server.berichtAnlegen(auftrag, "Druck geprüft")
        anmelden()
        auftragOeffnen("Heizung verliert Druck")
        // Several nodes can carry the text "Berichte", so the first is taken and scrolled into
        // view.
        compose.onAllNodesWithText("Berichte").onFirst().performScrollTo().performClick()
        warteAufText("Druck geprüft")
    }

    /** Knopf der Berichtskarte; per Semantik geklickt, weil der FAB auf dem kleinen Testbildschirm darüber liegen kann. */
    private fun karte(text: String) =
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * single() throws if the order has zero or several reports, which ties every check to the
     * report created in setup.
     */
    private fun bericht(): JsonObject = server.abruf("api/auftraege/$auftrag/montageberichte").jsonArray.single().jsonObject
    private fun JsonObject.text(feld: String) = getValue(feld).jsonPrimitive.content

    private fun unterschreiben() {
        // A swipe from the left edge to the right edge through the centre draws a stroke, so the
        // field has something to save.
        compose.onNodeWithTag("Unterschriftsfeld").performScrollTo().performTouchInput { swipe(centerLeft, centerRight) }
        knopf("Speichern", rollen = false)
    }

    @Test
    fun monteurUndKundeUnterschreiben() {
        berichteOeffnen()

        karte("Monteur")
        warteAufText("Jonas Keller")
        unterschreiben()
        // Waits for the server flag before reading the stored signer name.
        compose.waitUntil(10_000) { bericht().getValue("unterschrieben").jsonPrimitive.boolean }
        assertEquals("Jonas Keller", bericht().text("unterschriftName"))
        warteAufText("Unterschrift gespeichert.")
        // Advances the test clock by 2 s; the confirmation must still be present afterwards.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("Unterschrift gespeichert.").assertExists()

        karte("Kunde")
        compose.onNodeWithText("Kunde unterschreibt").performClick()
        // Choosing another person opens a name field, and that name must end up as the
        // counter-signer name.
        compose.onNodeWithText("Andere Person …").performScrollTo().performClick()
        eingeben("Name der Person", "Max Brandt")
        unterschreiben()
        compose.waitUntil(10_000) { bericht().getValue("gegenUnterschrieben").jsonPrimitive.boolean }
        assertEquals("Max Brandt", bericht().text("gegenName"))
    }

    @Test
    fun berichtBearbeiten() {
        berichteOeffnen()

        karte("Bearbeiten")
        eingeben("Stunden (z. B. 7,5)", "2,5")
        eingeben("Beschreibung", "Ausdehnungsgefäß getauscht")
        knopf("Speichern", rollen = false)
        warteAufText("Ausdehnungsgefäß getauscht")

        // The value typed with a German decimal comma must reach the server as 2.5, compared with
        // zero tolerance.
        assertEquals(2.5, bericht().getValue("stunden").jsonPrimitive.double, 0.0)
        assertEquals("Ausdehnungsgefäß getauscht", bericht().text("beschreibung"))
    }

    @Test
    fun pdfHerunterladenUndOeffnen() {
        berichteOeffnen()

        karte("Download")
        compose.onNodeWithText("Kundenbericht als PDF – mit Bildern").performClick()

        // Drains the activity's started intents until a chooser turns up. Other intents are
        // dropped, and the inner loop breaks on an empty queue so waitUntil can poll again.
        var auswahl: Intent? = null
        compose.waitUntil(10_000) {
            while (auswahl == null) {
                val gestartet = shadowOf(compose.activity).nextStartedActivity ?: break
                if (gestartet.action == Intent.ACTION_CHOOSER) auswahl = gestartet
            }
            auswahl != null
        }
        val ansehen = auswahl!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, ansehen.action)
        // The shared file is found by the content Uri's last path segment inside the cache's
        // shared folder.
        val datei = File(File(compose.activity.cacheDir, "shared"), ansehen.data!!.lastPathSegment!!)
        assertTrue(datei.name.endsWith(".pdf"))
        // Every PDF file begins with the ASCII bytes %PDF, so the first four bytes show the
        // download is a real PDF.
        assertEquals("%PDF", datei.readBytes().copyOf(4).decodeToString())
    }

    @Test
    fun nachherBildHochladen() {
        berichteOeffnen()

        karte("Bilder")
        warteAufText("Nachher (0)")
        // Index 2 is the third "Foto" button in node order; the test relies on it belonging to the
        // after section.
        compose.onAllNodesWithText("Foto")[2].performScrollTo().performClick()

        // Die Kamera-App legt das Foto unter der übergebenen Adresse ab und meldet RESULT_OK.
        ergebnisLiefern(MediaStore.ACTION_IMAGE_CAPTURE) { aufnahme ->
            val ziel = aufnahme.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // Writes the JPEG under the output Uri's last path segment in the cache's capture
            // folder, as a camera app would fill that Uri.
            File(File(compose.activity.cacheDir, "capture"), ziel.lastPathSegment!!).writeBytes(testJpeg())
            Intent()
        }

        warteAufText("Nachher (1)")
        val bid = bericht().text("id")
        val bilder = server.abruf("api/auftraege/$auftrag/montageberichte/$bid/bilder").jsonArray
        // Exactly one image may exist, and its type must be NACHHER.
        assertEquals("NACHHER", bilder.single().jsonObject.text("typ"))
    }
}
