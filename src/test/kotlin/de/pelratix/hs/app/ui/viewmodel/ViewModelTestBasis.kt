/*
 * Base for view-model tests. Before each test it starts the stub server and saves a fitter login
 * for it in a new SessionManager with remember off, and after each test it stops the server.
 * warteBis alternates between draining the main looper and checking the condition, sleeping 20 ms
 * between rounds and failing after the timeout.
 */
package de.pelratix.hs.app.ui.viewmodel

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import de.pelratix.hs.app.data.repository.SessionManager
import de.pelratix.hs.stubs.HsErsatzServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Ersatzserver, als Monteur angemeldete Sitzung und ein Warten, das den Main-Looper laufen lässt. */
@RunWith(RobolectricTestRunner::class)
abstract class ViewModelTestBasis {
    /**
     * JUnit creates a new instance per test, so each test gets its own server.
     */
    val server = HsErsatzServer()
    lateinit var session: SessionManager

    @Before
    fun anmelden() {
        server.start()
        session = SessionManager(ApplicationProvider.getApplicationContext())
        session.saveLogin(server.url, HsErsatzServer.BENUTZER_MONTEUR, HsErsatzServer.PASSWORT_MONTEUR, remember = false)
    }

    @After
    fun stoppen() = server.stop()

    /** Lässt den Main-Looper laufen, bis [bedingung] gilt (Netzaufrufe laufen echt auf Dispatchers.IO). */
    fun warteBis(ms: Long = 10_000, bedingung: () -> Boolean) {
        val ende = System.currentTimeMillis() + ms
        while (true) {
            // Runs everything queued on the main looper, so results posted there are visible
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle()
            if (bedingung()) return
            // check throws IllegalStateException with this message once the deadline has passed.
            check(System.currentTimeMillis() < ende) { "Bedingung nicht erfüllt nach $ms ms" }
            Thread.sleep(20)
        }
    }
}
