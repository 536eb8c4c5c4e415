/*
 * Writes and reads the custom properties that hold buffer durations in whole minutes. line renders
 * a property line with a DURATION value, and read converts a stored value back into minutes,
 * returning null when it is absent, negative, not a whole number of minutes, too large or
 * unparsable.
 */
package de.teltedex.caldavmail.protocol;

import java.time.Duration;
import java.time.format.DateTimeParseException;

final class CalendarTimeBufferProperties {
    static final String BEFORE = "X-MORGA-BUFFER-BEFORE";
    static final String AFTER = "X-MORGA-BUFFER-AFTER";

    private CalendarTimeBufferProperties() {
    }

    static String line(String name, int minutes) {
        if (minutes < 0) {
            throw new IllegalArgumentException("Negative calendar buffer");
        }
        // For example, 90 minutes renders as X-MORGA-BUFFER-BEFORE;VALUE=DURATION:PT1H30M.
        return name + ";VALUE=DURATION:" + Duration.ofMinutes(minutes);
    }

    static Integer read(String calendar, String name) {
        String raw = CalendarMailScanner.property(calendar, name).trim();
        if (raw.isEmpty()) {
            return null;
        }
        try {
            var duration = ICalendarInvitationParser.calendarDuration(
                    raw.startsWith("+") ? raw.substring(1) : raw);
            // Days count as 86400 seconds each. One day and 30 minutes gives 88200 seconds, which
            // returns 1470. A value of 90 seconds returns null, and so does anything that
            // overflows.
            long seconds = Math.addExact(
                    Math.multiplyExact(duration.days(), 86_400L),
                    duration.elapsed() == null
                            ? 0L
                            : duration.elapsed().getSeconds());
            return seconds >= 0 && seconds % 60 == 0
                    ? Math.toIntExact(seconds / 60)
                    : null;
        } catch (IllegalArgumentException
                | ArithmeticException
                | DateTimeParseException ignored) {
            return null;
        }
    }
}
