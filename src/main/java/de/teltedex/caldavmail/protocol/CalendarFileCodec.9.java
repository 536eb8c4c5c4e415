package de.teltedex.caldavmail.protocol;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CalendarFileCodec {
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");

    private static String write(List<ExportEvent> events, String method, String comment, boolean rebase,
                                NativeExport nativeExport) {
        StringBuilder body = new StringBuilder();
        LinkedHashMap<String, String> timeZones = new LinkedHashMap<>();
        HashMap<String, ZoneId> seriesZones = new HashMap<>();
        // Only master events of an export without a method record their zone here. Overrides later
        // look it up by UID to write RECURRENCE-ID in local time. Without a master the lookup
        // yields null and the raw value is kept.
        for (ExportEvent event : events) {
            if (method.isBlank() && event.recurrenceId.isBlank()
                    && !event.event.isAllDay() && isSeries(event)) {
                seriesZones.put(event.event.getUid(), eventZone(event.event));
            }
        }
        CalDavEventWriter writer = new CalDavEventWriter();
        int nativeIndex = 0;
        for (ExportEvent exportEvent : events) {
            String exportComment = exportEvent.cancellation == null ? comment : exportEvent.cancellation.comment();
            String vevent = writer.compose(exportEvent.event, method, exportComment, rebase);
            // All-day events keep their date values. Timed events get local times only when they
            // are a series or part of a native export.
            if (!exportEvent.event.isAllDay() && (isSeries(exportEvent) || nativeExport != null)) {
                ZoneId zone = eventZone(exportEvent.event);
                // nativeIndex walks endZones and properties in event order, so both lists need one
                // entry per event. A blank end zone falls back to the start zone.
                ZoneId endZone = nativeExport != null && !nativeExport.endZones.get(nativeIndex).isBlank()
                        ? CalendarTimeZones.resolve(nativeExport.endZones.get(nativeIndex)) : zone;
                // This works only when the writer emitted DTSTART in exactly this UTC form ending
                // in CRLF. Any other shape leaves the line unchanged, and the event stays in UTC.
                vevent = vevent.replace("DTSTART:"
                        + UTC.format(Instant.ofEpochMilli(exportEvent.event.getStartEpochMillis())) + "\r\n",
                        exportDateTime("DTSTART", exportEvent.event.getStartEpochMillis(), zone, timeZones));
                vevent = vevent.replace("DTEND:"
                        + UTC.format(Instant.ofEpochMilli(exportEvent.event.getEndEpochMillis())) + "\r\n",
                        exportDateTime("DTEND", exportEvent.event.getEndEpochMillis(), endZone, timeZones));
            }
            if (nativeExport != null) vevent = withoutEventProperties(vevent, Set.of("STATUS"));
            // Copies from BEGIN:VEVENT up to, but not including, END:VEVENT, so recurrence,
            // cancellation and native properties can follow before the closing line. If either
            // marker is missing, the index is -1 and append throws.
            int contentStart = vevent.indexOf("BEGIN:VEVENT");
            int contentEnd = vevent.lastIndexOf("END:VEVENT");
            body.append(vevent, contentStart, contentEnd);
            if (!exportEvent.recurrenceId.isBlank()) {
                appendRecurrenceId(body, exportEvent.recurrenceId,
                        seriesZones.get(exportEvent.event.getUid()), timeZones);
            }
            if (exportEvent.cancellation != null && method.isBlank()) {
                body.append("STATUS:CANCELLED\r\n");
                String stamp = exportEvent.cancellation.stamp();
                // The cancel marker is written only for an empty stamp or a basic UTC timestamp.
                if (stamp.isEmpty() || stamp.matches("[0-9]{8}T[0-9]{6}Z")) {
                    body.append("X-MORGA-CANCEL:").append(exportEvent.cancellation.sequence())
                            .append('/').append(stamp).append("\r\n");
                }
            }
            for (String recurrenceProperty : exportEvent.recurrenceProperties.split("\\r?\\n")) {
                if (!recurrenceProperty.isBlank()) body.append(mapTimezoneParameter(recurrenceProperty,
                        identifier -> registerTimeZone(CalendarTimeZones.resolve(identifier), timeZones)))
                        .append("\r\n");
            }
            if (nativeExport != null) body.append(nativeExport.properties.get(nativeIndex++));
            body.append("END:VEVENT\r\n");
        }
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n");
        if (!method.isBlank()) ics.append("METHOD:").append(method).append("\r\n");
        // VTIMEZONE blocks are registered while the body is built, so they can only be emitted
        // afterwards. LinkedHashMap keeps first-use order, and each zone appears once.
        timeZones.values().forEach(ics::append);
        ics.append(body).append("END:VCALENDAR\r\n");
        // Folding runs last, over the whole calendar including the VTIMEZONE blocks.
        String written = fold(ics);
        return written;
    }

    /** Folds content lines at 75 UTF-8 octets, continuing with a leading space. */
    private static String fold(StringBuilder ics) {
        StringBuilder folded = new StringBuilder(ics.length());
        int lineBytes = 0;
        for (int index = 0; index < ics.length();) {
            int value = ics.codePointAt(index);
            index += Character.charCount(value);
            if (value == '\r' || value == '\n') {
                folded.appendCodePoint(value);
                lineBytes = 0;
                continue;
            }
            // UTF-8 octet count of the code point. A surrogate pair is read as one code point and
            // counted as 4.
            int length = value <= 0x7f ? 1 : value <= 0x7ff ? 2 : value <= 0xffff ? 3 : 4;
            // Breaking before a whole code point never splits a multi-byte character. After a fold
            // the leading space counts as one octet, so 80 ASCII characters become 75, then a
            // space plus 5.
            if (lineBytes + length > 75) {
                folded.append("\r\n ");
                lineBytes = 1;
            }
            folded.appendCodePoint(value);
            lineBytes += length;
        }
        return folded.toString();
    }

    private static String exportDateTime(String property, long epochMillis, ZoneId zone,
                                         Map<String, String> timeZones) {
        // Pure UTC needs no VTIMEZONE and keeps the Z form.
        if (zone.getRules().isFixedOffset() && zone.getRules().getOffset(Instant.EPOCH).equals(ZoneOffset.UTC)) {
            return property + ":" + UTC.format(Instant.ofEpochMilli(epochMillis)) + "\r\n";
        }
        String identifier = registerTimeZone(zone, timeZones);
        return property + ";TZID=" + identifier + ":"
                + LOCAL.format(Instant.ofEpochMilli(epochMillis).atZone(zone)) + "\r\n";
    }

    private static boolean isSeries(ExportEvent event) {
        return !event.event.getRecurrenceRule().isBlank() || !event.recurrenceProperties.isBlank();
    }

    private static ZoneId eventZone(CalendarEventPayload event) {
        // A blank zone id is treated as UTC.
        String identifier = event.getTimeZoneId().isBlank() ? "UTC" : event.getTimeZoneId();
        return CalendarTimeZones.resolve(identifier);
    }

    private static void appendRecurrenceId(StringBuilder ics, String recurrenceId, ZoneId zone,
                                           Map<String, String> timeZones) {
        if (zone != null && recurrenceId.endsWith("Z")
                && (!zone.getRules().isFixedOffset() || !zone.getRules().getOffset(Instant.EPOCH).equals(ZoneOffset.UTC))) {
            // Only the exact basic UTC form parses. Any other value ending in Z throws here.
            Instant instant = Instant.from(UTC.parse(recurrenceId));
            LocalDateTime local = instant.atZone(zone).toLocalDateTime();
            // In a gap or overlap the local time may map back to a different instant. In that case
            // the UTC value is kept rather than naming another occurrence.
            if (local.atZone(zone).toInstant().equals(instant)) {
                String identifier = registerTimeZone(zone, timeZones);
                ics.append("RECURRENCE-ID;TZID=").append(identifier).append(':')
                        .append(LOCAL.format(local)).append("\r\n");
                return;
            }
        }
        // Eight characters means a date-only value.
        ics.append(recurrenceId.length() == 8 ? "RECURRENCE-ID;VALUE=DATE:" : "RECURRENCE-ID:")
                .append(recurrenceId).append("\r\n");
    }

    private static String registerTimeZone(ZoneId zone, Map<String, String> timeZones) {
        if (zone.getRules().isFixedOffset()) {
            return registerFixedZone(zone.getRules().getOffset(Instant.EPOCH), timeZones);
        }
        timeZones.computeIfAbsent(zone.getId(), identifier -> SchedulingTimeZone.write(zone));
        return zone.getId();
    }

    private static String registerFixedZone(ZoneOffset offset, Map<String, String> timeZones) {
        // ZoneOffset.UTC has the id "Z", so it is named explicitly. An offset of +01:00 becomes
        // "+0100", giving the TZID "MOrga/UTC+0100".
        String name = offset.equals(ZoneOffset.UTC) ? "+0000" : offset.getId().replace(":", "");
        String identifier = "MOrga/UTC" + name;
        timeZones.putIfAbsent(identifier, "BEGIN:VTIMEZONE\r\nTZID:" + identifier + "\r\n"
                + "BEGIN:STANDARD\r\nDTSTART:00010101T000000\r\n"
                + "TZOFFSETFROM:" + name + "\r\nTZOFFSETTO:" + name + "\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n");
        return identifier;
    }

    private record StoredOrganizer(String address, String property) {}

    record SelectedOccurrenceEdit(String calendar, CalendarInvitation event) {}

    private record RequestEdit(String text, Map<String, String> zones, Map<String, String> renamed) {}

    public record RawExport(String icalendar, int eventCount) {}

    private record PhysicalComponent(String kind, int start, int end) {}

    private record PhysicalEvent(int start, int end) {}

    private record PhysicalProperty(String name, String header, String value, int depth,
                                    int start, int end, String ending) {}

    /** Date-bearing source properties split into the values before and following a series boundary. */
    public record OriginalSeriesDatePartition(
            String name, String header, String physicalText,
            List<String> before, List<String> following) {}

    /** Boundary of an original series with the exceptions and date properties on either side. */
    public record OriginalSeriesBoundary(
            long startEpochMillis,
            int generatedBefore,
            List<DocumentComponent> exceptionsBefore,
            List<DocumentComponent> exceptionsFollowing,
            List<OriginalSeriesDatePartition> dateProperties) {}

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Die Datei enthält keine gültigen iCalendar-Termine.");
    }
}
