/*
 * Handles a reminder action from background work by checking the scope and reminder key in the
 * input data, then either turning the reminder off or scheduling a delayed snooze. A value of 0
 * minutes turns the reminder off in the scope's notes repository and reschedules that scope's
 * reminders. Outside the "local" scope it also syncs the notes. A snooze value enqueues a
 * NotesReminderWorker that runs after the chosen delay. Errors log only their class name and ask
 * for a retry.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class NotesReminderActionWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        initializeSecureStorage(applicationContext)
        val scope = inputData.getString("scope") ?: return Result.failure()
        // The scope is limited to 1–64 letters, digits or hyphens because it becomes part of the
        // unique work name below.
        if (!Regex("[a-zA-Z0-9-]{1,64}").matches(scope))
            return Result.failure()
        val session = defaultMorgaCloudSessionStore().load()
        // A scope that is neither "local" nor the signed-in user's id is dropped with success, so
        // WorkManager does not retry work for another account.
        if (scope != "local" && session?.userId != scope) return Result.success()
        val key = NotesReminderKey(
            inputData.getString("page") ?: return Result.failure(),
            inputData.getString("element")?.takeIf(String::isNotBlank),
            inputData.getLong("stamp", 0L),
        )
        // A stamp of 0 is the default for a missing "stamp" value, so it means there is no usable
        // key.
        if (key.stamp <= 0L || key.pageId.isBlank()) return Result.failure()
        // When "minutes" is absent it defaults to 0, which is the turn-off branch.
        val minutes = inputData.getInt("minutes", 0)
        return try {
            val repository = defaultNotesRepository(scope)
            when {
                minutes == 0 -> {
                    repository.turnOffReminder(key)
                    scheduleNotesReminders(scope)
                    if (scope != "local") synchronizeNotes()
                    Result.success()
                }
                minutes in calendarSnoozeMinutes -> {
                    // Only snooze reminders that are still pending.
                    val active = notesReminderEntries(repository.reminderDocuments())
                        .any { it.key == key }
                    // If the reminder is already dismissed or gone, there is nothing to snooze,
                    // and this still counts as handled.
                    if (!active) {
                        Result.success()
                    } else {
                        val work = OneTimeWorkRequestBuilder<NotesReminderWorker>()
                            .setInputData(
                                workDataOf(
                                    "scope" to scope,
                                    "snoozed" to androidReminderId(key),
                                ),
                            )
                            .setInitialDelay(minutes.toLong(), TimeUnit.MINUTES)
                            .build()
                        // Each scope and reminder id gets one name, and REPLACE swaps out any
                        // snooze still pending, so snoozing again keeps only the latest delay.
                        WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                            "morga-notes-snooze-$scope-${androidReminderId(key)}",
                            ExistingWorkPolicy.REPLACE,
                            work,
                        )
                        Result.success()
                    }
                }
                else -> Result.failure()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the general catch so the coroutine stops instead of
            // being turned into a retry.
            throw error
        } catch (error: Exception) {
            defaultDiagnosticService().warning(
                "notes.reminder_action",
                error::class.simpleName.orEmpty(),
            )
            Result.retry()
        }
    }
}
