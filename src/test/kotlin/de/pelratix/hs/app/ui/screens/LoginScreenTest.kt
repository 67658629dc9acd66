/*
 * Checks the login form in five cases: a normal login that shows the user's own orders, and a bare
 * host and port without a scheme. It also covers a missing user name, a wrong password, and a
 * second factor for the manager account. When the roster tab label is absent, this serves as proof
 * that the app stayed on the login form.
 */
package de.pelratix.hs.app.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import de.pelratix.hs.app.AppTestBasis
import de.pelratix.hs.stubs.HsErsatzServer
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginScreenTest : AppTestBasis() {

    /**
     * Matches the button labelled "Anmelden" but not a text field whose content or label contains
     * the same word.
     */
    private fun anmeldenKlicken() = compose.onNode(hasText("Anmelden") and !hasSetTextAction()).performClick()

    /**
     * True when no node has the text; it checks once and does not wait.
     */
    private fun fehlt(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty()

    @Test
    fun anmeldenZeigtDieEigenenAuftraege() {
        anmelden()
        warteAufText("Heizung verliert Druck", substring = true)
    }

    /** Nur die Domain, wie nach einem Abmelden angezeigt: der https-Versuch endet in Sekunden, dann meldet http an. */
    @Test
    fun domainOhneSchemaMeldetUeberHttpAn() {
        // Loopback address and the server port, written without any scheme.
        anmelden(adresse = "127.0.0.1:${server.port}")
    }

    @Test
    fun leererBenutzernameMeldetUndBleibtImFormular() {
        eingeben("Server-Adresse", server.url)
        eingeben("Passwort", HsErsatzServer.PASSWORT_MONTEUR)
        anmeldenKlicken()
        warteAufText("Bitte Benutzernamen eingeben")
        compose.onNode(hasText("Anmelden") and !hasSetTextAction()).assertExists()
        assertTrue(fehlt("Dienstplan"))
    }

    @Test
    fun falschesPasswortMeldetUndZweiterFaktorMeldetAn() {
        // The helper does not wait for a logged-in screen here, since this attempt must fail.
        anmelden(passwort = "falsch", warten = false)
        warteAufText("Benutzername oder Passwort falsch", substring = true)
        assertTrue(fehlt("Dienstplan"))

        anmelden(HsErsatzServer.BENUTZER_CHEF, HsErsatzServer.PASSWORT_CHEF, warten = false)
        warteAufText("Code der Authenticator-App")
        eingeben("Code der Authenticator-App", HsErsatzServer.MFA_CODE)
        // After the code is entered, the same login button submits the second factor.
        anmeldenKlicken()
        warteAufText("Dienstplan")
    }
}
