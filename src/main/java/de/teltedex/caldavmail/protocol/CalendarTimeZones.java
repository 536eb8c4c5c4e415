/*
 * Turns a TZID string into a ZoneId: it trims and unquotes the value, maps Z, UTC and GMT to UTC,
 * looks the name up in a fixed table of Windows names, tries it as a zone id, and finally tries
 * the trailing segments of a path-style id.
 */
package de.teltedex.caldavmail.protocol;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Map;

/**
 * Resolves the TZID values found in calendar data. Besides IANA ids this accepts the Windows
 * names Outlook and Exchange send and the path-style ids some clients prefix
 * ("/mozilla.org/20050126_1/Europe/Berlin").
 */
final class CalendarTimeZones {
    /**
     * Keys match only exactly, case and spacing included, after trimming and unquoting; each value
     * is passed to ZoneId.of when its key matches.
     */
    private static final Map<String, String> WINDOWS = Map.ofEntries(
            Map.entry("W. Europe Standard Time", "Europe/Berlin"),
            Map.entry("Central Europe Standard Time", "Europe/Budapest"),
            Map.entry("Romance Standard Time", "Europe/Paris"),
            Map.entry("Central European Standard Time", "Europe/Warsaw"),
            Map.entry("GMT Standard Time", "Europe/London"),
            Map.entry("Greenwich Standard Time", "Atlantic/Reykjavik"),
            Map.entry("E. Europe Standard Time", "Europe/Chisinau"),
            Map.entry("FLE Standard Time", "Europe/Kiev"),
            Map.entry("GTB Standard Time", "Europe/Bucharest"),
            Map.entry("Russian Standard Time", "Europe/Moscow"),
            Map.entry("Eastern Standard Time", "America/New_York"),
            Map.entry("Central Standard Time", "America/Chicago"),
            Map.entry("Mountain Standard Time", "America/Denver"),
            Map.entry("Pacific Standard Time", "America/Los_Angeles"),
            Map.entry("China Standard Time", "Asia/Shanghai"),
            Map.entry("Tokyo Standard Time", "Asia/Tokyo"),
            Map.entry("India Standard Time", "Asia/Kolkata"),
            Map.entry("AUS Eastern Standard Time", "Australia/Sydney"),
            Map.entry("UTC", "UTC"),
            Map.entry("Coordinated Universal Time", "UTC"));

    private CalendarTimeZones() {
    }

    /** Throws DateTimeException when the name matches no known zone. */
    static ZoneId resolve(String name) {
        if (name == null || name.isBlank()) throw new DateTimeException("Zeitzone fehlt.");
        String value = name.trim();
        // length > 1 keeps a lone quote character from being cut down to an empty string;
        // "\"Europe/Berlin\"" becomes Europe/Berlin.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        if (value.equalsIgnoreCase("Z") || value.equalsIgnoreCase("UTC") || value.equalsIgnoreCase("GMT")) {
            return ZoneId.of("UTC");
        }
        String windows = WINDOWS.get(value);
        if (windows != null) return ZoneId.of(windows);
        try {
            return ZoneId.of(value);
        } catch (DateTimeException unknown) {
            // Path-style ids end in the IANA Area/City pair.
            String[] segments = value.split("/");
            // Tries the last three segments, then the last two, never a single one; for
            // "/a/b/Europe/Berlin" the split gives five segments, the first empty, so start runs 2
            // then 3, trying "b/Europe/Berlin" and then "Europe/Berlin".
            for (int start = Math.max(0, segments.length - 3); start < segments.length - 1; start++) {
                try {
                    return ZoneId.of(String.join("/",
                            java.util.Arrays.copyOfRange(segments, start, segments.length)));
                } catch (DateTimeException ignored) {
                    // Try the next shorter suffix.
                }
            }
            // Every suffix failed, so the first exception, which names the whole value, is
            // rethrown.
            throw unknown;
        }
    }
}
