/*
 * Calls AuftragRepository directly against HsErsatzServer, without any UI. Before each test a new
 * server is started and a SessionManager and repository are built on the Robolectric application;
 * after each test the server stops. runBlocking turns the suspend calls into plain blocking calls.
 * Each call returns a Result: success is checked with isSuccess, and failures by the type or
 * message of exceptionOrNull.
 */
package de.pelratix.hs.app.data.repository

import androidx.test.core.app.ApplicationProvider
import de.pelratix.hs.stubs.HsErsatzServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Anmelderegeln von [AuftragRepository] gegen den Ersatzserver. */
@RunWith(RobolectricTestRunner::class)
class AnmeldungTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own server object.
     */
    private val server = HsErsatzServer()
    private lateinit var session: SessionManager
    private lateinit var repository: AuftragRepository

    @Before
    fun starten() {
        server.start()
        session = SessionManager(ApplicationProvider.getApplicationContext())
        repository = AuftragRepository(session)
    }

    @After
    fun stoppen() = server.stop()

    @Test
    fun `richtiges Passwort meldet an, falsches wird abgewiesen`() = runBlocking {
        assertTrue(repository.checkConnection(server.url, HsErsatzServer.BENUTZER_MONTEUR, HsErsatzServer.PASSWORT_MONTEUR).isSuccess)

        // The message is compared exactly, so a change in wording on either side breaks this test.
        val falsch = repository.checkConnection(server.url, HsErsatzServer.BENUTZER_MONTEUR, "falsch").exceptionOrNull()
        assertEquals("Benutzername oder Passwort falsch.", falsch?.message)
    }

    @Test
    fun `zweiter Faktor liefert ein Token, mit dem spaetere Aufrufe gelingen`() = runBlocking {
        val erst = repository.checkConnection(server.url, HsErsatzServer.BENUTZER_CHEF, HsErsatzServer.PASSWORT_CHEF)
        // The account behind BENUTZER_CHEF needs a second factor, so password alone ends in
        // MfaErforderlichException instead of success.
        assertTrue(erst.exceptionOrNull() is MfaErforderlichException)

        val token = repository.anmeldenMitCode(server.url, HsErsatzServer.BENUTZER_CHEF, HsErsatzServer.PASSWORT_CHEF, HsErsatzServer.MFA_CODE).getOrThrow()
        // The token is only checked for its prefix; its other characters are left unchecked.
        assertTrue(token.startsWith("hskat_"))

        // The token is saved in the password's place, with remember = false, so the following call
        // authenticates through the session alone.
        session.saveLogin(server.url, HsErsatzServer.BENUTZER_CHEF, token, remember = false)
        assertTrue(repository.getAuftraege(nurEigene = true).isSuccess)
    }

    @Test
    fun `Fehlertext kommt aus dem fehler-Feld der Serverantwort`() = runBlocking {
        // The code "000000" is expected to be rejected, and the text shown is the server's own
        // wording.
        val fehler = repository.anmeldenMitCode(server.url, HsErsatzServer.BENUTZER_CHEF, HsErsatzServer.PASSWORT_CHEF, "000000").exceptionOrNull()
        assertEquals("Der Code ist ungültig.", fehler?.message)
    }

    @Test
    fun `nicht erreichbarer Server meldet ServerNichtErreichbar`() = runBlocking {
        // Port 1 on loopback, where the test expects no listener, so the connection fails before
        // any HTTP exchange.
        val fehler = repository.checkConnection("http://127.0.0.1:1/", HsErsatzServer.BENUTZER_MONTEUR, HsErsatzServer.PASSWORT_MONTEUR).exceptionOrNull()
        assertTrue(fehler is ServerNichtErreichbar)
    }
}
