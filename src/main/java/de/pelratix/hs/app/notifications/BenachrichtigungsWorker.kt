/*
 * Runs one background pass. If no one is logged in, it ends at once. Otherwise it asks
 * BenachrichtigungsMonitor for messages not shown yet and posts them through
 * BenachrichtigungsHelper. It then tries to start BenachrichtigungsDienst. The finally block
 * schedules the next pass even when the pass throws.
 */
package de.pelratix.hs.app.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.pelratix.hs.app.data.repository.BenachrichtigungRepository
import de.pelratix.hs.app.data.repository.SessionManager

/**
 * Hintergrund-Abgleich der Meldungen mit WorkManager.
 */
class BenachrichtigungsWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val session = SessionManager(applicationContext)
        if (!session.isLoggedIn) return Result.success()

        try {
            val repository = BenachrichtigungRepository(session)
            val neueMeldungen = BenachrichtigungsMonitor.abgleichen(applicationContext, repository)
            BenachrichtigungsHelper.zeige(applicationContext, neueMeldungen)
            BenachrichtigungsDienst.startenWennMoeglich(applicationContext)
        } finally {
            // isStopped is true after WorkManager has cancelled the work, so a cancelled run does
            // not plan another. The flag tells PollingScheduler whether this run lacks the
            // PERIODISCHER_LAUF tag.
            if (!isStopped) {
                PollingScheduler.naechsteMinute(
                    applicationContext,
                    !tags.contains(PERIODISCHER_LAUF)
                )
            }
        }
        return Result.success()
    }

    companion object {
        const val PERIODISCHER_LAUF = "benachrichtigungen_waechter"
    }
}
