package de.pelratix.hs.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import de.pelratix.hs.app.notifications.BenachrichtigungsDienst
import de.pelratix.hs.app.notifications.PollingScheduler
import de.pelratix.hs.stubs.HsErsatzServer
import java.io.File
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Die Jobs neben den Bildschirmen: Hintergrund-Meldungen, Selbst-Update, Karte und Sitzungsende. */
class NebenjobsTest : AppTestBasis() {

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun neueMeldungenWerdenZuSystembenachrichtigungen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Das Gerät ist online: WorkManager verlangt ein geprüftes Netz (NetworkType.CONNECTED).
        val netz = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(netz).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        ))
        shadowOf(netz).setNetworkCapabilities(netz.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        anmelden(merken = true)
        // Die gemerkte Anmeldung plant den Worker; sein erster Lauf merkt sich nur den Rückstand.
        warteBis {
            WorkManager.getInstance(app).getWorkInfosByTag("benachrichtigungen").get().any { it.state == WorkInfo.State.SUCCEEDED }
        }
        server.benachrichtigen(HsErsatzServer.BENUTZER_MONTEUR, "Neuer Auftrag", "Bitte bis Freitag")
        PollingScheduler.starte(app)
        warteAufBenachrichtigung("Neuer Auftrag")

        // Ohne Worker liefert nur noch der Long-Poll des Dienstes, den die Anmeldung gestartet hat.
        PollingScheduler.stoppe(app)
        val start = shadowOf(app).nextStartedService
        assertEquals(BenachrichtigungsDienst::class.java.name, start.component?.className)
        val dienst = Robolectric.buildService(BenachrichtigungsDienst::class.java, start).create().startCommand(0, 1)
        try {
            // Erst wenn der Dienst nach seinem Abgleich im Long-Poll wartet, kommt die Meldung.
            warteBis { server.longPollWartet }
            server.benachrichtigen(HsErsatzServer.BENUTZER_MONTEUR, "Termin verschoben", "Neu: 14 Uhr")
            warteAufBenachrichtigung("Termin verschoben")
        } finally {
            dienst.destroy()
        }
    }

    /** Wartet auf [bedingung]; die Hauptschleife läuft dabei weiter (WorkManager setzt seine Läufe dort fort). */
    private fun warteBis(bedingung: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        bedingung()
    }

    /** Wartet auf eine Systembenachrichtigung mit [titel] im Kanal der Meldungen. */
    private fun warteAufBenachrichtigung(titel: String) = warteBis {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any {
            it.channelId == "hausservice_desk_meldungen" && it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == titel
        }
    }

    @Test
    fun selbstUpdatePrueftUndUebergibtDieApkDemInstaller() {
        anmelden()
        // Was das Gerät über die installierte App und die geladene APK wüsste.
        val signatur = arrayOf(Signature("cafe"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = app.packageName; versionName = BuildConfig.VERSION_NAME
            longVersionCode = BuildConfig.VERSION_CODE.toLong()
            @Suppress("DEPRECATION") signatures = signatur
        })
        val apk = File(app.cacheDir, "updates/hs-app-${HsErsatzServer.UPDATE_VERSION}.apk.part")
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply {
            packageName = app.packageName; versionName = HsErsatzServer.UPDATE_VERSION
            longVersionCode = BuildConfig.VERSION_CODE + 100L
            @Suppress("DEPRECATION") signatures = signatur
        })
        compose.onNodeWithText("Profil").performClick()
        compose.onNodeWithText("Nach Updates suchen").performScrollTo().performClick()
        warteAufText("${HsErsatzServer.UPDATE_VERSION} ist verfügbar.", substring = true)
        // Erst nach der angestoßenen Prüfung ist „Herunterladen“ wieder bedienbar.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Herunterladen") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Herunterladen").performScrollTo().performClick()
        warteAufText("Installieren")
        compose.onNodeWithText("Installieren").performScrollTo().performClick()
        compose.waitForIdle()
        // Ohne Erlaubnis für unbekannte Quellen führt der Weg über die Einstellungen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertTrue(File(app.cacheDir, "updates/hs-app-${HsErsatzServer.UPDATE_VERSION}.apk").isFile)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun routeInDerAppUndExterneKarte() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val orte = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        orte.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        orte.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.37; longitude = 9.73; time = System.currentTimeMillis()
        })
        anmelden()
        warteAufText("Heizung verliert Druck", substring = true)
        compose.onNodeWithText("Heizung verliert Druck", substring = true).performClick()
        // Mit erteilter Freigabe mehrmals hin und zurück: jedes Mal Ziel und Route, nie ein Fehler der abgebrochenen Suche.
        repeat(8) { runde ->
            if (runde > 0) compose.onNodeWithContentDescription("Zurück").performClick()
            warteAufText("Navigation")
            compose.onNodeWithText("Navigation").performScrollTo().performClick()
            // Fertig: der Fehler oder die Karte ohne laufenden Schritt („… wird bestimmt …“).
            compose.waitUntil(20_000) {
                // Die Uhr der Komposition springt, während ein Schritt läuft; die Fristen der Karte gelten nach der Wanduhr.
                if (zeigt(" …", substring = true)) compose.mainClock.advanceTimeBy(30_000)
                zeigt("Stattdessen in Karten-App", substring = true) ||
                    zeigt("In Google Maps navigieren?", substring = true) && !zeigt(" …", substring = true)
            }
            assertFalse(zeigt("Stattdessen in Karten-App", substring = true))
            assertTrue(zeigt(" km · ca. ", substring = true) && zeigt("1. ", substring = true))
        }
        compose.onNodeWithText("In Google Maps navigieren?").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun einAbgelehnterDienstplanMeldetAbUndZeigtDieAnmeldung() {
        anmelden()
        // Das Passwort ändert sich auf dem Server: der nächste Abruf des Dienstplans bekommt 401.
        val antwort = OkHttpClient().newCall(
            Request.Builder().url(server.url + "api/benutzer/mich/passwort")
                .header("Authorization", Credentials.basic(HsErsatzServer.BENUTZER_MONTEUR, HsErsatzServer.PASSWORT_MONTEUR))
                .post("""{"aktuellesPasswort":"${HsErsatzServer.PASSWORT_MONTEUR}","neuesPasswort":"anders123"}""".toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute()
        assertTrue(antwort.isSuccessful)
        compose.onNodeWithText("Dienstplan").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Dienstplan").fetchSemanticsNodes().size > 1 }
        compose.onNodeWithContentDescription("Aktualisieren").performClick()
        warteAufText("Server-Adresse")
    }
}
