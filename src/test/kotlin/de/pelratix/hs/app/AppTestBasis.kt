package de.pelratix.hs.app

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import de.pelratix.hs.app.util.KartenRoute
import de.pelratix.hs.stubs.ErsatzKeystore
import de.pelratix.hs.stubs.HsErsatzServer
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/**
 * Was der Host vor der App erledigt: Ersatzserver auf 127.0.0.1 starten, die Kartendienste auf ihn
 * richten, den Keystore-Ersatz anmelden und WorkManager initialisieren.
 */
class ErsatzUmgebung : ExternalResource() {
    val server = HsErsatzServer()

    public override fun before() {
        server.warteZeitMs = 2_000
        server.start()
        KartenRoute.adressDienstBasis = server.adressDienstUrl
        KartenRoute.routenDienstBasis = server.routenDienstUrl
        ErsatzKeystore.registrieren()
        // FileProvider merkt sich seine Wurzeln statisch, Robolectric gibt aber jedem Test ein neues Cache-Verzeichnis.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Robolectric gibt jedem Test eine neue Application; die alte WorkManager-Instanz gehört zur vorigen.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(ApplicationProvider.getApplicationContext<Context>(), Configuration.Builder().build())
    }

    public override fun after() = server.stop()
}

/** Basis der Job-Tests: die echte MainActivity gegen den Ersatzserver. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTestBasis {
    val umgebung = ErsatzUmgebung()
    val server get() = umgebung.server
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val regeln: RuleChain = RuleChain.outerRule(umgebung).around(compose)

    /** Ob gerade ein Knoten mit [text] zu sehen ist. */
    fun zeigt(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Wartet, bis ein Knoten mit [text] erscheint (Netzaufrufe laufen echt auf Dispatchers.IO). */
    fun warteAufText(text: String, substring: Boolean = false, ms: Long = 10_000) {
        compose.waitUntil(ms) { zeigt(text, substring) }
    }

    /** Füllt das Anmeldeformular aus (mit [merken] „Zugangsdaten merken“) und meldet an; wartet auf den Start. */
    fun anmelden(
        benutzer: String = HsErsatzServer.BENUTZER_MONTEUR,
        passwort: String = HsErsatzServer.PASSWORT_MONTEUR,
        warten: Boolean = true,
        merken: Boolean = false,
        adresse: String = server.url,
    ) {
        eingeben("Server-Adresse", adresse)
        eingeben("Benutzername", benutzer)
        eingeben("Passwort", passwort)
        if (merken) compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNode(hasText("Anmelden") and !hasSetTextAction()).performClick()
        if (warten) warteAufText("Dienstplan")
    }

    /** Ersetzt den Text des Eingabefelds mit der Beschriftung [feld]. */
    fun eingeben(feld: String, text: String) {
        compose.onNode(hasText(feld) and hasSetTextAction()).performTextReplacement(text)
    }
}
