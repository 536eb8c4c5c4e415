/*
 * Drives one event through the app's calendar reader against a radicale collection: it is created,
 * loaded from a 30-day window, renamed and checked by a direct CalDAV lookup by UID, then
 * overwritten on the server with another client's body, reloaded and deleted. Every step uses the
 * UID, etag or object returned by the step before, so the calls must run in this order. The direct
 * CalDavEventReader and CalDavMailFileImporter calls work on the same collection URL as the
 * reader, so their changes must show up in the reader's results.
 */
package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AndroidStorageEnvironment
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * C3 and C11 on radicale through the app's own calendar reader (defaultCalendarEventReader): an
 * event created, found in its month, renamed, changed on the server by someone else and read again,
 * then deleted.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarEventJobsTest {
    private val start = 1_767_603_600_000L // 2026-01-05 09:00 UTC

    @Test
    fun createEditSyncAndDeleteOnServer() = runBlocking {
        // The storage layer takes its context from this static field, so it is set before
        // defaultCalendarEventReader is created.
        AndroidStorageEnvironment.context = RuntimeEnvironment.getApplication()
        TestServers.Radicale("cal", "VCALENDAR").use { dav ->
            val url = dav.url("cal")
            val calendar = CalendarCollection(url, "Kalender")
            val account = AccountDraft(
                emailAddress = "alice@example.test",
                username = TestServers.USER,
                password = TestServers.PASSWORD,
                imapHost = "127.0.0.1",
                imapPort = 993,
                smtpHost = "127.0.0.1",
                smtpPort = 465,
                calendarUrl = url,
                calendarCollections = listOf(calendar),
            )
            val reader = defaultCalendarEventReader()
            // The window starts 4 days (345,600,000 ms) before start and ends 26 days after it, 30
            // days in all. Both the original start and the moved start one day later fall inside
            // it.
            val month = start - 4L * 86_400_000L to start + 26L * 86_400_000L

            val created = reader.create(account, calendar, "Planung", "Raum 1", start, start + 3_600_000L)
            // single() fails on zero or several results, so this also checks that create left
            // exactly one event in the window.
            val loaded = reader.load(account, calendar, month.first, month.second).single()
            assertEquals("Planung", loaded.title)
            assertEquals(created.uid, loaded.uid)

            reader.save(account, calendar, loaded.copy(title = "Planung neu"))
            val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD,
                "127.0.0.1", 993, "127.0.0.1", 465, url, TestServers.USER, TestServers.PASSWORD)
            // Reads the renamed event straight from the server by UID rather than through the
            // reader, so the new title is proven to have reached radicale.
            assertEquals("Planung neu", CalDavEventReader().findByUid(settings, url, created.uid).single().title)

            // Someone else moves the event on the server; the next read shows their version.
            val onServer = CalDavEventReader().findByUid(settings, url, created.uid).single()
            // Keeps the same UID and a different PRODID, with CRLF line ends as iCalendar
            // requires. Start and end move one day from the original times, and the summary
            // changes.
            val moved = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//other//EN\r\nBEGIN:VEVENT\r\nUID:${created.uid}\r\n" +
                "DTSTAMP:20260102T080000Z\r\nDTSTART:20260106T090000Z\r\nDTEND:20260106T100000Z\r\n" +
                "SUMMARY:Planung verschoben\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
            CalDavMailFileImporter().replaceFile(settings, url, moved, created.uid, onServer.etag) { }
            val synced = reader.load(account, calendar, month.first, month.second).single()
            assertEquals("Planung verschoben", synced.title)
            // The assertion expects the start exactly 86,400,000 ms (one day) after start. The
            // reader therefore has to report the server's changed time, not its own earlier save.
            assertEquals(start + 86_400_000L, synced.startEpochMillis)

            reader.delete(account, calendar, synced)
            // After the delete, the same window must load no events.
            assertTrue(reader.load(account, calendar, month.first, month.second).isEmpty())
        }
    }
}
