/*
 * Drives the calendar section against a local CalDAV server with two collections to check that
 * giving a recurring event another calendar in the editor moves the whole series on the server.
 * The series goes onto the server first through the file importer, then the account is saved and
 * the activity shows the month. The test clicks the first occurrence, edits it, picks the other
 * calendar and saves. Saving only queues the change, so processPendingCalendarMutations has to run
 * after the editor has closed, and only then are both collections read back over a week.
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
import de.teltedex.caldavmail.ui.calendarInputTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
 * C3's series move from the app's root on radicale: a daily CalDAV series opened from the month and
 * given another calendar of the same account in the editor moves there whole on the server.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarSeriesMoveTest {
    @Test
    fun seriesGivenAnotherCalendarMovesThereOnTheServer() = TestServers.Radicale("cal", "VCALENDAR", "other", "VCALENDAR").use { dav ->
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val calendar = CalendarCollection(dav.url("cal"), "Kalender")
        val other = CalendarCollection(dav.url("other"), "Andere")
        val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
            "127.0.0.1", 465, calendar.url, calendarCollections = listOf(calendar, other))
        // Today at 10:00 local time in epoch milliseconds; the series' DTSTART and the month label
        // clicked below are both derived from it.
        val start = LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Produces the basic UTC form with a trailing Z, e.g. 10:00 in a zone at UTC+2 becomes
        // ...T080000Z.
        val utc = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        // The importer takes its own settings object, so the account's hosts, calendar URL and
        // credentials are repeated here.
        val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
            "127.0.0.1", 465, calendar.url, TestServers.USER, TestServers.PASSWORD)
        // One hour per occurrence (3_600_000 ms), and FREQ=DAILY;COUNT=3 gives occurrences today,
        // tomorrow and the day after, all inside the read window below.
        CalDavMailFileImporter().importFile(settings, calendar.url,
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:series-1@example.test\r\n" +
                "DTSTAMP:20260101T080000Z\r\nDTSTART:${utc.format(Instant.ofEpochMilli(start))}\r\n" +
                "DTEND:${utc.format(Instant.ofEpochMilli(start + 3_600_000L))}\r\nRRULE:FREQ=DAILY;COUNT=3\r\n" +
                "SUMMARY:Serie\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "") { }
        runBlocking { defaultAccountStore().save(account); showCalendars(account) }
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        val app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        app.get().setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.CALENDAR, sequence = 1), null, {}) }

        // The month lists an occurrence as its input-formatted time, two spaces and then the
        // title.
        AppScreen.click("${calendarInputTime(start)}  Serie")
        AppScreen.click(i18n.text("common.edit"))
        // "Andere" is the display name of the second collection, picked in the editor's calendar
        // choice.
        AppScreen.click("Andere")
        AppScreen.click(i18n.text("common.save"))
        // The week label showing again means the editor has closed after saving.
        AppScreen.waitFor { i18n.text("calendar.one_week") in AppScreen.texts() }
        // The queued move is processed away from the main thread, which keeps serving the app
        // meanwhile.
        AppScreen.offMain { processPendingCalendarMutations(listOf(account)) }

        // Covers one day before start to five days after, e.g. day -1 10:00 to day 5 10:00, which
        // is wide enough for all three occurrences.
        val week = start - 86_400_000L to start + 5 * 86_400_000L
        val moved = runBlocking { defaultCalendarEventReader().load(account, other, week.first, week.second) }
        // Occurrence uids are cut at '#' and collected into a set, so every entry must belong to
        // the one series.
        assertEquals(setOf("series-1@example.test"), moved.map { it.uid.substringBefore('#') }.toSet())
        assertEquals(3, moved.size)
        // An empty original calendar shows that the series left it rather than being copied.
        assertTrue(runBlocking { defaultCalendarEventReader().load(account, calendar, week.first, week.second) }.isEmpty())
        app.pause().stop().destroy()
        // After the activity is destroyed, 40 rounds of 50 ms idle the main looper for about two
        // seconds, so queued main-thread work can finish before the server is closed.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }
}
