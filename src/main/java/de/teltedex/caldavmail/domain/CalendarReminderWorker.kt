/*
 * Delivers one scheduled calendar reminder notification from the work input. When an original due
 * time is present, it first rereads the event store and posts nothing unless a reminder due at
 * that exact instant still has the same key. A failing store read asks for a retry.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

internal class CalendarReminderWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        initializeSecureStorage(applicationContext)
        val key = inputData.getString("key").orEmpty()
        // A missing value reads back as Long.MIN_VALUE, which becomes null, so the check below is
        // skipped.
        val dueAt = inputData.getLong("original-due-at", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }
        if (dueAt != null) {
            // A snoozed reminder's key keeps only the part before "-snooze-", so it matches the
            // key of its source reminder.
            val originalKey = key.substringBefore("-snooze-")
            try {
                val current = defaultCalendarEventStore().snapshot()
                val stillApplicable = remindersDueInRange(current, dueAt, dueAt).any {
                    reminderKey(it.key) == originalKey
                }
                if (!stillApplicable) return Result.success()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Retry instead of delivering a reminder whose current source cannot
                // be proven to still be the reminded occurrence.
                return Result.retry()
            }
        }
        postCalendarReminder(
            applicationContext,
            key,
            inputData.getString("title").orEmpty(),
            inputData.getString("location").orEmpty(),
            dueAt,
        )
        return Result.success()
    }
}
