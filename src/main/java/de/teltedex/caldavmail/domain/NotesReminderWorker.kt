/*
 * Posts due note reminders as notifications for one scope, then schedules itself to run again at
 * the next future reminder. Each run checks the signed-in session and plan, reads reminders from
 * the notes repository, and notifies those that are due and not yet delivered. Delivered reminder
 * ids are kept in secure storage between runs. Notifications for reminders that no longer exist
 * are cancelled, and the stored id set is pruned to the current reminders. A unique per-scope wake
 * job is then replaced with one for the earliest future reminder, or cancelled if there is none.
 */
package de.teltedex.caldavmail.domain

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import de.teltedex.caldavmail.ui.MorgaI18n
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class NotesReminderWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        initializeSecureStorage(applicationContext)
        // A missing scope is permanent, so the run fails without retrying.
        val scope = inputData.getString("scope") ?: return Result.failure()
        val session = defaultMorgaCloudSessionStore().load()
        // These cases return success, so WorkManager does not retry, and the wake job is left
        // untouched. The scope "local" passes for any signed-in user; any other scope must equal
        // the session user id.
        if (session == null || !accountAccessIncludesPlus(session.accountPlan) || scope != "local" && session.userId != scope) return Result.success()

        return try {
            val documents = defaultNotesRepository(scope).reminderDocuments()
            val secureStorage = platformSecureTextStorage()
            // Ids of reminders already shown, so each one is only notified once unless snoozed
            val deliveryKey = "notes-delivered-v1-$scope"
            val delivered = secureStorage.read(deliveryKey)?.let(CollectionFields::decode).orEmpty().toMutableSet()
            val now = System.currentTimeMillis()
            val reminders = notesReminderEntries(documents)
            val notifications = NotificationManagerCompat.from(applicationContext)
            // If the language cannot be loaded, German is used. Cancellation is rethrown so
            // coroutine cancellation still propagates.
            val language = try { defaultLanguageStore().load() } catch (error: CancellationException) { throw error } catch (_: Exception) { MorgaLanguage.GERMAN }
            val title = MorgaI18n(language).text("notification.note_reminder")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) applicationContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel("morga-notes", "MOrga Notes", NotificationManager.IMPORTANCE_HIGH))
            for ((reminder, body) in reminders) {
                val id = androidReminderId(reminder)
                // The optional "snoozed" input names one reminder id that may be shown again even
                // though it is already in the delivered set.
                val snoozed = inputData.getString("snoozed") == id
                // Skipped reminders are not added to the delivered set, so they can still be shown
                // on a later run.
                if (reminder.stamp > now || id in delivered && !snoozed || !notifications.areNotificationsEnabled()) continue
                val launch = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)?.apply {
                    action = "de.example.morga.OPEN_NOTE_REMINDER"
                    data = Uri.Builder().scheme("morga").authority("notes-reminder").appendPath(scope).appendPath(reminder.pageId).also { reminder.elementId?.let(it::appendPath) }.build()
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                // The request code matches the notification id, so each reminder gets its own
                // PendingIntent rather than overwriting another's extras.
                val pendingIntent = launch?.let { PendingIntent.getActivity(applicationContext, id.hashCode(), it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
                // getIdentifier returns 0 when the drawable does not exist, so the app icon is
                // used instead.
                val smallIconId = applicationContext.resources.getIdentifier("ic_morga_notification", "drawable", applicationContext.packageName).takeIf { it != 0 } ?: applicationContext.applicationInfo.icon
                val notification = NotificationCompat.Builder(applicationContext, "morga-notes")
                    .setSmallIcon(smallIconId)
                    .setContentTitle(title)
                    .setContentText(body.take(500))
                    .let { builder -> builder.withLockScreenTitle(applicationContext, "morga-notes", smallIconId, title) }
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body.take(2000)))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .addAction(0, MorgaI18n(language).text("notes.reminder_off"), notesReminderAction(applicationContext, scope, reminder, false))
                    .addAction(0, MorgaI18n(language).text("calendar.snooze"), notesReminderAction(applicationContext, scope, reminder, true))
                    .build()
                // The id is marked delivered only after notify succeeds. A SecurityException
                // leaves it unmarked, so the next run tries again.
                try { notifications.notify(id.hashCode(), notification); delivered += id } catch (_: SecurityException) { Unit }
            }
            // Withdraw notifications whose reminders no longer exist and forget them
            val activeIds = reminders.mapTo(HashSet()) { (reminder) -> androidReminderId(reminder) }
            (delivered - activeIds).forEach { notifications.cancel(it.hashCode()) }
            secureStorage.write(deliveryKey, CollectionFields.encode(*(delivered intersect activeIds).toTypedArray()))
            // For example, with now = 1000 and stamps 500, 2000 and 3000, next is 2000. The wake
            // job is then delayed by 1000 ms.
            val next = reminders.mapNotNull { (reminder) -> reminder.stamp.takeIf { it > now } }.minOrNull()
            // REPLACE keeps only one pending wake per scope. The new request carries only the
            // scope, with no snoozed id.
            if (next != null) WorkManager.getInstance(applicationContext).enqueueUniqueWork("morga-notes-wake-$scope", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.Builder(NotesReminderWorker::class.java).setInputData(Data.Builder().putString("scope", scope).build()).setInitialDelay(next - now, TimeUnit.MILLISECONDS).build())
            else WorkManager.getInstance(applicationContext).cancelUniqueWork("morga-notes-wake-$scope")
            // Any other exception asks WorkManager to retry. The delivered set is then not written
            // for this run.
            Result.success()
        } catch (error: CancellationException) { throw error } catch (_: Exception) { Result.retry() }
    }
}
