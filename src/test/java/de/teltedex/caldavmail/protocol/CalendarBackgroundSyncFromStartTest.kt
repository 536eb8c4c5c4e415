/*
 * Starts the app so it schedules the unique work morga-calendar-sync. It then saves a CalDAV
 * account, selects its calendar and creates an event directly on the server. Instead of waiting
 * for WorkManager, it builds WorkerParameters by hand and calls
 * CalendarBackgroundSyncWorker.doWork itself. Last, it checks that the event store holds the new
 * event under the selected source.
 */
package de.teltedex.caldavmail.protocol

import androidx.work.Configuration
import androidx.work.DefaultWorkerFactory
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarBackgroundSyncWorker
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen.waitFor
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import androidx.work.Data
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** C11 from the app's start: the calendar sync is scheduled, and its worker pulls an event added on radicale into the store. */
@RunWith(RobolectricTestRunner::class)
class CalendarBackgroundSyncFromStartTest {
    @Test
    fun theScheduledWorkerPullsTheServersNewEvent() {
        val app = RuntimeEnvironment.getApplication()
        val executor = Executors.newSingleThreadExecutor()
        // One single-thread executor serves both WorkManager and the hand-built worker parameters,
        // and runCatching ignores a repeated initialization.
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(executor).build()) }
        TestServers.Radicale("cal", "VCALENDAR").use { dav ->
            startMainActivity()
            // Only proves scheduling: waitFor returns once the unique work has any WorkInfo,
            // whatever its state.
            waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("morga-calendar-sync").get().isNotEmpty() }
            val calendar = CalendarCollection(dav.url("cal"), "Kalender")
            val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993, "127.0.0.1", 465,
                calendarUrl = calendar.url, calendarCollections = listOf(calendar))
            // The same id selects the calendar in the preferences and keys the event-store query
            // below.
            val sourceId = calendarSelectionId(account.accountKey(), calendar.url)
            val now = System.currentTimeMillis()
            runBlocking {
                defaultAccountStore().save(account)
                // Copies the loaded preferences with only selectedCalendarIds replaced, so the
                // other saved settings stay as they were.
                defaultPreferencesStore().save(defaultPreferencesStore().load().copy(selectedCalendarIds = listOf(sourceId)))
                // The change on the server the app has not seen yet.
                defaultCalendarEventReader().create(account, calendar, "Planung", "Raum 1", now + 86_400_000L, now + 90_000_000L)
            }

            // Takes empty input data and no tags, and the progress and foreground updaters only
            // hand back futures that are never set.
            val params = WorkerParameters(
                UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
                Dispatchers.Default, WorkManagerTaskExecutor(executor), DefaultWorkerFactory,
                ProgressUpdater { _, _, _ -> SettableFuture.create() }, ForegroundUpdater { _, _, _ -> SettableFuture.create() },
            )
            // runBlocking makes the sync finish before the store is read.
            runBlocking { CalendarBackgroundSyncWorker(app, params).doWork() }
            // The window runs from now to two days ahead, which covers the event placed from
            // 86_400_000 to 90_000_000 ms after now (one hour long).
            val stored = runBlocking { defaultCalendarEventStore().load(setOf(sourceId), now, now + 2 * 86_400_000L) }
            assertEquals(listOf("Planung"), stored.map { it.title })
        }
    }
}
