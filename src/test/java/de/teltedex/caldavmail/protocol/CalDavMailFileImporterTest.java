/*
 * Exercises CalDavMailFileImporter on one calendar: import an .ics file, import it again, replace
 * it by UID under a version check, then export the collection through CalDavEventReader.
 * replaceFile accepts the version that the second import returned in existingVersion.
 */
package de.teltedex.caldavmail.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** C9 against radicale: an .ics file imported, found again by its UID, replaced and exported. */
public class CalDavMailFileImporterTest {
    private static String file(String title) {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:import-1@example.test\r\n"
                + "DTSTAMP:20260101T080000Z\r\nDTSTART:20260105T090000Z\r\nDTEND:20260105T100000Z\r\nSUMMARY:" + title
                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    @Test
    public void importReplaceAndExport() throws Exception {
        try (TestServers.Radicale dav = new TestServers.Radicale("cal", "VCALENDAR")) {
            String calendar = dav.url("cal");
            ConnectionSettings settings = new ConnectionSettings("alice@example.test", TestServers.USER,
                    TestServers.PASSWORD, "127.0.0.1", 993, "127.0.0.1", 465, calendar,
                    TestServers.USER, TestServers.PASSWORD);
            CalDavMailFileImporter importer = new CalDavMailFileImporter();
            CalDavMailFileImporter.ImportResult first = importer.importFile(settings, calendar, file("Messe"), "", () -> { });
            assertTrue(first.imported());
            assertEquals("Messe", first.events().get(0).getTitle());

            // With that UID already present, the second import reports imported() false and hands
            // back existingVersion for a later replace.
            CalDavMailFileImporter.ImportResult again = importer.importFile(settings, calendar, file("Messe"), "", () -> { });
            assertFalse(again.imported());
            // A version that is not the stored one makes replaceFile throw ImportChangedException
            // instead of overwriting.
            assertThrows(CalDavMailFileImporter.ImportChangedException.class, () -> importer.replaceFile(settings,
                    calendar, file("Messe neu"), "import-1@example.test", "\"stale\"", () -> { }));
            CalDavMailFileImporter.ImportResult replaced = importer.replaceFile(settings, calendar, file("Messe neu"),
                    "import-1@example.test", again.existingVersion(), () -> { });
            assertEquals("Messe neu", replaced.events().get(0).getTitle());

            // The export counts one event, so the replace changed the existing event rather than
            // adding a second one.
            CalendarFileCodec.RawExport export = new CalDavEventReader().exportCalendar(settings, calendar);
            assertEquals(1, export.eventCount());
            assertTrue(export.icalendar().contains("SUMMARY:Messe neu"));
        }
    }
}
