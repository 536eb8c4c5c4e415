/*
 * Turns parsed invitations into iCalendar text: REPLY and COUNTER messages for the organizer, and
 * rewritten copies of a received calendar for local storage with the user's own ATTENDEE PARTSTAT
 * and, unless declined, an explicit availability state. Outgoing messages are built line by line
 * through line(), which ends each line with CRLF. Stored calendars are first unfolded and split
 * into lines, then re-emitted after filtering or after buffering whole VEVENT blocks. For a single
 * occurrence, calendarWithSelfPartstat hands off to calendarWithOccurrencePartstat, which edits
 * the matching exception event or derives one from the master event. receivedInvitationCalendar
 * runs that PARTSTAT step first and then rewrites availability on its result.
 */
package de.teltedex.caldavmail.protocol;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds iCalendar replies, counter proposals and locally stored invitation calendars. */
final class InvitationResponseComposer {
    /**
     * Splits a property line at its first colon, since the name part may not contain one; for
     * "ATTENDEE;RSVP=TRUE:mailto:x", group 1 is "ATTENDEE;RSVP=TRUE" and group 2 is "mailto:x".
     */
    private static final Pattern PROPERTY = Pattern.compile("^([^:]+):(.*)$");
    /**
     * Used for DTSTAMP and for every timed DTSTART and DTEND, so those values are always eight
     * date digits, T, six time digits and a trailing Z.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern(
        "yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /**
     * Custom property that keeps the organizer's requested availability, so a later pass of
     * writeReceivedEvent can read it back after the standard busy properties have been replaced.
     */
    private static final String ORGANIZER_SHOW_AS = "X-MORGA-ORGANIZER-SHOW-AS";

    private InvitationResponseComposer() {
    }

    /** Composes one REPLY from every given component, sharing time zone definitions. */
    static String replies(
        List<ReplyComponent> components,
        String selfEmail,
        String comment
    ) {
        // Keyed by TZID in first-seen order, so a zone shared by several components appears only
        // once in the merged calendar.
        LinkedHashMap<String, String> timeZones = new LinkedHashMap<>();
        StringBuilder events = new StringBuilder();
        // Set from the first component only: the text before its first VTIMEZONE or VEVENT, which
        // holds the VCALENDAR opening, PRODID and METHOD lines.
        String header = null;
        for (ReplyComponent component : components) {
            String calendar = reply(
                component.invitation(), selfEmail, component.status(), comment);
            String timeZone = ICalendarInvitationParser.timeZoneComponents(calendar);
            if (!timeZone.isEmpty()) {
                String zoneId = CalendarMailScanner.property(timeZone, "TZID");
                // A second definition under the same TZID must be textually identical; otherwise
                // the merged reply would carry two different zones under one id.
                String existing = timeZones.putIfAbsent(zoneId, timeZone);
                if (existing != null && !existing.equals(timeZone)) {
                    throw new IllegalArgumentException(
                        "Widersprüchliche Antwortzeitzone.");
                }
            }
            // reply() writes exactly one VEVENT, so the slice from its BEGIN line to END:VCALENDAR
            // is that event alone, with no time zones.
            int eventStart = calendar.indexOf("BEGIN:VEVENT\r\n");
            if (header == null) {
                header = calendar.substring(
                    0,
                    calendar.indexOf(timeZone.isEmpty()
                        ? "BEGIN:VEVENT\r\n"
                        : "BEGIN:VTIMEZONE\r\n"));
            }
            int eventEnd = calendar.lastIndexOf("END:VCALENDAR\r\n");
            events.append(calendar, eventStart, eventEnd);
        }
        // An empty component list never sets the header, so it is rejected instead of yielding a
        // calendar without events.
        if (header == null) {
            throw new IllegalArgumentException("Leere Terminantwort.");
        }
        // Output order is header, shared zones, all events, closing line; two components in the
        // same zone give one VTIMEZONE followed by two VEVENTs.
        return header + String.join("", timeZones.values())
            + events + "END:VCALENDAR\r\n";
    }

    /**
     * Answers the invitation's own occurrence, taking its recurrence id, start and end from the
     * invitation itself.
     */
    static String reply(
        CalendarInvitation invitation,
        String selfEmail,
        InvitationResponseStatus status,
        String comment
    ) {
        return reply(
            invitation,
            selfEmail,
            status,
            comment,
            invitation.getRecurrenceId(),
            invitation.getStartEpochMillis(),
            invitation.getEndEpochMillis());
    }

    /**
     * Builds a one-event REPLY for any occurrence of the invitation, so a single instance of a
     * series can be answered. A floating recurrence id pulls in its VTIMEZONE before BEGIN:VEVENT,
     * because the TZID parameter written below must name a zone defined in the same calendar.
     */
    static String reply(
        CalendarInvitation invitation,
        String selfEmail,
        InvitationResponseStatus status,
        String comment,
        String recurrenceId,
        long occurrenceStartEpochMillis,
        long occurrenceEndEpochMillis
    ) {
        StringBuilder value = new StringBuilder();
        line(value, "BEGIN:VCALENDAR");
        line(value, "PRODID:-//Example Author//MOrga 0.1//EN");
        line(value, "VERSION:2.0");
        line(value, "CALSCALE:GREGORIAN");
        line(value, "METHOD:REPLY");
        String recurrenceTimeZone = appendRecurrenceTimeZone(
            value, invitation, recurrenceId);
        line(value, "BEGIN:VEVENT");
        line(value, "UID:" + escape(invitation.getUid()));
        // DTSTAMP is the current time, so replies produced in different seconds differ even when
        // all inputs are equal.
        line(value, "DTSTAMP:" + UTC.format(Instant.now()));
        line(value, "SEQUENCE:" + invitation.getSequence());
        // A blank result means the id is absent, a date, UTC, or has no zoned source property;
        // appendRecurrenceId then chooses the DATE or plain form.
        if (recurrenceTimeZone.isBlank()) {
            appendRecurrenceId(value, recurrenceId);
        } else {
            line(value, "RECURRENCE-ID;TZID="
                + ICalendarInvitationParser.encodedParameterValue(
                    recurrenceTimeZone) + ":"
                + recurrenceId);
        }
        // All-day occurrences are written as dates in the invitation's zone, so a start at local
        // midnight east of UTC stays on its own day instead of falling on the previous UTC date.
        if (invitation.isAllDay()) {
            ZoneId zone = ICalendarInvitationParser.zone(
                invitation.getTimeZoneId(), invitation.getRawCalendar());
            line(value, "DTSTART;VALUE=DATE:"
                + DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(
                    occurrenceStartEpochMillis).atZone(zone).toLocalDate()));
            line(value, "DTEND;VALUE=DATE:"
                + DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(
                    occurrenceEndEpochMillis).atZone(zone).toLocalDate()));
        } else {
            // Timed occurrences are written as UTC instants, so they need no VTIMEZONE of their
            // own.
            line(value, "DTSTART:"
                + UTC.format(Instant.ofEpochMilli(
                    occurrenceStartEpochMillis)));
            line(value, "DTEND:"
                + UTC.format(Instant.ofEpochMilli(
                    occurrenceEndEpochMillis)));
        }
        if (!invitation.getSummary().isBlank()) {
            line(value, "SUMMARY:" + escape(invitation.getSummary()));
        }
        // ORGANIZER and the own ATTENDEE are written on every call; SUMMARY above is skipped only
        // when blank.
        line(value, "ORGANIZER:mailto:" + invitation.getOrganizer());
        // The enum constant name is used directly as the PARTSTAT value, so the constants must be
        // spelled as iCalendar expects them.
        line(value, "ATTENDEE;PARTSTAT=" + status.name()
            + ":mailto:" + selfEmail);
        // The comment is trimmed and escaped; null or blank text adds no COMMENT line.
        if (comment != null && !comment.isBlank()) {
            line(value, "COMMENT:" + escape(comment.trim()));
        }
        line(value, "END:VEVENT");
        line(value, "END:VCALENDAR");
        return value.toString();
    }

    /**
     * Counters the invitation's own occurrence, using the invitation's recurrence id.
     */
    static String counter(
        CalendarInvitation invitation,
        String selfEmail,
        InvitationResponseStatus status,
        long proposedStartEpochMillis,
        long proposedEndEpochMillis,
        String comment
    ) {
        return counter(
            invitation,
            selfEmail,
            status,
            proposedStartEpochMillis,
            proposedEndEpochMillis,
            comment,
            invitation.getRecurrenceId());
    }

    /**
     * Same layout as reply, but with METHOD:COUNTER, and DTSTART and DTEND carry the proposed
     * times, so the organizer receives the suggested slot rather than the current one.
     */
    static String counter(
        CalendarInvitation invitation,
        String selfEmail,
        InvitationResponseStatus status,
        long proposedStartEpochMillis,
        long proposedEndEpochMillis,
        String comment,
        String recurrenceId
    ) {
        StringBuilder value = new StringBuilder();
        line(value, "BEGIN:VCALENDAR");
        line(value, "PRODID:-//Example Author//MOrga 0.2//EN");
        line(value, "VERSION:2.0");
        line(value, "CALSCALE:GREGORIAN");
        line(value, "METHOD:COUNTER");
        String recurrenceTimeZone = appendRecurrenceTimeZone(
            value, invitation, recurrenceId);
        line(value, "BEGIN:VEVENT");
        line(value, "UID:" + escape(invitation.getUid()));
        line(value, "DTSTAMP:" + UTC.format(Instant.now()));
        line(value, "SEQUENCE:" + invitation.getSequence());
        if (recurrenceTimeZone.isBlank()) {
            appendRecurrenceId(value, recurrenceId);
        } else {
            line(value, "RECURRENCE-ID;TZID="
                + ICalendarInvitationParser.encodedParameterValue(
                    recurrenceTimeZone) + ":"
                + recurrenceId);
        }
        // Proposed all-day times are reduced to dates in the invitation's zone, so any time of day
        // in the proposal is dropped.
        if (invitation.isAllDay()) {
            ZoneId zone = ICalendarInvitationParser.zone(
                invitation.getTimeZoneId(), invitation.getRawCalendar());
            line(value, "DTSTART;VALUE=DATE:"
                + DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(
                    proposedStartEpochMillis).atZone(zone).toLocalDate()));
            line(value, "DTEND;VALUE=DATE:"
                + DateTimeFormatter.BASIC_ISO_DATE.format(Instant.ofEpochMilli(
                    proposedEndEpochMillis).atZone(zone).toLocalDate()));
        } else {
            line(value, "DTSTART:"
                + UTC.format(Instant.ofEpochMilli(proposedStartEpochMillis)));
            line(value, "DTEND:"
                + UTC.format(Instant.ofEpochMilli(proposedEndEpochMillis)));
        }
        if (!invitation.getSummary().isBlank()) {
            line(value, "SUMMARY:" + escape(invitation.getSummary()));
        }
        line(value, "ORGANIZER:mailto:" + invitation.getOrganizer());
        line(value, "ATTENDEE;PARTSTAT=" + status.name()
            + ":mailto:" + selfEmail);
        if (comment != null && !comment.isBlank()) {
            line(value, "COMMENT:" + escape(comment.trim()));
        }
        line(value, "END:VEVENT");
        line(value, "END:VCALENDAR");
        return value.toString();
    }

    /**
     * Writes the time zone of a local-time recurrence id and returns its TZID,
     * or an empty string when the recurrence id carries no time zone.
     */
    private static String appendRecurrenceTimeZone(
        StringBuilder value,
        CalendarInvitation invitation,
        String recurrenceId
    ) {
        // Only a floating local date-time (eight digits, T, six digits, no Z) can need a zone;
        // matches() covers the whole string, so a trailing Z or a bare date returns early.
        if (recurrenceId == null
            || !recurrenceId.matches("[0-9]{8}T[0-9]{6}")) return "";
        // The zone comes from the event's RECURRENCE-ID line, or from DTSTART when the raw
        // calendar has no RECURRENCE-ID.
        String recurrenceProperty = CalendarMailScanner.eventPropertyLine(
            invitation.getRawCalendar(), "RECURRENCE-ID");
        if (recurrenceProperty.isBlank()) {
            recurrenceProperty = CalendarMailScanner.eventPropertyLine(
                invitation.getRawCalendar(), "DTSTART");
        }
        // Parameters are read only from the part before the value separator; without a separator
        // no TZID is taken.
        int separator = ICalendarInvitationParser.valueSeparator(
            recurrenceProperty);
        String zoneId = separator < 0
            ? ""
            : ICalendarInvitationParser.parameter(
                recurrenceProperty.substring(0, separator), "TZID");
        // Called right after the calendar header, so the zone lands before BEGIN:VEVENT.
        if (!zoneId.isBlank()) {
            appendTimeZone(value, invitation, zoneId);
        }
        return zoneId;
    }

    /**
     * Copies the VTIMEZONE with the given TZID from the invitation, or writes a
     * generated definition under that TZID when the invitation has none.
     */
    private static void appendTimeZone(
        StringBuilder value,
        CalendarInvitation invitation,
        String zoneId
    ) {
        // Collects each VTIMEZONE block of the unfolded invitation; the first block whose
        // unescaped TZID equals zoneId is copied line by line and ends the method.
        String currentId = "";
        List<String> current = null;
        for (String property
            : ICalendarInvitationParser.unfold(invitation.getRawCalendar())
                .split("\r\n")) {
            if (property.equalsIgnoreCase("BEGIN:VTIMEZONE")) {
                current = new java.util.ArrayList<>();
            }
            if (current != null) {
                current.add(property);
            }
            if (property.equalsIgnoreCase("END:VTIMEZONE")
                && current != null) {
                currentId = ICalendarInvitationParser.unescape(
                    propertyValue(current, "TZID"));
                if (zoneId.equals(currentId)) {
                    for (String line : current) line(value, line);
                    return;
                }
                // A non-matching block is discarded so that lines outside VTIMEZONE blocks are not
                // collected.
                currentId = "";
                current = null;
            }
        }
        // No matching block: the zone is rendered by SchedulingTimeZone, and its TZID line is
        // renamed to the requested id so it matches the TZID parameter of RECURRENCE-ID.
        ZoneId resolved = ICalendarInvitationParser.zone(
            zoneId, invitation.getRawCalendar());
        String rendered = SchedulingTimeZone.write(resolved);
        value.append(rendered.replace(
            "\r\nTZID:" + resolved.getId() + "\r\n",
            "\r\nTZID:" + escape(zoneId) + "\r\n"));
    }

    /**
     * Series-wide PARTSTAT update with no recurrence id.
     */
    static String calendarWithSelfPartstat(
        String raw,
        String selfEmail,
        InvitationResponseStatus status
    ) {
        return calendarWithSelfPartstat(
            raw, selfEmail, status, "", 0, 0, true);
    }

    /**
     * Prepares a received invitation for the own calendar: the own attendee
     * state changes and, unless declined, the availability is recorded
     * explicitly as busy or tentative.
     */
    static String receivedInvitationCalendar(
        String raw,
        String selfEmail,
        InvitationResponseStatus status
    ) {
        return receivedInvitationCalendar(
            raw, selfEmail, status, "", 0, 0, true);
    }

    /**
     * Applies the PARTSTAT change, then rewrites availability on each VEVENT; with entireSeries
     * false and a recurrence id, only the event with that RECURRENCE-ID is rewritten and all
     * others pass through unchanged.
     */
    static String receivedInvitationCalendar(
        String raw,
        String selfEmail,
        InvitationResponseStatus status,
        String recurrenceId,
        long occurrenceStartEpochMillis,
        long occurrenceEndEpochMillis,
        boolean entireSeries
    ) {
        String updated = calendarWithSelfPartstat(
            raw, selfEmail, status, recurrenceId, occurrenceStartEpochMillis,
            occurrenceEndEpochMillis, entireSeries);
        // Declined events keep their existing availability properties.
        if (status == InvitationResponseStatus.DECLINED) return updated;

        StringBuilder result = new StringBuilder();
        List<String> event = null;
        // Lines outside a VEVENT are copied directly; each VEVENT is buffered until END:VEVENT so
        // its properties can be checked as a whole.
        for (String property
            : ICalendarInvitationParser.unfold(updated).split("\r\n")) {
            if (property.equalsIgnoreCase("BEGIN:VEVENT")) {
                event = new java.util.ArrayList<>();
            }
            if (event == null) {
                line(result, property);
                continue;
            }
            event.add(property);
            if (!property.equalsIgnoreCase("END:VEVENT")) continue;
            // The master event has no RECURRENCE-ID, so propertyValue gives "" and it is left
            // untouched in single-occurrence mode.
            if (!entireSeries && recurrenceId != null && !recurrenceId.isBlank()
                && !recurrenceId.equalsIgnoreCase(
                    propertyValue(event, "RECURRENCE-ID"))) {
                event.forEach(value -> line(result, value));
                event = null;
                continue;
            }
            writeReceivedEvent(result, event, status);
            event = null;
        }
        return result.toString();
    }

    /**
     * Cancelled events are copied unchanged; any other event gets its top-level availability lines
     * replaced by the three lines written before END:VEVENT.
     */
    private static void writeReceivedEvent(
        StringBuilder result,
        List<String> event,
        InvitationResponseStatus status
    ) {
        String eventRaw = String.join("\r\n", event);
        if ("CANCELLED".equalsIgnoreCase(
            CalendarMailScanner.property(eventRaw, "STATUS"))) {
            event.forEach(value -> line(result, value));
            return;
        }
        String organizerState = CalendarMailScanner.property(
            eventRaw, ORGANIZER_SHOW_AS);
        // An ORGANIZER_SHOW_AS value from an earlier pass takes precedence; any other value falls
        // back to CalendarShowAs.fromCalendar on the whole event text.
        CalendarShowAs requested = switch (organizerState) {
            case "BUSY" -> CalendarShowAs.BUSY;
            case "TENTATIVE" -> CalendarShowAs.TENTATIVE;
            case "FREE" -> CalendarShowAs.FREE;
            default -> CalendarShowAs.fromCalendar(eventRaw);
        };
        // TENTATIVE when either the own answer or the organizer's request is tentative, otherwise
        // BUSY; an accepted FREE request thus shows BUSY, and FREE survives only in the custom
        // property.
        CalendarShowAs visible = status == InvitationResponseStatus.TENTATIVE
            || requested == CalendarShowAs.TENTATIVE
            ? CalendarShowAs.TENTATIVE : CalendarShowAs.BUSY;
        // depth counts BEGIN and END lines, so only properties of the VEVENT itself are dropped or
        // inserted; lines of a nested VALARM sit at depth 2 and pass through.
        int depth = 0;
        for (String propertyValue : event) {
            var parsed = propertyValue;
            String key = propertyName(parsed);
            if (key.equals("BEGIN")) depth++;
            // Inserted right before the closing END:VEVENT, after all surviving properties.
            if (depth == 1 && parsed.equalsIgnoreCase("END:VEVENT")) {
                line(result, "TRANSP:OPAQUE");
                line(result, "X-MICROSOFT-CDO-BUSYSTATUS:"
                    + visible.name());
                line(result, ORGANIZER_SHOW_AS + ":" + requested.name());
            }
            // Old availability lines at depth 1 are dropped, so each rewrite leaves exactly one of
            // each.
            if (depth != 1 || !List.of(
                "TRANSP",
                "X-MICROSOFT-CDO-BUSYSTATUS",
                "X-MICROSOFT-MSNCALENDAR-BUSYSTATUS",
                ORGANIZER_SHOW_AS).contains(key)) {
                line(result, parsed);
            }
            if (key.equals("END")) depth--;
        }
    }

    /**
     * Writes RECURRENCE-ID without TZID: eight digits become a DATE value, any other value is
     * written as given, and null or blank writes nothing.
     */
    private static void appendRecurrenceId(
        StringBuilder value,
        String recurrenceId
    ) {
        if (recurrenceId == null || recurrenceId.isBlank()) return;
        String property = recurrenceId.matches("[0-9]{8}")
            ? "RECURRENCE-ID;VALUE=DATE:" : "RECURRENCE-ID:";
        line(value, property + recurrenceId);
    }

    /**
     * Rewrites the own ATTENDEE in every VEVENT to the given status and drops every METHOD line.
     * When an event has no own ATTENDEE, one is added only if it is the first event.
     */
    static String calendarWithSelfPartstat(
        String raw,
        String selfEmail,
        InvitationResponseStatus status,
        String recurrenceId,
        long occurrenceStartEpochMillis,
        long occurrenceEndEpochMillis,
        boolean entireSeries
    ) {
        // A single occurrence with entireSeries false takes the exception-aware path instead.
        if (!entireSeries && recurrenceId != null && !recurrenceId.isBlank()) {
            return calendarWithOccurrencePartstat(
                raw, selfEmail, status, recurrenceId,
                occurrenceStartEpochMillis, occurrenceEndEpochMillis);
        }
        String unfolded = ICalendarInvitationParser.unfold(raw);
        // Removing every CR and splitting on LF accepts both CRLF and LF input; each line is
        // trimmed, and blank lines are dropped at the end of the loop.
        String normalized = unfolded.replace("\r", "");
        StringBuilder result = new StringBuilder();
        boolean inEvent = false;
        boolean firstEvent = true;
        boolean selfFound = false;
        for (String originalLine : normalized.split("\n")) {
            String line = originalLine.trim();
            if (line.regionMatches(true, 0, "METHOD:", 0, 7)) {
                continue;
            }
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                inEvent = true;
                // selfFound resets for each event, but only the first event receives a missing own
                // ATTENDEE.
                selfFound = false;
                line(result, line);
                continue;
            }
            if (inEvent && line.regionMatches(true, 0, "ATTENDEE", 0, 8)) {
                Matcher matcher = PROPERTY.matcher(line);
                if (matcher.matches()) {
                    String mail = ICalendarInvitationParser.mailValue(matcher.group(2));
                    if (sameMail(mail, selfEmail)) {
                        StringBuilder left = new StringBuilder();
                        // Existing parameters other than PARTSTAT keep their order:
                        // "ATTENDEE;RSVP=TRUE;PARTSTAT=NEEDS-ACTION" with ACCEPTED becomes
                        // "ATTENDEE;RSVP=TRUE;PARTSTAT=ACCEPTED:mailto:" followed by selfEmail.
                        for (String part : matcher.group(1).split(";")) {
                            if (!part.equalsIgnoreCase("ATTENDEE")
                                && !part.toUpperCase(Locale.ROOT)
                                    .startsWith("PARTSTAT=")) {
                                left.append(';').append(part);
                            }
                        }
                        line(result, "ATTENDEE" + left + ";PARTSTAT=" + status.name()
                            + ":mailto:" + selfEmail);
                        selfFound = true;
                        continue;
                    }
                }
            }
            if (line.equalsIgnoreCase("END:VEVENT")) {
                if (firstEvent && !selfFound) {
                    line(result, "ATTENDEE;PARTSTAT=" + status.name()
                        + ":mailto:" + selfEmail);
                }
                line(result, line);
                inEvent = false;
                firstEvent = false;
                continue;
            }
            if (!line.isBlank()) {
                line(result, line);
            }
        }
        return result.toString();
    }

    /**
     * Updates the own participation status of a single occurrence. When the
     * occurrence has no own event yet, an exception is derived from the master
     * event without its recurrence rules.
     */
    private static String calendarWithOccurrencePartstat(
        String raw,
        String selfEmail,
        InvitationResponseStatus status,
        String recurrenceId,
        long occurrenceStartEpochMillis,
        long occurrenceEndEpochMillis
    ) {
        String unfolded = ICalendarInvitationParser.unfold(raw);
        String normalized = unfolded.replace("\r", "");
        StringBuilder result = new StringBuilder();
        // The first VEVENT without RECURRENCE-ID is kept as the master, to serve as a template
        // when no exception for the requested id exists.
        List<String> current = null;
        List<String> master = null;
        boolean found = false;
        for (String originalLine : normalized.split("\n")) {
            String line = originalLine.trim();
            if (line.regionMatches(true, 0, "METHOD:", 0, 7)) {
                continue;
            }
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                current = new java.util.ArrayList<>();
                current.add(line);
                continue;
            }
            if (current != null) {
                current.add(line);
                if (line.equalsIgnoreCase("END:VEVENT")) {
                    String eventRecurrenceId = propertyValue(
                        current, "RECURRENCE-ID");
                    if (eventRecurrenceId.isBlank() && master == null) {
                        master = new java.util.ArrayList<>(current);
                    }
                    // The match is a case-insensitive comparison of the raw value texts; a
                    // matching event gets the new PARTSTAT, and every event is written back in its
                    // original position.
                    if (eventRecurrenceId.equalsIgnoreCase(recurrenceId)) {
                        current = eventWithPartstat(current, selfEmail, status);
                        found = true;
                    }
                    final List<String> completed = current;
                    completed.forEach(value -> line(result, value));
                    current = null;
                }
                continue;
            }
            // With no matching exception, a derived one is inserted just before END:VCALENDAR,
            // after all existing events; found prevents a second insertion, and nothing is added
            // without a master.
            if (line.equalsIgnoreCase("END:VCALENDAR") && !found && master != null) {
                exceptionFromMaster(
                    master, selfEmail, status, recurrenceId,
                    occurrenceStartEpochMillis, occurrenceEndEpochMillis)
                    .forEach(value -> line(result, value));
                found = true;
            }
            if (!line.isBlank()) {
                line(result, line);
            }
        }
        return result.toString();
    }

    /**
     * Same attendee rewrite as the series path, applied to one buffered event; a missing own
     * ATTENDEE is added just before END:VEVENT.
     */
    private static List<String> eventWithPartstat(
        List<String> event,
        String selfEmail,
        InvitationResponseStatus status
    ) {
        List<String> result = new java.util.ArrayList<>();
        boolean selfFound = false;
        for (String line : event) {
            if (line.regionMatches(true, 0, "ATTENDEE", 0, 8)) {
                Matcher matcher = PROPERTY.matcher(line);
                if (matcher.matches() && sameMail(
                    ICalendarInvitationParser.mailValue(matcher.group(2)), selfEmail)) {
                    result.add(attendeeWithStatus(matcher.group(1), selfEmail, status));
                    selfFound = true;
                    continue;
                }
            }
            if (line.equalsIgnoreCase("END:VEVENT") && !selfFound) {
                result.add("ATTENDEE;PARTSTAT=" + status.name()
                    + ":mailto:" + selfEmail);
            }
            result.add(line);
        }
        return result;
    }

    /**
     * Copies the master without its recurrence and timing properties, then adds RECURRENCE-ID,
     * DTSTART, DTEND and, when needed, the own ATTENDEE just before END:VEVENT.
     */
    private static List<String> exceptionFromMaster(
        List<String> master,
        String selfEmail,
        InvitationResponseStatus status,
        String recurrenceId,
        long occurrenceStartEpochMillis,
        long occurrenceEndEpochMillis
    ) {
        List<String> result = new java.util.ArrayList<>();
        boolean selfFound = false;
        for (String line : master) {
            String name = propertyName(line);
            if (name.equals("RRULE") || name.equals("RDATE")
                || name.equals("EXDATE") || name.equals("RECURRENCE-ID")
                || name.equals("DTSTART") || name.equals("DTEND")
                || name.equals("DURATION")) {
                continue;
            }
            if (line.regionMatches(true, 0, "ATTENDEE", 0, 8)) {
                Matcher matcher = PROPERTY.matcher(line);
                if (matcher.matches() && sameMail(
                    ICalendarInvitationParser.mailValue(matcher.group(2)), selfEmail)) {
                    result.add(attendeeWithStatus(matcher.group(1), selfEmail, status));
                    selfFound = true;
                    continue;
                }
            }
            if (line.equalsIgnoreCase("END:VEVENT")) {
                // A date id needs VALUE=DATE, a UTC id ending in Z needs no parameters, and a
                // floating id borrows the master DTSTART parameters, such as its TZID.
                boolean dateOnly = recurrenceId.matches("[0-9]{8}");
                String parameters = dateOnly ? ";VALUE=DATE"
                    : recurrenceId.endsWith("Z") ? "" : startParameters(master);
                result.add("RECURRENCE-ID" + parameters + ":" + recurrenceId);
                if (dateOnly) {
                    // Rounds the span to whole days: a 25-hour span across a clock change gives
                    // round(25/24) = 1, so DTEND is the day after the recurrence date.
                    long days = Math.round(
                        (occurrenceEndEpochMillis - occurrenceStartEpochMillis) / 86_400_000.0);
                    result.add("DTSTART;VALUE=DATE:" + recurrenceId);
                    result.add("DTEND;VALUE=DATE:"
                        + DateTimeFormatter.BASIC_ISO_DATE.format(LocalDate.parse(
                            recurrenceId, DateTimeFormatter.BASIC_ISO_DATE).plusDays(days)));
                } else {
                    // Timed exceptions take their start and end in UTC from the given millis, even
                    // when the RECURRENCE-ID is local.
                    result.add("DTSTART:"
                        + UTC.format(Instant.ofEpochMilli(occurrenceStartEpochMillis)));
                    result.add("DTEND:"
                        + UTC.format(Instant.ofEpochMilli(occurrenceEndEpochMillis)));
                }
                if (!selfFound) {
                    result.add("ATTENDEE;PARTSTAT=" + status.name()
                        + ":mailto:" + selfEmail);
                }
            }
            result.add(line);
        }
        return result;
    }

    /** Returns the parameters of the master's DTSTART, such as ";TZID=X", or "". */
    private static String startParameters(List<String> master) {
        // Only the first DTSTART counts; ";TZID=X" is returned for "DTSTART;TZID=X:...", and ""
        // when no ';' comes before the value separator.
        for (String line : master) {
            if (!propertyName(line).equals("DTSTART")) continue;
            int separator = ICalendarInvitationParser.valueSeparator(line);
            int parameters = line.indexOf(';');
            return parameters < 0 || separator < parameters
                ? "" : line.substring(parameters, separator);
        }
        return "";
    }

    /**
     * Drops the bare name and any PARTSTAT, keeps the remaining parameters, and replaces the value
     * with mailto: plus selfEmail.
     */
    private static String attendeeWithStatus(
        String parameters,
        String selfEmail,
        InvitationResponseStatus status
    ) {
        StringBuilder left = new StringBuilder();
        for (String part : parameters.split(";")) {
            if (!part.equalsIgnoreCase("ATTENDEE")
                && !part.toUpperCase(Locale.ROOT).startsWith("PARTSTAT=")) {
                left.append(';').append(part);
            }
        }
        return "ATTENDEE" + left + ";PARTSTAT=" + status.name()
            + ":mailto:" + selfEmail;
    }

    /**
     * Upper-cased text before the first ';' or ':'; "dtstart;TZID=X:1" gives "DTSTART", and a line
     * without a colon is treated entirely as its name.
     */
    private static String propertyName(String line) {
        int separator = line.indexOf(':');
        String head = separator >= 0 ? line.substring(0, separator) : line;
        return head.split(";", 2)[0].trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the trimmed value of the first line with that name, searching nested components too,
     * or "" when none matches; lines without a colon or starting with one are skipped.
     */
    private static String propertyValue(List<String> component, String name) {
        for (String line : component) {
            int separator = line.indexOf(':');
            if (separator <= 0
                || !propertyName(line).equalsIgnoreCase(name)) {
                continue;
            }
            return line.substring(separator + 1).trim();
        }
        return "";
    }

    /**
     * The switch has no default, so adding an enum constant stops this from compiling until a
     * label is given.
     */
    static String responseLabel(InvitationResponseStatus status) {
        return switch (status) {
            case ACCEPTED -> "Accept";
            case TENTATIVE -> "Tentative";
            case DECLINED -> "Decline";
        };
    }

    /**
     * Trimmed, case-insensitive comparison; null on either side never matches.
     */
    private static boolean sameMail(String left, String right) {
        return left != null && right != null
            && left.trim().equalsIgnoreCase(right.trim());
    }

    /**
     * Backslashes are escaped first so the ones added afterwards are not doubled; CRLF is replaced
     * before lone CR and LF, so one line break becomes a single \n.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\")
            .replace("\r\n", "\\n")
            .replace("\r", "\\n")
            .replace("\n", "\\n")
            .replace(";", "\\;")
            .replace(",", "\\,");
    }

    /**
     * Every emitted line ends in CRLF, which replies() depends on when it searches for
     * "BEGIN:VEVENT\r\n" and "END:VCALENDAR\r\n".
     */
    private static void line(StringBuilder value, String content) {
        value.append(content).append("\r\n");
    }

    /** One selected occurrence and the participation decision to report for it. */
    record ReplyComponent(CalendarInvitation invitation, InvitationResponseStatus status) {
    }
}
