/*
 * Schedules BenachrichtigungsWorker runs through WorkManager on two tracks, both needing a network
 * connection: a periodic run every 15 minutes and a one-time run under one unique name that can be
 * re-queued one minute later. starte sets up both tracks, naechsteMinute queues the next
 * one-minute run, and stoppe cancels both tracks through the shared TAG.
 */
package de.pelratix.hs.app.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PollingScheduler {
    private const val PERIODISCH = "benachrichtigungen_periodisch"
    private const val MINUETLICH = "benachrichtigungen_minuetlich"
    private const val TAG = "benachrichtigungen"
    /**
     * 15 minutes is the shortest interval WorkManager accepts for periodic work.
     */
    private const val WAECHTER_MINUTEN = 15L
    const val TAKT_MINUTEN = 1L

    private val netzwerk = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun starte(context: Context) {
        val wm = WorkManager.getInstance(context)
        // UPDATE changes an already scheduled periodic request in place rather than cancelling and
        // re-enqueueing it.
        wm.enqueueUniquePeriodicWork(
            PERIODISCH,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<BenachrichtigungsWorker>(WAECHTER_MINUTEN, TimeUnit.MINUTES)
                .setConstraints(netzwerk)
                .addTag(TAG)
                .addTag(BenachrichtigungsWorker.PERIODISCHER_LAUF)
                .build(),
        )
        // REPLACE cancels any pending or running minute run and starts one without delay, so the
        // minute track restarts from now.
        wm.enqueueUniqueWork(
            MINUETLICH,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<BenachrichtigungsWorker>()
                .setConstraints(netzwerk)
                .addTag(TAG)
                .build(),
        )
    }

    internal fun naechsteMinute(context: Context, ausKette: Boolean) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            MINUETLICH,
            if (ausKette) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<BenachrichtigungsWorker>()
                .setInitialDelay(TAKT_MINUTEN, TimeUnit.MINUTES)
                .setConstraints(netzwerk)
                .addTag(TAG)
                .build(),
        )
    }

    fun stoppe(context: Context) {
        // Both the periodic and the one-time requests carry TAG, so this cancels both tracks.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG)
    }
}
