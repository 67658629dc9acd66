/*
 * Posts status-bar notifications for lists of messages. kanalAnlegen registers the high-importance
 * channel that every post goes into, so it has to run before posts can show on Android versions
 * with channels. zeige stops on an empty list or when posting is not allowed. Otherwise it builds
 * one PendingIntent that opens MainActivity. It then posts either one summary or one notification
 * per message. Each post goes through senden.
 */
package de.pelratix.hs.app.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import de.pelratix.hs.app.MainActivity
import de.pelratix.hs.app.R
import de.pelratix.hs.app.data.model.BenachrichtigungDto

/**
 * Erzeugt die echten Android-Benachrichtigungen (Statusleiste) und öffnet die App beim Antippen.
 */
object BenachrichtigungsHelper {

    private const val KANAL_ID = "hausservice_desk_meldungen"
    private const val KANAL_NAME = "Meldungen"

    // Bei mehr Meldungen als dieser Anzahl wird zur Sammelbenachrichtigung gewechselt (statt N Einzeln-Karten).
    private const val MAX_EINZELN = 4
    /**
     * Fixed id, so a later summary replaces the previous summary instead of adding a second one.
     */
    private const val ID_SAMMEL = 1

    fun kanalAnlegen(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java)
        val kanal = NotificationChannel(
            KANAL_ID,
            KANAL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Neue Zuweisungen, Termine, Statusänderungen und Abwesenheitsentscheidungen"
        }
        mgr.createNotificationChannel(kanal)
    }

    fun zeige(context: Context, meldungen: List<BenachrichtigungDto>) {
        if (meldungen.isEmpty()) return
        if (!darfBenachrichtigen(context)) return

        val pending = oeffneApp(context)

        // Example: 5 messages give one card titled "5 neue Meldungen". 4 messages give four
        // separate cards.
        if (meldungen.size > MAX_EINZELN) {
            val anzahl = meldungen.size
            // Only the first three titles, in list order, go into the summary; a final "…" line
            // marks that there are more.
            val uebersicht = meldungen.take(3).joinToString(separator = "\n") { it.titel } + "\n…"
            senden(
                context,
                id = ID_SAMMEL,
                pendingIntent = pending,
                titel = "$anzahl neue Meldungen",
                text = uebersicht
            )
        } else {
            // The id comes from the hash of the message id, so posting the same message again
            // replaces its card instead of stacking a duplicate.
            meldungen.forEachIndexed { _, meldung ->
                senden(
                    context = context,
                    id = meldung.id.hashCode(),
                    pendingIntent = pending,
                    titel = meldung.titel,
                    text = meldung.text
                )
            }
        }
    }

    /** False, wenn die Berechtigung fehlt oder Benachrichtigungen systemweit aus sind. */
    private fun darfBenachrichtigen(context: Context): Boolean {
        // The POST_NOTIFICATIONS runtime permission only exists from API 33. Older versions rely
        // only on the app-wide switch checked below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val erteilt = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!erteilt) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Request code 0 with the same intent returns the same PendingIntent on every call, and
     * FLAG_UPDATE_CURRENT refreshes it in place.
     */
    private fun oeffneApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed because the context may not be an Activity, for example a worker.
            // CLEAR_TOP reuses a running MainActivity and removes activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun senden(
        context: Context,
        id: Int,
        pendingIntent: PendingIntent,
        titel: String,
        text: String
    ) {
        // The collapsed view shows only the first line of the text. BigTextStyle shows the full
        // multi-line text, such as the summary list, when expanded.
        val benachrichtigung = NotificationCompat.Builder(context, KANAL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(titel)
            .setContentText(text.lineSequence().firstOrNull() ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // notify throws SecurityException if the permission is withdrawn between the check and the
        // post. Catching it keeps the remaining posts in the loop going.
        try {
            NotificationManagerCompat.from(context).notify(id, benachrichtigung)
        } catch (_: SecurityException) {
            // Berechtigung fehlt – ignorieren.
        }
    }
}
