/*
 * Schedules a recurring background run of CalendarBackgroundSyncWorker that waits for a network
 * connection. The job is registered under one unique work name, so calling this again changes the
 * existing job instead of adding a second one.
 */
package de.teltedex.caldavmail.domain

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

private const val CALENDAR_SYNC_WORK = "morga-calendar-sync"

fun scheduleCalendarBackgroundSync(
  preferences: MailPreferences,
  wakeIntervalMinutes: Int,
) {
  // If no application context is available, nothing is scheduled.
  val context = secureStorageApplicationContext() ?: return
  // Clamp to WorkManager's minimum periodic interval.
  val intervalMinutes = normalizeSyncIntervalMinutes(wakeIntervalMinutes).coerceAtLeast(15)
  val request = PeriodicWorkRequestBuilder<CalendarBackgroundSyncWorker>(
    intervalMinutes.toLong(),
    TimeUnit.MINUTES,
  )
    .setConstraints(
      Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build(),
    )
    .build()
  // UPDATE keeps the already enqueued job and applies the new interval to it.
  WorkManager.getInstance(context).enqueueUniquePeriodicWork(
    CALENDAR_SYNC_WORK,
    ExistingPeriodicWorkPolicy.UPDATE,
    request,
  )
}
