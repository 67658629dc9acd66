/*
 * Uploads a file to an order's documents and opens it again. The file picker is answered by
 * handing the activity a file Uri for a text file written into the cache beforehand. The test then
 * waits until the stub server lists a document with the entered description, and only then checks
 * the UI. Opening the document must start a chooser that wraps an ACTION_VIEW intent whose content
 * Uri belongs to the app's FileProvider. The file's bytes must arrive unchanged in the cache's
 * shared folder.
 */
package de.pelratix.hs.app.ui.screens

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.pelratix.hs.app.AppTestBasis
import java.io.File
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Ohne Größen-Qualifier: mit ihnen friert Robolectric bei Dialogen mit Textfeld ein (robolectric#8460). */
class DokumenteScreenTest : AppTestBasis() {

    @Test
    fun hochladenUndOeffnen() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The order id is fetched from the stub server before login, so the server-side document
        // query below can name it.
        val id = server.auftragIdZu("Heizung verliert Druck")
        // Known content, compared at the end with the copy handed to the viewer.
        val datei = File(app.cacheDir, "aufmass.txt").apply { writeText("Aufmaß Heizungsraum") }
        anmelden()
        warteAufText("Heizung verliert Druck", substring = true)
        compose.onNodeWithText("Heizung verliert Druck", substring = true).performClick()
        knopf("Dokumente")
        warteAufText("Auftragsblatt", substring = true)

        // Die Dateiauswahl bekommt die Datei zurück, wie das System sie liefern würde.
        compose.onNodeWithContentDescription("Dokument hochladen").performClick()
        // Runs on the UI thread because the result is delivered to the activity; the request must
        // be ACTION_GET_CONTENT or the assertion fails.
        compose.runOnUiThread {
            val aktivitaet = shadowOf(compose.activity)
            val anfrage = aktivitaet.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, anfrage.intent.action)
            aktivitaet.receiveResult(anfrage.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(datei)))
        }
        warteAufText("aufmass.txt")
        eingeben("Beschreibung (optional)", "Aufmaß vom Termin")
        knopf("Hochladen", rollen = false)
        // Polls the server, not the UI, so the upload is known to have reached it; fails after 10
        // s.
        compose.waitUntil(10_000) {
            server.abruf("api/auftraege/$id/dokumente").jsonArray.any {
                it.jsonObject["beschreibung"]?.jsonPrimitive?.content == "Aufmaß vom Termin"
            }
        }
        warteAufText("Aufmaß vom Termin")

        // Öffnen: die geladenen Bytes gehen über den FileProvider an eine Ansicht-App.
        compose.onNodeWithText("aufmass.txt").performClick()
        // Started intents are gathered from both the application and the activity shadow, because
        // the chooser may be started through either one.
        val gestartet = mutableListOf<Intent>()
        compose.waitUntil(10_000) {
            // generateSequence stops at the first null, so each poll drains the whole queue into
            // the list.
            generateSequence { shadowOf(app).nextStartedActivity }.toCollection(gestartet)
            generateSequence { shadowOf(compose.activity).nextStartedActivity }.toCollection(gestartet)
            gestartet.any { it.action == Intent.ACTION_CHOOSER }
        }
        // The untyped getParcelableExtra is deprecated but still returns the wrapped intent.
        @Suppress("DEPRECATION")
        val ansehen = gestartet.first { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, ansehen.action)
        assertTrue(ansehen.data.toString().startsWith("content://de.pelratix.hs.app.fileprovider/"))
        // The shared copy keeps the file name, so it can be read back under the same name.
        assertEquals("Aufmaß Heizungsraum", File(app.cacheDir, "shared/aufmass.txt").readText())
    }
}
