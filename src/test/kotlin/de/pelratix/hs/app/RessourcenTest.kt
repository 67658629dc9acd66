/*
 * Checks that R.string.app_name has the expected fixed id and resolves to the app name, and that
 * both drawables load.
 */
package de.pelratix.hs.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Die Ressourcen, die der Code nutzt, sind unter den Ids der handgeschriebenen R.java zu finden. */
@RunWith(RobolectricTestRunner::class)
class RessourcenTest {

    @Test
    fun ressourcenUnterDenIdsDerRJava() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The id is compared as a literal, so any renumbering of R.string.app_name fails here,
        // before a lookup is even tried.
        assertEquals(0x7f0a0003, R.string.app_name)
        assertEquals("HS Service", context.getString(R.string.app_name))
        assertNotNull(context.getDrawable(R.drawable.ic_notification))
        assertNotNull(context.getDrawable(R.drawable.logo_icon))
    }
}
