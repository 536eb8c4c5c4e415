/*
 * A WorkManager coroutine worker that runs one background sync pass. It loads preferences,
 * refreshes the relevant CalDAV and device calendars into the event store, runs the device
 * calendar runtime, synchronizes contact address books on a cadence and finally schedules event
 * reminders. Each stage catches its own failures and folds them into one retryNeeded flag, so a
 * failing step does not stop the later ones. Cancellation is always rethrown so the coroutine can
 * be cancelled. The pass ends with retry if any step flagged a problem, otherwise with success.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class CalendarBackgroundSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        initializeSecureStorage(applicationContext)
        val preferences =
            runCatching { defaultPreferencesStore().load() }.getOrElse { return Result.retry() }
        // Later steps only OR into this flag, so a retry requested by the calendar refresh is
        // never cleared.
        var retryNeeded = refreshCalendars(preferences)
        try {
            val deviceResult = defaultDavDeviceCalendarRuntime().run(preferences)
            retryNeeded = retryNeeded || deviceResult.retryNeeded
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            retryNeeded = true
        }
        // A non-positive interval falls back to 15 minutes: 0 gives 15, 30 stays 30.
        val syncInterval = preferences.calendarSyncIntervalMinutes.takeIf { it > 0 } ?: 15
        // A retried run (runAttemptCount above 0) passes force, and the action returns true even
        // when syncing throws, recording the failure through retryNeeded instead.
        val collectionSync = davSyncCadence.run(
            source = "morga-collections:${davSyncScope()}",
            minutes = syncInterval,
            force = runAttemptCount > 0,
            action = {
                try {
                    synchronizeContactAddressBooks(true)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    retryNeeded = true
                }
                true
            }
        )
        // When the cadence reports no attempt, the address books are synchronized directly, so
        // they are synced in this pass either way.
        if (!collectionSync.attempted) {
            try {
                synchronizeContactAddressBooks(true)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                retryNeeded = true
            }
        }
        // Reminders are scheduled even when earlier steps failed.
        scheduleCalendarEventReminders()
        return if (retryNeeded) Result.retry() else Result.success()
    }

    /**
     * Returns true when any part of the calendar refresh failed and the pass should be retried.
     */
    private suspend fun refreshCalendars(preferences: MailPreferences): Boolean {
        var retryNeeded = false
        val accounts = try {
            defaultAccountStore().list()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Without accounts nothing else here can run, so mutations, device calendars, the
            // cloud and publications are all skipped.
            return true
        }
        val eventStore = defaultCalendarEventStore()
        // The worker syncs both favorite and selected calendars.
        val relevantCalendarIds = (preferences.favoriteCalendarIds + preferences.selectedCalendarIds).toSet()
        val now = System.currentTimeMillis()
        // The window spans 366 days back and 732 ahead; the Long literals matter because 732 days
        // is 63,244,800,000 ms, beyond the Int range.
        val from = now - 366L * 24L * 60L * 60L * 1000L
        val to = now + 732L * 24L * 60L * 60L * 1000L
        val eventReader = defaultCalendarEventReader()
        val mutationResult = try {
            // Pending mutations run before any refresh, and their result supplies the source ids
            // whose refresh is skipped below. If processing throws, a result carrying count 0 and
            // the error message is built instead.
            processPendingCalendarMutations(accounts, eventReader, eventStore)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            retryNeeded = true
            defaultCalendarMutationQueue().processingResult(0, lastError = error.message)
        }
        if (mutationResult.lastError != null) retryNeeded = true
        for (account in accounts) {
            // An account without collections falls back to its single calendarUrl, named by its
            // email address; a blank URL gives no calendars.
            val calendars = account.calendarCollections.ifEmpty {
                if (account.calendarUrl.isBlank()) emptyList()
                else listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }
            for (calendar in calendars) {
                val sourceId = calendarSelectionId(account.accountKey(), calendar.url)
                if (sourceId !in relevantCalendarIds) continue
                if (sourceId in mutationResult.refreshBlockedSourceIds) continue
                try {
                    refreshScheduledCalDavSource(
                        store = eventStore,
                        reader = eventReader,
                        account = account,
                        calendar = calendar,
                        from = from,
                        to = to,
                        preferences = preferences,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Throwable) {
                    retryNeeded = true
                }
            }
        }
        // Device calendars are read only when they are included and scheduledSyncDelayMillis gives
        // a delay for the interval.
        if (
            preferences.includeDeviceCalendars &&
            scheduledSyncDelayMillis(preferences.calendarSyncIntervalMinutes) != null
        ) {
            val deviceGateway = defaultDeviceCalendarGateway()
            if (deviceGateway.hasPermission()) {
                val directCalendars = accounts.flatMap { account ->
                    account.calendarCollections.ifEmpty {
                        if (account.calendarUrl.isBlank()) emptyList()
                        else listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
                    }.map { account.emailAddress to it }
                }
                val visibleDeviceCalendars = visibleDeviceCalendars(
                    deviceGateway.calendars(),
                    directCalendars
                )
                for (calendar in visibleDeviceCalendars) {
                    val sourceId = calendarSelectionId("@device.local", calendar.url)
                    // A device calendar is loaded if its id is in any one of the three selection
                    // sets.
                    if (
                        sourceId !in preferences.selectedDeviceCalendarIds &&
                        sourceId !in relevantCalendarIds &&
                        sourceId !in preferences.syncedDeviceCalendarIds
                    ) continue
                    // A failed or null load skips that calendar without asking for a retry.
                    val events = runCatching { deviceGateway.load(calendar, from, to) }.getOrNull() ?: continue
                    eventStore.replaceSource(
                        sourceId = sourceId,
                        sourceName = calendar.displayName,
                        events = events.map {
                            // Events are retagged with the device source id, origin and name, so
                            // the store files them under this source.
                            it.copy(
                                calendarId = sourceId,
                                origin = CalendarEventOrigin.DEVICE_LOCAL,
                                sourceName = calendar.displayName
                            )
                        },
                        fromEpochMillis = from,
                        toEpochMillis = to,
                        // Device calendars' events stay on the device: none of them goes to the cloud.
                        cloudEligible = false,
                    )
                }
            }
        }
        try {
            // Cloud sync runs after every local refresh, so it sees the updated store.
            defaultMorgaCloudController().synchronizeCalendarEvents(
                eventStore = eventStore
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            retryNeeded = true
        }

        try {
            // The publication call comes first in the OR, so it still runs when a retry is already
            // needed; a false result means failure.
            retryNeeded =
                !synchronizeCalendarPublications(
                    accounts = accounts,
                    reader = eventReader,
                    preferences = preferences,
                    store = eventStore,
                    blocked = mutationResult.refreshBlockedSourceIds
                ) || retryNeeded
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            retryNeeded = true
        }
        return retryNeeded
    }
}
