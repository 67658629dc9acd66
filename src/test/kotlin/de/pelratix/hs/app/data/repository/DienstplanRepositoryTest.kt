/*
 * Checks that DienstplanRepository reports a login the server rejects as a DienstplanApiException
 * carrying the HTTP status 401.
 */
package de.pelratix.hs.app.data.repository

import androidx.test.core.app.ApplicationProvider
import de.pelratix.hs.stubs.HsErsatzServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DienstplanRepositoryTest {

    private val server = HsErsatzServer()

    @Before
    fun starten() { server.start() }

    @After
    fun stoppen() = server.stop()

    @Test
    fun `abgewiesene Anmeldung liefert DienstplanApiException 401`() = runBlocking {
        val session = SessionManager(ApplicationProvider.getApplicationContext())
        // The token "abgelaufen" is stored as the credential, and the server does not accept it.
        session.saveLogin(server.url, HsErsatzServer.BENUTZER_MONTEUR, "abgelaufen", remember = false)

        val fehler = DienstplanRepository(session).getWoche(LocalDate.of(2024, 5, 13)).exceptionOrNull()
        // Should the result succeed (null) or fail with another exception type, the cast fails
        // before the assertion does.
        assertEquals(401, (fehler as DienstplanApiException).statusCode)
    }
}
