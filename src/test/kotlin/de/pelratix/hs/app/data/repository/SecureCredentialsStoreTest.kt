/*
 * Checks that SecureCredentialsStore gives back, after a round trip, the text it encrypted, and
 * that the encrypted form differs from it.
 */
package de.pelratix.hs.app.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.pelratix.hs.stubs.ErsatzKeystore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureCredentialsStoreTest {

    @Test
    fun `verschluesselter Text laesst sich wieder entschluesseln`() {
        // The keystore replacement has to be registered before the first encryption.
        ErsatzKeystore.registrieren()
        val context = ApplicationProvider.getApplicationContext<Context>()

        // !! fails the test if encryption returns null.
        val geheim = SecureCredentialsStore.verschluesseln(context, "geheim")!!
        assertNotEquals("geheim", geheim)
        assertEquals("geheim", SecureCredentialsStore.entschluesseln(context, geheim))
    }
}
