/*
 * Talks HTTP to the CalDAV server through OkHttp with Basic authentication. apply and remove share
 * one pattern. Each GETs the resource, which returns its ETag and text; it then rebuilds the text
 * line by line, with each VEVENT buffered until its END line. The new text is written back with
 * If-Match on the ETag just read, so a concurrent change surfaces as a 412, and put turns that
 * into an IllegalStateException. The static helpers compare RECURRENCE-IDs as instants and locate
 * TZIDs.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Recurrence identity rules shared by every place that matches a mailed occurrence with a
 * stored one: two RECURRENCE-IDs name the same occurrence when they denote the same instant.
 * It also carries a mailed scheduling message (REPLY, CANCEL) into the stored CalDAV resource and
 * removes a stored copy whose invitation was cancelled.
 */
public final class CalendarMailDavService {
    private static final MediaType CALENDAR = MediaType.get("text/calendar; charset=utf-8");

    /**
     * One client per service instance. Each request waits at most 20 s to connect and 60 s between
     * reads.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(20)).readTimeout(Duration.ofSeconds(60)).build();

    /** The stored copy a cancellation removes; the resource must still hold exactly this. */
    public record Removal(String uid, String recurrenceId, String timeZoneId, String organizer, String attendee,
            int sequence, String etag, boolean wholeSeries, String linkedCancellation) {
        /**
         * Short form for callers that know no version. An empty etag makes remove skip its version
         * check, and a blank recurrenceId makes the removal cover the whole resource.
         */
        public Removal(String uid, String recurrenceId, String timeZoneId, String organizer, String attendee,
                int sequence) {
            this(uid, recurrenceId, timeZoneId, organizer, attendee, sequence, "",
                    recurrenceId == null || recurrenceId.isBlank(), "");
        }
    }

    /**
     * Applies a mailed REPLY (the sender's PARTSTAT) or CANCEL (STATUS:CANCELLED) to the matching
     * event of the resource at resourceUrl, written only over the version just read (If-Match).
     * Other methods and messages for another UID leave the resource unchanged.
     */
    public void apply(ConnectionSettings settings, String resourceUrl, String rawSignal, String sender)
            throws Exception {
        CalendarInvitation signal = ICalendarInvitationParser.parse(rawSignal);
        String method = signal.getMethod() == null ? "" : signal.getMethod().toUpperCase(Locale.ROOT);
        // Returns before any network call, so other methods cost no request.
        if (!method.equals("REPLY") && !method.equals("CANCEL")) return;
        HttpUrl url = HttpUrl.get(resourceUrl);
        // stored[0] is the ETag (empty when the header is missing) and stored[1] is the calendar
        // text.
        String[] stored = get(settings, url);
        String signalZone = recurrenceTimeZone(signal);
        String partstat = method.equals("REPLY") ? attendeePartstat(rawSignal, sender) : "";
        // A REPLY in which the sender does not list itself as an attendee changes nothing. The GET
        // has already run by this point.
        if (method.equals("REPLY") && partstat.isEmpty()) return;
        List<String> result = new ArrayList<>();
        List<String> event = null;
        boolean changed = false;
        // The text is unfolded before splitting, so the text written back carries no folded lines.
        // Lines outside any VEVENT are copied as they are.
        for (String line : ICalendarInvitationParser.unfold(stored[1]).split("\r\n")) {
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) event = new ArrayList<>();
            if (event == null) {
                result.add(line);
                continue;
            }
            event.add(line);
            if (!line.equalsIgnoreCase("END:VEVENT")) continue;
            // A master (no RECURRENCE-ID) matches only a signal that also has none; an override
            // matches when both IDs denote the same instant.
            if (signal.getUid().equals(value(event, "UID"))
                    && sameRecurrence(value(event, "RECURRENCE-ID"), zone(event), signal.getRecurrenceId(), signalZone)) {
                List<String> updated = method.equals("REPLY")
                        ? withAttendeeStatus(event, sender, partstat) : withStatus(event, "CANCELLED");
                // A REPLY that repeats the stored PARTSTAT yields an equal list, so changed stays
                // false and no PUT is sent.
                changed |= !updated.equals(event);
                event = updated;
            }
            result.addAll(event);
            event = null;
        }
        if (changed) put(settings, url, String.join("\r\n", result) + "\r\n", stored[0]);
    }

    /**
     * Removes the stored copy of a cancelled invitation: the whole resource for a series or a
     * single event, else the one occurrence (its override goes, the master gets an EXDATE). The
     * resource must still carry the expected UID, organizer and a sequence not newer than the
     * cancellation, and, when given, the expected version.
     */
    public void remove(ConnectionSettings settings, String resourceUrl, Removal expected) throws Exception {
        HttpUrl url = HttpUrl.get(resourceUrl);
        String[] stored = get(settings, url);
        // A blank expected etag skips this check; the UID, organizer and sequence checks below
        // still apply.
        if (expected.etag() != null && !expected.etag().isBlank() && !expected.etag().equals(stored[0])) {
            throw new IllegalStateException("calendar.cancellation_assignment_changed");
        }
        List<List<String>> events = events(stored[1]);
        // Starts false when the resource holds no VEVENT, so such a resource is rejected.
        boolean matches = !events.isEmpty();
        for (List<String> event : events) {
            // Every VEVENT, master and overrides alike, must pass. For example, with stored
            // SEQUENCE 2 and a cancellation at 3 the check passes, while stored 4 fails it. A
            // missing SEQUENCE counts as 0.
            matches &= expected.uid().equals(value(event, "UID"))
                    && mailto(value(event, "ORGANIZER")).equalsIgnoreCase(mailto(expected.organizer()))
                    && parseSequence(value(event, "SEQUENCE")) <= expected.sequence();
        }
        if (!matches) throw new IllegalStateException("calendar.cancellation_assignment_changed");
        if (expected.wholeSeries() || expected.recurrenceId() == null || expected.recurrenceId().isBlank()) {
            Request request = authorized(settings, url).header("If-Match", stored[0]).delete().build();
            try (Response response = client.newCall(request).execute()) {
                // A 404 counts as already removed. A 412 from the If-Match is not treated
                // separately here, so it ends up as an IOException.
                if (!response.isSuccessful() && response.code() != 404) {
                    throw new IOException("CalDAV-Löschen antwortet mit HTTP " + response.code() + ".");
                }
            }
            return;
        }
        List<String> result = new ArrayList<>();
        List<String> event = null;
        for (String line : ICalendarInvitationParser.unfold(stored[1]).split("\r\n")) {
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) event = new ArrayList<>();
            if (event == null) {
                result.add(line);
                continue;
            }
            event.add(line);
            if (!line.equalsIgnoreCase("END:VEVENT")) continue;
            String recurrence = value(event, "RECURRENCE-ID");
            // The master stays and gains an EXDATE just before its END:VEVENT line.
            if (recurrence.isEmpty()) {
                // The form follows the ID. "20240105" gives EXDATE;VALUE=DATE:20240105.
                // "20240105T090000" with zone Europe/Berlin gives
                // EXDATE;TZID=Europe/Berlin:20240105T090000. Without a zone, the value is copied
                // after a plain "EXDATE:".
                event.add(event.size() - 1, expected.recurrenceId().trim().matches("[0-9]{8}")
                        ? "EXDATE;VALUE=DATE:" + expected.recurrenceId().trim()
                        : expected.timeZoneId() == null || expected.timeZoneId().isBlank()
                        ? "EXDATE:" + expected.recurrenceId()
                        : "EXDATE;TZID=" + expected.timeZoneId() + ":" + expected.recurrenceId());
                result.addAll(event);
            } else if (!sameRecurrence(recurrence, zone(event), expected.recurrenceId(), expected.timeZoneId())) {
                result.addAll(event);
            }
            event = null;
        }
        // The resource is written back even when no line matched, as long as the ETag is still the
        // one read.
        put(settings, url, String.join("\r\n", result) + "\r\n", stored[0]);
    }

    /**
     * Collects each VEVENT's lines, nested components included; lines outside VEVENTs are skipped.
     */
    private static List<List<String>> events(String calendar) {
        List<List<String>> events = new ArrayList<>();
        List<String> event = null;
        for (String line : ICalendarInvitationParser.unfold(calendar).split("\r\n")) {
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) event = new ArrayList<>();
            if (event == null) continue;
            event.add(line);
            if (line.equalsIgnoreCase("END:VEVENT")) {
                events.add(event);
                event = null;
            }
        }
        return events;
    }

    /** The PARTSTAT the sender gives itself in a REPLY, or "" when it names no such attendee. */
    private static String attendeePartstat(String raw, String sender) {
        for (String line : ICalendarInvitationParser.unfold(raw).split("\r\n")) {
            int colon = ICalendarInvitationParser.valueSeparator(line);
            // The first ATTENDEE line whose address equals the sender's wins, compared without
            // case and without "mailto:".
            if (colon <= 0 || !name(line).equals("ATTENDEE")) continue;
            if (!mailto(line.substring(colon + 1)).equalsIgnoreCase(mailto(sender))) continue;
            return ICalendarInvitationParser.parameter(line.substring(0, colon), "PARTSTAT").toUpperCase(Locale.ROOT);
        }
        return "";
    }

    private static List<String> withAttendeeStatus(List<String> event, String attendee, String partstat) {
        List<String> result = new ArrayList<>();
        for (String line : event) {
            int colon = ICalendarInvitationParser.valueSeparator(line);
            if (colon > 0 && name(line).equals("ATTENDEE")
                    && mailto(line.substring(colon + 1)).equalsIgnoreCase(mailto(attendee))) {
                // Every PARTSTAT parameter already on the line is removed and one new PARTSTAT is
                // appended after the remaining parameters. For example,
                // "ATTENDEE;PARTSTAT=NEEDS-ACTION;CN=A:mailto:…" becomes
                // "ATTENDEE;CN=A;PARTSTAT=ACCEPTED:mailto:…".
                String parameters = line.substring(0, colon).replaceAll("(?i);PARTSTAT=[^;:]*", "");
                line = parameters + ";PARTSTAT=" + partstat + line.substring(colon);
            }
            result.add(line);
        }
        return result;
    }

    private static List<String> withStatus(List<String> event, String status) {
        List<String> result = new ArrayList<>();
        for (String line : event) {
            // Drops every STATUS line in the buffered event and adds one just before END:VEVENT.
            // The event therefore ends up with exactly one STATUS.
            if (name(line).equals("STATUS")) continue;
            if (line.equalsIgnoreCase("END:VEVENT")) result.add("STATUS:" + status);
            result.add(line);
        }
        return result;
    }

    private static String name(String line) {
        int colon = line.indexOf(':');
        // The property name is the text before the first ':' and then before the first ';',
        // trimmed and uppercased. For example, "DTSTART;TZID=Europe/Berlin:…" gives "DTSTART".
        return (colon < 0 ? line : line.substring(0, colon)).split(";", 2)[0].trim().toUpperCase(Locale.ROOT);
    }

    private static String value(List<String> event, String property) {
        for (String line : event) {
            int colon = ICalendarInvitationParser.valueSeparator(line);
            // Takes the first line of that property, which may lie inside a nested component of
            // the event. The result is "" when the property is absent.
            if (colon > 0 && name(line).equals(property)) return line.substring(colon + 1).trim();
        }
        return "";
    }

    private static String zone(List<String> event) {
        for (String line : event) {
            int colon = ICalendarInvitationParser.valueSeparator(line);
            if (colon > 0 && name(line).equals("RECURRENCE-ID")) {
                return ICalendarInvitationParser.parameter(line.substring(0, colon), "TZID");
            }
        }
        return "";
    }

    private static String mailto(String value) {
        String address = value == null ? "" : value.trim();
        // A null value gives "". The prefix is matched without case, so "MAILTO:" is stripped too.
        return address.regionMatches(true, 0, "mailto:", 0, 7) ? address.substring(7) : address;
    }

    private static int parseSequence(String value) {
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException invalid) {
            // An unreadable SEQUENCE becomes the largest int, so the "not newer" check in remove
            // fails for it.
            return Integer.MAX_VALUE;
        }
    }

    /** The resource's version and text. */
    private String[] get(ConnectionSettings settings, HttpUrl url) throws Exception {
        try (Response response = client.newCall(authorized(settings, url).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("CalDAV antwortet mit HTTP " + response.code() + ".");
            }
            // A missing ETag header becomes "", the same value that put then sends in If-Match.
            return new String[] {response.header("ETag", ""), response.body().string()};
        }
    }

    private void put(ConnectionSettings settings, HttpUrl url, String body, String version) throws Exception {
        Request request = authorized(settings, url).header("If-Match", version)
                .put(RequestBody.create(body, CALENDAR)).build();
        try (Response response = client.newCall(request).execute()) {
            // A version conflict reports the same message key as remove's own checks, so callers
            // cannot tell the two cases apart.
            if (response.code() == 412) throw new IllegalStateException("calendar.cancellation_assignment_changed");
            if (!response.isSuccessful()) {
                throw new IOException("CalDAV antwortet mit HTTP " + response.code() + ".");
            }
        }
    }

    private static Request.Builder authorized(ConnectionSettings settings, HttpUrl url) {
        return new Request.Builder().url(url).header("Authorization", Credentials.basic(
                settings.getCalendarUsername(), settings.getCalendarPassword(), StandardCharsets.UTF_8));
    }
    /**
     * "uuuu" is the proleptic year, so these patterns parse without an era.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuuMMdd");
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");

    /**
     * Blank identifies the master: two blanks match, a blank never matches an occurrence. Values
     * that do not parse as dates only match textually.
     */
    public static boolean sameRecurrence(String left, String leftZone, String right, String rightZone) {
        String a = left == null ? "" : left.trim();
        String b = right == null ? "" : right.trim();
        // A null ID counts as blank.
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        try {
            // IDs match as instants. For example, "20240105T080000Z" and "20240105T090000" read in
            // Europe/Berlin (UTC+1 in January) both give 08:00 UTC, so they are equal.
            return occurrenceEpoch(a, leftZone) == occurrenceEpoch(b, rightZone);
        } catch (IllegalArgumentException unparsable) {
            // When either side fails to parse, the raw texts are compared without case.
            return a.equalsIgnoreCase(b);
        }
    }

    /**
     * A date ("20240105") is midnight in timeZoneId, a UTC time ("…Z") is absolute and a floating
     * time is read in timeZoneId; a blank or unknown zone uses the parsing context's zone.
     */
    public static long occurrenceEpoch(String recurrenceId, String timeZoneId) {
        // Uppercasing lets a trailing "z" pass the UTC pattern.
        String value = recurrenceId == null ? "" : recurrenceId.trim().toUpperCase(Locale.ROOT);
        ZoneId zone = CalendarDates.zoneOrLocal(timeZoneId == null ? "" : timeZoneId);
        try {
            if (value.matches("[0-9]{8}")) {
                return LocalDate.parse(value, DATE).atStartOfDay(zone).toInstant().toEpochMilli();
            }
            if (value.matches("[0-9]{8}T[0-9]{6}Z")) {
                // The zone is ignored for UTC values; the first 15 characters drop the 'Z' before
                // parsing.
                return LocalDateTime.parse(value.substring(0, 15), LOCAL).toInstant(ZoneOffset.UTC).toEpochMilli();
            }
            if (value.matches("[0-9]{8}T[0-9]{6}")) {
                return LocalDateTime.parse(value, LOCAL).atZone(zone).toInstant().toEpochMilli();
            }
        } catch (java.time.DateTimeException invalid) {
            // Falls through to the common error below.
        }
        // Values of any other shape also end here, for example "2024-01-05" or a time with
        // fractional seconds.
        throw new IllegalArgumentException("Ungültige RECURRENCE-ID: " + recurrenceId);
    }

    /** The TZID parameter of the event's RECURRENCE-ID line, or "" when it has none. */
    public static String recurrenceTimeZone(CalendarInvitation invitation) {
        String unfolded = ICalendarInvitationParser.unfold(invitation.getRawCalendar());
        boolean inEvent = false;
        int depth = 0;
        for (String line : unfolded.split("\r\n")) {
            String upper = line.toUpperCase(Locale.ROOT);
            // depth counts components nested in the VEVENT, such as a VALARM, so only the event's
            // own lines are searched for RECURRENCE-ID.
            if (upper.startsWith("BEGIN:")) {
                if (!inEvent && upper.trim().equals("BEGIN:VEVENT")) inEvent = true;
                else if (inEvent) depth++;
            } else if (upper.startsWith("END:") && inEvent) {
                // The first VEVENT's END line stops the scan, so later VEVENTs are never examined.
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
            // The address is trimmed and lowercased before hashing, so addresses that differ only
            // in case or outer spaces share one key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (attendee == null ? "" : attendee.trim().toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("X-MORGA-REPLY-REVISION-");
            // The first 8 digest bytes become 16 uppercase hex digits; a byte 0x0A, for example,
            // appends "0A".
            for (int index = 0; index < 8; index++) {
                key.append(String.format(Locale.ROOT, "%02X", digest[index] & 0xff));
            }
            return key.toString();
        } catch (java.security.NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not reached in practice.
            throw new IllegalStateException(impossible);
        }
    }
}
