/*
 * Hands off to the reconcile worker by enqueuing it as unique work under a fixed name. Success
 * comes once WorkManager has accepted that request, and any other exception asks for a retry.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import androidx.concurrent.futures.await
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

internal class CalendarReminderWakeWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result = try {
        // KEEP leaves an already pending or running reconcile in place, so repeated wakes collapse
        // into one.
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(
                "morga-calendar-reminder-reconcile",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(CalendarReminderReconcileWorker::class.java).build(),
            )
            .result
            .await()
        Result.success()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        Result.retry()
    }
}
