/*
 * Runs CalDavCalendarDiscovery against a server holding one calendar and one address book. The
 * server root must yield only the calendar, and an unknown path must throw.
 */
package de.teltedex.caldavmail.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

/** C1 against radicale: the calendars behind the server's root URL; a wrong URL fails. */
public class CalDavCalendarDiscoveryTest {
    @Test
    public void listsCalendarsFromTheServerUrl() throws Exception {
        try (TestServers.Radicale dav = new TestServers.Radicale("work", "VCALENDAR", "book", "VADDRESSBOOK")) {
            List<CalDavCalendarDiscovery.Calendar> found = new CalDavCalendarDiscovery().discover(settings(dav.origin + "/"));
            assertEquals(1, found.size());
            assertEquals(dav.url("work"), found.get(0).getUrl());

            assertThrows(Exception.class, () -> new CalDavCalendarDiscovery().discover(settings(dav.origin + "/nobody/x/")));
        }
    }

    /**
     * The IMAP and SMTP fields are the same in every call; only the CalDAV URL changes.
     */
    private static ConnectionSettings settings(String url) {
        return new ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD,
                "127.0.0.1", 993, "127.0.0.1", 465, url, TestServers.USER, TestServers.PASSWORD);
    }
}
