/*
 * Handles taps on mail notification actions: it either expands a new-mail notification, or turns a
 * known action, its message target and a token into a one-time WorkManager job that needs a
 * network connection. goAsync keeps the broadcast open until the enqueue result arrives. The
 * notification is then passed to dismissNotificationIfCurrent, or a diagnostic warning is logged
 * if enqueueing fails.
 */
package de.teltedex.caldavmail.domain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.security.MessageDigest

class MailNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        if (expandNewMailNotification(context, intent)) return
        // The intent action must match an enum entry name exactly, so unknown or null actions end
        // handling without any work.
        val action = NotificationMailAction.entries.firstOrNull { it.name == intent.action } ?: return
        val (account, mailbox, uid, validity) = mailTarget(intent) ?: return
        // A missing target or token also stops here, before anything is scheduled.
        val token = intent.getStringExtra("morga.mail.notification_token") ?: return
        // Hashed target identity keeps the unique work name short and stable per message.
        val targetKey =
            MessageDigest.getInstance("SHA-256")
                .digest(CollectionFields.encode(account, mailbox, uid, validity.toString()).encodeToByteArray())
                .joinToString("") { "%02x".format(it) }
        val request =
            OneTimeWorkRequestBuilder<MailNotificationActionWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).setInputData(
                    workDataOf(
                        "morga.mail.action" to action.name,
                        "morga.mail.account" to account,
                        "morga.mail.mailbox" to mailbox,
                        "morga.mail.uid" to uid,
                        "morga.mail.validity" to validity,
                        "morga.mail.notification_token" to token,
                    ),
                ).build()
        // After goAsync, every path must call finish once: the listener's finally does this on
        // success or failure, and the outer catch does it if enqueueing throws first.
        val pending = goAsync()
        try {
            // With KEEP, repeated taps for the same message and action do not queue a duplicate
            // while a job with that name is still pending.
            val future =
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "morga-mail-notification-$targetKey-${action.name}",
                    ExistingWorkPolicy.KEEP,
                    request,
                ).result
            future.addListener(
                {
                    try {
                        future.get()
                        // Dismissal runs only after a successful enqueue, so a failed enqueue
                        // leaves the notification visible.
                        dismissNotificationIfCurrent(context, token)
                    } catch (error: Exception) {
                        defaultDiagnosticService().warning(
                            "mail.notification.action.enqueue_failed",
                            "action=${action.name} type=${error::class.simpleName}",
                        )
                    } finally {
                        pending.finish()
                    }
                },
                { command -> command.run() },
            )
        } catch (error: Exception) {
            pending.finish()
            defaultDiagnosticService().warning(
                "mail.notification.action.enqueue_failed",
                "action=${action.name} type=${error::class.simpleName}",
            )
        }
    }
}
