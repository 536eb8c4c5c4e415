/*
 * Copies an event out of a read-only calendar through its details in the app, then checks that
 * after a flush the copy sits in the writable collection and the source still holds its event. The
 * source event is written directly through the event reader, using a writable copy of the shared
 * collection, while the saved account keeps that collection marked not writable for the UI. The
 * app then opens its calendar section. The upload runs explicitly on a worker thread while the
 * main thread keeps polling the screen.
 */
package de.teltedex.caldavmail.protocol

import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import de.teltedex.caldavmail.startAppProviders
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.CalDavMailApp
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.time.LocalDate
import java.time.ZoneId

/**
 * C3 from the app's root on radicale: an event of a read-only calendar, opened from the month's
 * agenda, is copied from its details into a writable calendar and reaches the server there.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarReadOnlyCopyTest {
    /**
     * Radicale gets two calendar collections, "cal" for the copy's target and "shared" for the
     * source.
     */
    @Test
    fun readOnlyEventIsCopiedIntoAWritableCalendar() = TestServers.Radicale("cal", "VCALENDAR", "shared", "VCALENDAR").use { dav ->
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val calendar = CalendarCollection(dav.url("cal"), "Kalender")
        // Discovery marks a calendar the user may not write so; the test's account says it directly.
        val shared = CalendarCollection(dav.url("shared"), "Geteilt", isWritable = false)
        val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
            "127.0.0.1", 465, calendar.url, calendarCollections = listOf(calendar, shared))
        // Noon today in the device's zone as epoch milliseconds; the row label "12:00  Planung"
        // clicked below depends on this local time.
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        runBlocking {
            // Only this setup call gets the collection flagged writable. The account saved next
            // keeps the read-only one the UI shows. The event runs one hour (3,600,000 ms).
            defaultCalendarEventReader().create(account, shared.copy(isWritable = true), "Planung", "Raum 1", noon, noon + 3_600_000L)
            // Saved before the activity exists, so the first composition sees both calendars.
            defaultAccountStore().save(account)
            showCalendars(account)
        }
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        val app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        app.get().setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.CALENDAR, sequence = 1), null, {}) }

        AppScreen.click("12:00  Planung")
        // The copy label's {calendar} placeholder is filled with the target's display name to find
        // the exact button.
        AppScreen.click(i18n.text("calendar.copy_to").replace("{calendar}", "Kalender"))
        AppScreen.waitFor { i18n.text("calendar.one_week") in AppScreen.texts() }
        // The upload runs off the main thread, which keeps running the app meanwhile (an app coroutine may hold the queue's lock).
        val upload = CompletableFuture.supplyAsync { runBlocking { processPendingCalendarMutations(listOf(account)) } }
        // Polls the screen, which keeps the main thread running the app, until the worker's upload
        // returns.
        AppScreen.waitFor { upload.isDone }

        // One millisecond of margin on each side of noon to 13:00. single() requires exactly one
        // event in "cal", the copy.
        val copied = runBlocking { defaultCalendarEventReader().load(account, calendar, noon - 1, noon + 3_600_001L) }.single()
        assertEquals("Planung" to "Raum 1", copied.title to copied.location)
        // The source collection still holds one event, so the event was copied rather than moved.
        assertEquals(1, runBlocking { defaultCalendarEventReader().load(account, shared, noon - 1, noon + 3_600_001L) }.size)
        // Teardown: destroy the activity, then give main-looper and background work about 2 s (40
        // × 50 ms of each) to finish.
        app.pause().stop().destroy()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }
}
