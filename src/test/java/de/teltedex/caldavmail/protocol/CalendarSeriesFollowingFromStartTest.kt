/*
 * Splits two weekly CalDAV series in the app with the "this and following" scope, then checks on
 * the server which occurrences each part keeps, grouped by title. An open-ended weekly series
 * starts two weeks before today at 10:00, and a four-occurrence series starts one hour after it.
 * Today's occurrence of each is given a new title. Both edits are saved before a single flush of
 * pending mutations, so both are queued together. The server read spans one day before the first
 * start to one day after today plus three weeks, which bounds how many occurrences of the
 * open-ended series come back.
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
import de.teltedex.caldavmail.ui.WindowNodes
import de.teltedex.caldavmail.ui.calendarInputTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * C3 from the app's root on radicale: today's occurrence of a weekly CalDAV series (begun two weeks
 * ago) is edited "this and following" with a new title; on the server the two earlier occurrences
 * keep their title and times, and today's and the following ones have the new title. A series of
 * four (COUNT=4) split the same way at its third time keeps two on the server, the new one two.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarSeriesFollowingFromStartTest {
    @Test
    fun thisAndFollowingLeavesTheEarlierOccurrences() = TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val calendar = CalendarCollection(dav.url("cal"), "Kalender")
        val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
            "127.0.0.1", 465, calendar.url, calendarCollections = listOf(calendar))
        // One week in milliseconds, 7 × 86,400,000.
        val week = 7 * 86_400_000L
        val today = LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Two weeks back, so today's occurrence is the series' third.
        val first = today - 2 * week
        val utc = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
            "127.0.0.1", 465, calendar.url, TestServers.USER, TestServers.PASSWORD)
        // No COUNT or UNTIL, so this series repeats without end; only the read window below limits
        // how many occurrences come back.
        CalDavMailFileImporter().importFile(settings, calendar.url,
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:weekly-1@example.test\r\n" +
                "DTSTAMP:20260101T080000Z\r\nDTSTART:${utc.format(Instant.ofEpochMilli(first))}\r\n" +
                "DTEND:${utc.format(Instant.ofEpochMilli(first + 3_600_000L))}\r\nRRULE:FREQ=WEEKLY\r\n" +
                "SUMMARY:Woche\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "") { }
        // A series of four weekly times, an hour later: split at its third, the new series has two left.
        val hour = 3_600_000L
        // Occurrences at first+1h, first+1w+1h, today+1h and today+1w+1h, so today's is the third
        // of four.
        CalDavMailFileImporter().importFile(settings, calendar.url,
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:count-4@example.test\r\n" +
                "DTSTAMP:20260101T080000Z\r\nDTSTART:${utc.format(Instant.ofEpochMilli(first + hour))}\r\n" +
                "DTEND:${utc.format(Instant.ofEpochMilli(first + 2 * hour))}\r\nRRULE:FREQ=WEEKLY;COUNT=4\r\n" +
                "SUMMARY:Vier\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "") { }
        // Saved before the activity is built, so both series are listed from the start.
        runBlocking { defaultAccountStore().save(account); showCalendars(account) }
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        val app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        app.get().setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.CALENDAR, sequence = 1), null, {}) }

        // Today's occurrence of the open-ended series, by its time label and title.
        AppScreen.click("${calendarInputTime(today)}  Woche")
        AppScreen.click(i18n.text("calendar.recurring_scope_following"))
        WindowNodes.type(i18n.text("calendar.event_title"), "Woche neu")
        // Saving queues the split; it reaches the server only at the flush below.
        AppScreen.click(i18n.text("common.save"))
        AppScreen.waitFor { i18n.text("calendar.one_week") in AppScreen.texts() }
        // Today's occurrence of the four-time series, one hour after the first row.
        AppScreen.click("${calendarInputTime(today + hour)}  Vier")
        AppScreen.click(i18n.text("calendar.recurring_scope_following"))
        WindowNodes.type(i18n.text("calendar.event_title"), "Vier neu")
        AppScreen.click(i18n.text("common.save"))
        AppScreen.waitFor { i18n.text("calendar.one_week") in AppScreen.texts() }
        // One flush uploads both queued splits.
        AppScreen.offMain { processPendingCalendarMutations(listOf(account)) }

        // The end is today + 3 weeks + 1 day, so "Woche neu" yields today, +1w, +2w and +3w. The
        // +4w occurrence falls outside the window.
        val onServer = runBlocking { defaultCalendarEventReader().load(account, calendar, first - 86_400_000L, today + 3 * week + 86_400_000L) }
        // Start times are grouped by title and sorted, so the result does not depend on the order
        // the server returns.
        val byTitle = onServer.groupBy({ it.title }, { it.startEpochMillis }).mapValues { it.value.sorted() }
        // Each split keeps its two earlier times under the old title. The four-time series still
        // totals four, two old and two new, so a duplicated or lost occurrence changes one of
        // these lists.
        assertEquals(
            mapOf(
                "Woche" to listOf(first, first + week), "Woche neu" to listOf(today, today + week, today + 2 * week, today + 3 * week),
                "Vier" to listOf(first + hour, first + week + hour), "Vier neu" to listOf(today + hour, today + week + hour),
            ),
            byTitle,
        )
        // Teardown: destroy the activity, then about 2 s of main-looper idling and real sleep in
        // 50 ms steps.
        app.pause().stop().destroy()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }
}
