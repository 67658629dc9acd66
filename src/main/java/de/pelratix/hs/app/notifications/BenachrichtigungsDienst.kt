/*
 * Keeps new messages arriving promptly by running a foreground service. Its coroutine loop
 * repeatedly calls the server's `warten` long-poll and hands new items to BenachrichtigungsHelper.
 * onStartCommand first puts the service in the foreground, then checks login and the user setting,
 * and launches at most one loop into a service-owned IO scope. The loop also runs a full
 * reconciliation through BenachrichtigungsMonitor at startup and every ABGLEICH_MS, and it backs
 * off exponentially on failures. onDestroy cancels the scope, which ends the loop, and the
 * companion functions start and stop the service from elsewhere.
 */
package de.pelratix.hs.app.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import de.pelratix.hs.app.MainActivity
import de.pelratix.hs.app.R
import de.pelratix.hs.app.data.api.HsApiProvider
import de.pelratix.hs.app.data.repository.BenachrichtigungRepository
import de.pelratix.hs.app.data.repository.SessionManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Hält eine dauerhafte Verbindung zum Server, um **neue Meldungen sofort**
 * anzuzeigen. Der Dienst fragt den Server per *Long-Polling* (`warten`) und
 * zeigt neu eingegangene Meldungen an.
 *
 * Läuft als Foreground-Service mit dauerhafter Benachrichtigung. Beim
 * Hochfahren und danach regelmäßig wird zusätzlich ein voller Abgleich
 * durchgeführt; gemeldet wird nur, was noch nicht angezeigt wurde.
 */
class BenachrichtigungsDienst : Service() {

    /**
     * Lives as long as the service and is cancelled in onDestroy, which also cancels the loop
     * running in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var schleife: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel must exist before the foreground notification is posted on it, and repeating
        // the call on every start does no harm.
        kanalAnlegen()
        // Sofort in den Vordergrund wechseln.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            dauerhafteBenachrichtigung(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            else 0,
        )

        val sessionManager = SessionManager(applicationContext)
        // This check comes after startForeground because a service launched via
        // startForegroundService must enter the foreground promptly, even if it then stops right
        // away.
        if (!sessionManager.isLoggedIn || !Einstellungen.sofortBenachrichtigungen(this)) {
            // Nicht (mehr) sinnvoll: Dienst beenden.
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating a service that has nothing to do.
            return START_NOT_STICKY
        }

        // Schleife nur starten, wenn noch keine läuft (mehrfache
        // startForegroundService()-Aufrufe sollen keine zweite Verbindung öffnen).
        if (schleife?.isActive != true) {
            schleife = scope.launch { warteSchleife(sessionManager) }
        }
        // START_STICKY lets the system recreate the service after killing it, and onStartCommand
        // then runs again and repeats the login and setting checks.
        return START_STICKY
    }

    private suspend fun warteSchleife(sessionManager: SessionManager) {
        val repository = BenachrichtigungRepository(sessionManager)

        // Beim Hochfahren ein Mal den vollen Abgleich.
        BenachrichtigungsHelper.zeige(
            applicationContext,
            BenachrichtigungsMonitor.abgleichen(applicationContext, repository),
        )
        // Taken after the startup reconciliation, so the first periodic one follows roughly
        // ABGLEICH_MS later.
        var letzterAbgleich = System.currentTimeMillis()

        val service = HsApiProvider.service(sessionManager)
        // Holds the value from the last successful answer and is passed to the next warten call.
        // It is null on the very first call.
        var seit: String? = null
        // Current retry delay, doubled after each failure and reset after each successful answer.
        var pauseMs = PAUSE_MIN_MS

        while (scope.isActive && sessionManager.isLoggedIn) {
            // Regelmäßig zusätzlich den vollen Abgleich durchführen.
            if (System.currentTimeMillis() - letzterAbgleich >= ABGLEICH_MS) {
                // Read before the reconciliation so the interval counts from its start.
                val jetzt = System.currentTimeMillis()
                runCatching {
                    BenachrichtigungsHelper.zeige(
                        applicationContext,
                        BenachrichtigungsMonitor.abgleichen(applicationContext, repository),
                    )
                }
                // Updated even when the reconciliation failed, so a failing one is retried only
                // after the next interval rather than on every pass.
                letzterAbgleich = jetzt
            }

            try {
                val antwort = service.warten(seit)
                when {
                    antwort.isSuccessful -> {
                        // A successful answer without a body keeps the previous cursor but still
                        // resets the backoff.
                        antwort.body()?.let { info ->
                            seit = info.seit
                            // Only items not yet shown are passed on, so items that a
                            // reconciliation already reported are not shown twice.
                            val melden = BenachrichtigungsMonitor.nichtAngezeigte(applicationContext, info.neue)
                            BenachrichtigungsHelper.zeige(applicationContext, melden)
                        }
                        pauseMs = PAUSE_MIN_MS
                    }
                    antwort.code() == 401 || antwort.code() == 403 -> {
                        // Nicht (mehr) angemeldet – Dienst beenden.
                        stopSelf()
                        return
                    }
                    else -> {
                        // Server-Fehler: mit Pause erneut versuchen.
                        delay(pauseMs)
                        // With PAUSE_MIN_MS at 5000 the delays run 5000, 10000, 20000, 40000, then
                        // 60000, because 80000 is capped at PAUSE_MAX_MS.
                        pauseMs = (pauseMs * 2).coerceAtMost(PAUSE_MAX_MS)
                    }
                }
            } catch (fehler: CancellationException) {
                // Caught before the generic Exception branch, so cancellation from onDestroy ends
                // the loop instead of being treated as a network error and retried.
                return
            } catch (fehler: Exception) {
                // Netzfehler/Timeout: mit Pause erneut verbinden.
                delay(pauseMs)
                pauseMs = (pauseMs * 2).coerceAtMost(PAUSE_MAX_MS)
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Started-only service, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun kanalAnlegen() {
        // IMPORTANCE_MIN keeps the ongoing connection notification as unobtrusive as the system
        // allows.
        val kanal = NotificationChannel(
            DIENST_KANAL,
            "Verbindung für Sofort-Benachrichtigungen",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "Hält die Verbindung zum Hausservice-Desk, damit neue Meldungen sofort ankommen"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(kanal)
    }

    private fun dauerhafteBenachrichtigung(): Notification {
        // Tapping the ongoing notification opens MainActivity, and FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        val oeffnen = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, DIENST_KANAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Hausservice-Desk")
            .setContentText("Sofort-Benachrichtigungen aktiv")
            .setContentIntent(oeffnen)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
    }

    companion object {
        private const val DIENST_KANAL = "hausservice_desk_dienst"
        private const val NOTIFICATION_ID = 4711

        /** Pause nach Fehler: klein anfangen, zum Maximum verdoppeln. */
        private const val PAUSE_MIN_MS = 5_000L
        private const val PAUSE_MAX_MS = 60_000L

        /** Wie oft der volle Abgleich trotz Sofort-Betrieb stattfindet. */
        private const val ABGLEICH_MS = 60_000L

        /** Startet den Dienst, falls Sofort-Benachrichtigungen aktiv sind und
         *  man angemeldet ist. Fehler beim Starten werden ignoriert. */
        fun startenWennMoeglich(context: Context) {
            val app = context.applicationContext
            // Checks the same two conditions as onStartCommand up front, so no foreground service
            // is started only to stop itself.
            if (Einstellungen.sofortBenachrichtigungen(app) && SessionManager(app).isLoggedIn) {
                // Swallows start failures, such as the system refusing a foreground-service start
                // while the app is in the background.
                runCatching {
                    ContextCompat.startForegroundService(
                        app,
                        Intent(app, BenachrichtigungsDienst::class.java),
                    )
                }
            }
        }

        /** Beendet den Dienst. */
        fun stoppen(context: Context) {
            val app = context.applicationContext
            // Stopping the service leads to onDestroy, which cancels the scope and with it the
            // long-poll loop.
            app.stopService(Intent(app, BenachrichtigungsDienst::class.java))
        }
    }
}
