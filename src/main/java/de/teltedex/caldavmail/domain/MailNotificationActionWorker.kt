package de.teltedex.caldavmail.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.teltedex.caldavmail.ui.MorgaI18n
import java.util.concurrent.CancellationException

/**
 * Runs a notification's mark-read or trash on the IMAP server, enqueued by
 * MailNotificationActionReceiver with network required. The target is checked against its
 * UIDVALIDITY by the action executor, so a renumbered folder is never changed; a failure leaves
 * a notice instead of retrying forever.
 */
class MailNotificationActionWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        initializeSecureStorage(applicationContext)
        val action = NotificationMailAction.entries.firstOrNull { it.name == inputData.getString("morga.mail.action") }
        val accountKey = inputData.getString("morga.mail.account")
        val mailbox = inputData.getString("morga.mail.mailbox")
        val uid = inputData.getString("morga.mail.uid")
        val validity = inputData.getLong("morga.mail.validity", 0L)
        val token = inputData.getString("morga.mail.notification_token").orEmpty()
        if (action == null || accountKey == null || mailbox == null || uid == null) return Result.failure()
        val account = defaultAccountStore().list().firstOrNull { supportsMail(it) && accountKey(it) == accountKey }
            ?: return Result.failure()
        return try {
            val executor = defaultMessageActionExecutor()
            when (action) {
                NotificationMailAction.MARK_READ -> executor.setRead(account, mailbox, uid, true, validity)
                NotificationMailAction.TRASH -> executor.execute(account, mailbox, uid, MailSwipeAction.DELETE, validity)
            }
            defaultOfflineCache().updateReadStatus(account, "", mailbox, validity, setOf(uid), true)
            dismissNotificationIfCurrent(applicationContext, token)
            Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            defaultDiagnosticService().error("mail.notification.action", error, "action=${action.name}")
            if (runAttemptCount < 2) return Result.retry()
            val language = runCatching { defaultLanguageStore().load() }.getOrDefault(MorgaLanguage.GERMAN)
            showMailNotificationActionFailure(applicationContext, token, MorgaI18n(language).text("mail.notification_action_failed"))
            Result.failure()
        }
    }
}
