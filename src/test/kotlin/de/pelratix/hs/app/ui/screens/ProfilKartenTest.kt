/*
 * Checks the profile tab on a tall screen by saving address data and changing the password. Saved
 * data are read back from the stub server as the fitter, and the phone number, which is never
 * edited, must survive the save. The password test first fails with a wrong current password. It
 * then succeeds and proves the change with a basic-auth request that uses the new password.
 */
package de.pelratix.hs.app.ui.screens

import de.pelratix.hs.app.AppTestBasis
import de.pelratix.hs.stubs.HsErsatzServer
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2400dp")
class ProfilKartenTest : AppTestBasis() {

    /**
     * Null when the field is missing from the JSON object.
     */
    private fun stammdaten(feld: String) =
        server.abruf("api/benutzer/mich/stammdaten").jsonObject[feld]?.jsonPrimitive?.content

    @Test
    fun stammdatenSpeichern() {
        anmelden()
        tabOeffnen("Profil")
        warteAufText("Am Lindenhofe 4")
        eingeben("Straße", "Marktstraße 9")
        eingeben("PLZ", "30880")
        eingeben("Ort", "Laatzen")
        knopf("Speichern")
        // Polls until the last edited field reaches the server, then checks the others in one
        // pass.
        compose.waitUntil(10_000) { stammdaten("ort") == "Laatzen" }
        assertEquals("Marktstraße 9", stammdaten("strasse"))
        assertEquals("30880", stammdaten("plz"))
        assertEquals("0170 5550117", stammdaten("telefon"))
        warteAufText("Profil gespeichert.")
    }

    @Test
    fun passwortAendernUndFalschesAktuellesPasswort() {
        anmelden()
        tabOeffnen("Profil")
        eingeben("Aktuelles Passwort", "falsch")
        eingeben("Neues Passwort", "neuGeheim7")
        knopf("Ändern")
        warteAufText("Das aktuelle Passwort ist falsch.")

        // Only the current password is typed again; the new-password field still holds the value
        // from the first attempt.
        eingeben("Aktuelles Passwort", HsErsatzServer.PASSWORT_MONTEUR)
        knopf("Ändern")
        warteAufText("Passwort geändert.", substring = true)
        val anfrage = Request.Builder().url(server.url + "api/benutzer/mich")
            .header("Authorization", Credentials.basic(HsErsatzServer.BENUTZER_MONTEUR, "neuGeheim7")).build()
        // A 200 response under the new password shows the server stored the change.
        assertEquals(200, OkHttpClient().newCall(anfrage).execute().use { it.code })
    }
}
