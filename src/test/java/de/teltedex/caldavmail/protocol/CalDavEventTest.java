/*
 * Walks one event through CalDavEventWriter and CalDavEventReader on a single collection. It
 * creates the event and loads it, then checks that a save and a delete carrying a made-up ETag
 * both throw. Finally it deletes the event with the ETag that the read returned.
 */
package de.teltedex.caldavmail.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** C3 against radicale: create, read, update and delete an event, guarded by its ETag. */
public class CalDavEventTest {
    @Test
    public void writeReadDeleteWithEtags() throws Exception {
        try (TestServers.Radicale dav = new TestServers.Radicale("cal", "VCALENDAR")) {
            String calendar = dav.url("cal");
            ConnectionSettings settings = new ConnectionSettings("alice@example.test", TestServers.USER,
                    TestServers.PASSWORD, "127.0.0.1", 993, "127.0.0.1", 465, calendar,
                    TestServers.USER, TestServers.PASSWORD);
            // The event lasts one hour (3_600_000 ms) from this start, and each load spans one day
            // (86_400_000 ms) on either side.
            long start = 1_767_261_600_000L;
            CalDavEventWriter writer = new CalDavEventWriter();
            CalendarEventInfo created = writer.create(settings, calendar, "Planung", "Raum 1", start, start + 3_600_000L);
            List<CalendarEventInfo> read = new CalDavEventReader().load(settings, calendar, start - 86_400_000L,
                    start + 86_400_000L);
            assertEquals(1, read.size());
            assertEquals("Planung", read.get(0).getTitle());

            // The payload keeps the created event's UID, sequence and resource URL, but its ETag
            // is "stale", so the server's copy no longer matches it.
            CalendarEventPayload stale = new CalendarEventPayload(created.getUid(), "Planung neu", "", "Raum 2",
                    start, start + 3_600_000L, "", "alice@example.test", Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyMap(), created.getSequence(), "", null,
                    Collections.emptyList(), created.getResourceUrl(), "\"stale\"", false);
            assertThrows(Exception.class, () -> writer.save(settings, calendar, stale));
            assertThrows(Exception.class, () -> writer.delete(settings, created.getResourceUrl(), "\"stale\""));
            // The ETag comes from the load, not from created, and the same window must be empty
            // afterwards.
            writer.delete(settings, created.getResourceUrl(), read.get(0).getEtag());
            assertTrue(new CalDavEventReader().load(settings, calendar, start - 86_400_000L,
                    start + 86_400_000L).isEmpty());
        }
    }
}
