/*
 * Logs in through the real MainActivity with the remember toggle set, then checks that the session
 * preferences hold neither the user name nor the password as a plain value, and finally launches a
 * second MainActivity that must reach "Dienstplan" without the login form. The activities are
 * started by hand through ActivityScenario, which is why the compose rule is an empty one.
 * ErsatzUmgebung must run first, so that HsErsatzServer is listening and ErsatzKeystore is
 * registered before either activity starts.
 */
package de.pelratix.hs.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.pelratix.hs.stubs.HsErsatzServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mit „Zugangsdaten merken“ öffnet eine neue MainActivity gleich den Start; die Zugangsdaten liegen verschlüsselt. */
@RunWith(RobolectricTestRunner::class)
class GemerkteAnmeldungTest {
    private val umgebung = ErsatzUmgebung()
    private val compose = createEmptyComposeRule()

    /**
     * The outer rule sets up before the compose rule and tears down after it, so the server
     * outlives both activities.
     */
    @get:Rule
    val regeln: RuleChain = RuleChain.outerRule(umgebung).around(compose)

    /**
     * Polls the semantics tree for up to 10 s, because the login request goes over a real socket
     * to the server.
     */
    private fun warteAufText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun gemerkteAnmeldungUeberlebtDenNeustart() {
        // use closes the scenario and destroys the first activity, so the second launch cannot
        // reuse its in-memory state.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasText("Server-Adresse") and hasSetTextAction()).performTextReplacement(umgebung.server.url)
            compose.onNode(hasText("Benutzername") and hasSetTextAction()).performTextReplacement(HsErsatzServer.BENUTZER_MONTEUR)
            compose.onNode(hasText("Passwort") and hasSetTextAction()).performTextReplacement(HsErsatzServer.PASSWORT_MONTEUR)
            // onNode expects exactly one toggleable node on the login form; scrolling first makes
            // sure the click lands.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            compose.onNode(hasText("Anmelden") and !hasSetTextAction()).performClick()
            warteAufText("Dienstplan")
        }
        val gespeichert = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("hs_app_session_prefs", Context.MODE_PRIVATE).all.values.map { it.toString() }
        // Each stored value is compared as a whole string against the known user name and
        // password.
        assertFalse(gespeichert.any { it == HsErsatzServer.PASSWORT_MONTEUR || it == HsErsatzServer.BENUTZER_MONTEUR })

        // Same application, same preferences: only the remembered session can skip the form here.
        ActivityScenario.launch(MainActivity::class.java).use {
            warteAufText("Dienstplan")
            // No "Server-Adresse" node means the start screen was reached without the form being
            // shown.
            assertEquals(0, compose.onAllNodesWithText("Server-Adresse").fetchSemanticsNodes().size)
        }
    }
}
