package de.teltedex.caldavmail.protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Recurrence identity rules shared by every place that matches a mailed occurrence with a
 * stored one: two RECURRENCE-IDs name the same occurrence when they denote the same instant.
 */
public final class CalendarMailDavService {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuuMMdd");
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");

    /**
     * Blank identifies the master: two blanks match, a blank never matches an occurrence. Values
     * that do not parse as dates only match textually.
     */
    public static boolean sameRecurrence(String left, String leftZone, String right, String rightZone) {
        String a = left == null ? "" : left.trim();
        String b = right == null ? "" : right.trim();
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        try {
            return occurrenceEpoch(a, leftZone) == occurrenceEpoch(b, rightZone);
        } catch (IllegalArgumentException unparsable) {
            return a.equalsIgnoreCase(b);
        }
    }

    /**
     * A date ("20240105") is midnight in timeZoneId, a UTC time ("…Z") is absolute and a floating
     * time is read in timeZoneId; a blank or unknown zone uses the parsing context's zone.
     */
    public static long occurrenceEpoch(String recurrenceId, String timeZoneId) {
        String value = recurrenceId == null ? "" : recurrenceId.trim().toUpperCase(Locale.ROOT);
        ZoneId zone = CalendarDates.zoneOrLocal(timeZoneId == null ? "" : timeZoneId);
        try {
            if (value.matches("[0-9]{8}")) {
                return LocalDate.parse(value, DATE).atStartOfDay(zone).toInstant().toEpochMilli();
            }
            if (value.matches("[0-9]{8}T[0-9]{6}Z")) {
                return LocalDateTime.parse(value.substring(0, 15), LOCAL).toInstant(ZoneOffset.UTC).toEpochMilli();
            }
            if (value.matches("[0-9]{8}T[0-9]{6}")) {
                return LocalDateTime.parse(value, LOCAL).atZone(zone).toInstant().toEpochMilli();
            }
        } catch (java.time.DateTimeException invalid) {
            // Falls through to the common error below.
        }
        throw new IllegalArgumentException("Ungültige RECURRENCE-ID: " + recurrenceId);
    }

    /** The TZID parameter of the event's RECURRENCE-ID line, or "" when it has none. */
    public static String recurrenceTimeZone(CalendarInvitation invitation) {
        String unfolded = ICalendarInvitationParser.unfold(invitation.getRawCalendar());
        boolean inEvent = false;
        int depth = 0;
        for (String line : unfolded.split("\r\n")) {
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                if (!inEvent && upper.trim().equals("BEGIN:VEVENT")) inEvent = true;
                else if (inEvent) depth++;
            } else if (upper.startsWith("END:") && inEvent) {
                if (depth == 0) break;
                depth--;
            } else if (inEvent && depth == 0 && (upper.startsWith("RECURRENCE-ID;") || upper.startsWith("RECURRENCE-ID:"))) {
                int colon = line.indexOf(':');
                return colon < 0 ? "" : ICalendarInvitationParser.parameter(line.substring(0, colon), "TZID");
            }
        }
        return "";
    }

    /**
     * The private property that stores an attendee's latest reply revision on the event. The
     * address is hashed case-insensitively, since property names allow only letters, digits and '-'.
     */
    public static String replyRevisionKey(String attendee) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (attendee == null ? "" : attendee.trim().toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("X-MORGA-REPLY-REVISION-");
            for (int index = 0; index < 8; index++) {
                key.append(String.format(Locale.ROOT, "%02X", digest[index] & 0xff));
            }
            return key.toString();
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
