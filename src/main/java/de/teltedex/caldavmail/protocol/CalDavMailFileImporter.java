package de.teltedex.caldavmail.protocol;

import java.util.Locale;

/**
 * Stores calendar data that arrived as a file or in a mail on a CalDAV server.
 */
public final class CalDavMailFileImporter {

    /**
     * Marks every ORGANIZER and ATTENDEE with SCHEDULE-AGENT=CLIENT (RFC 6638), so a scheduling
     * server stores the imported event without mailing invitations of its own: the people in it
     * were already invited by whoever sent the file.
     */
    static String withoutServerScheduling(String input) {
        String unfolded = ICalendarInvitationParser.unfold(input);
        StringBuilder result = new StringBuilder(unfolded.length() + 64);
        for (String line : unfolded.split("\r\n", -1)) {
            String upper = line.toUpperCase(Locale.ROOT);
            int colon = ICalendarInvitationParser.valueSeparator(line);
            boolean party = (upper.startsWith("ORGANIZER") || upper.startsWith("ATTENDEE")) && colon > 0
                    && (upper.charAt(upper.startsWith("ORGANIZER") ? 9 : 8) == ';'
                    || upper.charAt(upper.startsWith("ORGANIZER") ? 9 : 8) == ':');
            if (party) {
                String key = line.substring(0, colon).replaceAll("(?i);SCHEDULE-AGENT=[^;:]*", "");
                line = key + ";SCHEDULE-AGENT=CLIENT" + line.substring(colon);
            }
            if (result.length() > 0) result.append("\r\n");
            result.append(line);
        }
        return result.toString();
    }
}
