/*
 * Computes which calendar reminders are due, posts the due ones as notifications and schedules a
 * single wake-up job for the earliest future one. Local reminders come from the event store
 * snapshot; team calendar reminders are fetched only when team calendars are selected and a
 * session exists. Both sources are merged and lazily filtered against the keys of reminders
 * already delivered. A failed team fetch still lets local reminders run but ends in a retry, and
 * any other failure is logged and also retried.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.await
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class CalendarReminderReconcileWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        initializeSecureStorage(applicationContext)
        val workManager = WorkManager.getInstance(applicationContext)
        return try {
            val store = defaultCalendarEventStore()
            val now = System.currentTimeMillis()
            val horizon = now + TimeUnit.DAYS.toMillis(730L)
            // Reminders up to one hour overdue still count, so a run that starts late still posts
            // them; older ones drop out.
            val recent = now - TimeUnit.HOURS.toMillis(1L)
            val delivered = deliveredReminderKeys(applicationContext)
            var nextDueAt: Long? = null
            val localReminders = remindersDueInRange(store.snapshot(), recent, horizon)
            val preferences = defaultPreferencesStore().load()
            val selectedTeamIds = preferences.selectedCalendarIds.toSet()
                .filter { it.startsWith("team-calendar:") }
                .toSet()

            // A failed team calendar fetch keeps local reminders working but asks for a retry.
            var retryTeamReminders = false
            val teamReminders: Sequence<CalendarReminderEntry> = try {
                // Without a selected team calendar or a stored session no fetch is made and only
                // local reminders are handled.
                if (selectedTeamIds.isEmpty() || defaultMorgaCloudSessionStore().load() == null) {
                    emptySequence()
                } else {
                    val ids = selectedTeamIds.map { it.removePrefix("team-calendar:") }
                    val calendars = defaultMorgaCloudController().readTeamCalendars(ids, ids)
                    val reminderHorizon = now + calendarReminderLookaheadMillis
                    val events = teamCalendarReminderEvents(calendars, selectedTeamIds, recent, reminderHorizon + 1L)
                    calendarReminderEntries(events, recent, reminderHorizon).filter { it.dueAt >= recent }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                defaultDiagnosticService().warning(
                    "calendar.team_reminders",
                    exception::class.simpleName ?: "",
                )
                retryTeamReminders = true
                emptySequence()
            }

            // Each entry is paired with its reminderKey, and entries whose key is in the delivered
            // set are skipped.
            val pending = (localReminders + teamReminders)
                .map { entry -> reminderKey(entry.key) to entry }
                .filterNot { (key, _) -> key in delivered }
            for ((key, reminder) in pending) {
                // Checked on every reminder so a cancelled run stops posting notifications early.
                currentCoroutineContext().ensureActive()
                val event = reminder.event
                val remindAt = reminder.dueAt
                // A reminder whose due time is now or earlier is posted; a later one only competes
                // to be the next wake time.
                if (remindAt <= now) {
                    // Team calendar reminders are posted without a local due time.
                    val localDueAt = remindAt.takeUnless { event.calendarId.startsWith("team-calendar:") }
                    postCalendarReminder(
                        applicationContext,
                        key,
                        event.title.take(500),
                        event.location.take(500),
                        localDueAt,
                    )
                } else {
                    // For reminders due at now+5 min and then now+2 min, this keeps now+2 min.
                    nextDueAt = minOf(nextDueAt ?: remindAt, remindAt)
                }
            }
            currentCoroutineContext().ensureActive()
            val wakeAt = nextDueAt
            if (wakeAt != null) {
                val request = OneTimeWorkRequestBuilder<CalendarReminderWakeWorker>()
                    .setInitialDelay((wakeAt - System.currentTimeMillis()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
                    .build()
                // REPLACE keeps one pending wake job under this name, always aimed at the latest
                // computed time.
                workManager.enqueueUniqueWork(
                    "morga-calendar-reminder-wake",
                    ExistingWorkPolicy.REPLACE,
                    request,
                ).await()
            } else {
                // With no future reminder, any earlier wake job is cancelled.
                workManager.cancelUniqueWork("morga-calendar-reminder-wake").await()
            }
            if (retryTeamReminders) Result.retry() else Result.success()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            defaultDiagnosticService().warning(
                "calendar.reminders.schedule_failed",
                "type=${exception::class.simpleName}",
            )
            Result.retry()
        }
    }
}
