/*
 * Runs as a background job that loads the accounts, processes the pending calendar mutations and
 * then reschedules event reminders. The job returns retry when either step throws or when any
 * source IDs remain pending.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

class CalendarMutationSyncWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        initializeSecureStorage(applicationContext)
        val accounts = runCatching { defaultAccountStore().list() }.getOrElse { return Result.retry() }
        val outcome = runCatching { processPendingCalendarMutations(accounts) }.getOrElse { return Result.retry() }
        scheduleCalendarEventReminders()
        return if (outcome.pendingSourceIds.isEmpty()) Result.success() else Result.retry()
    }
}
