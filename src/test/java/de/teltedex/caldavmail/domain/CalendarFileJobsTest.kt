package de.teltedex.caldavmail.domain

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * C9 through the app's calendar store: an .ics file imported into the local MOrga calendar keeps
 * its original, is found in its week and comes back out of the export; the same file again is a
 * duplicate, not a second event.
 */
class CalendarFileJobsTest {
    private val file = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\n" +
        "UID:messe-1@example.test\r\nDTSTAMP:20260101T080000Z\r\nDTSTART:20260105T090000Z\r\n" +
        "DTEND:20260105T100000Z\r\nSUMMARY:Messe\r\nX-VENDOR-NOTE:bleibt\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"

    @Test
    fun importAndExportIcs() = runBlocking {
        val stored = mutableMapOf<String, String>()
        val store = EncryptedCalendarEventStore(object : SecureTextStorage {
            override suspend fun read(name: String) = stored[name]
            override suspend fun write(name: String, value: String) { stored[name] = value }
            override suspend fun delete(name: String) { stored.remove(name) }
        })
        val source = defaultCalendarFileSourceId

        val first = store.importOriginalCalendarFile(file, false, source, "", "")
        assertEquals(1, first.imported)
        val week = store.load(setOf(source), 1_767_571_200_000L, 1_768_176_000_000L)
        assertEquals("Messe", week.single().title)

        val again = store.importLocalEvents(week, false, source, null)
        assertEquals(0, again.imported)

        val export = store.exportCalendarFile(source)
        assertEquals(1, export.eventCount)
        assertTrue(export.icalendar.contains("SUMMARY:Messe"))
        assertTrue(export.icalendar.contains("X-VENDOR-NOTE:bleibt"))
    }
}
