/*
 * Converts one iCalendar resource text, made of a master event plus any RECURRENCE-ID overrides
 * that share one UID, into per-instance maps of values keyed by Android calendar-provider column
 * names, each with attendee and reminder lists. project reads the text twice through
 * CalendarFileCodec and checks that both reads line up and share one identity. It then passes each
 * component through projectEvent, which uses dates for RDATE/EXDATE, attendees for top-level
 * ATTENDEE lines and reminders for VALARM blocks. Afterwards, master RDATE periods that are not
 * overridden or excluded are added as standalone rows. Any construct that cannot be represented
 * throws Unsupported with a short code, and no partial result is returned.
 */
package de.teltedex.caldavmail.protocol;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AndroidCalendarProjection {
    /**
     * Formats an instant as basic iCalendar UTC text (date, 'T', time, 'Z'). This is the form of
     * the native RDATE/EXDATE lists, and it is what lets an RDATE period start be matched against
     * EXDATE entries.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
    private AndroidCalendarProjection() { }

    /**
     * Inverse of the STATUS mapping in projectEvent. Any code other than "0", "1" or "2" throws,
     * so a STATUS that was absent and projected as "1" comes back as CONFIRMED.
     */
    public static String originalStatus(String value) {
        return switch (value) { case "0" -> "TENTATIVE"; case "1" -> "CONFIRMED"; case "2" -> "CANCELLED"; default -> throw new Unsupported("status"); };
    }

    public static Resource project(
            String text,
            String interpretationZoneId,
            Set<String> ownAddresses
    ) throws Exception {
        // Delegates with includeRdateStart set, so an RDATE-only master also gets a one-occurrence
        // rule for its own DTSTART.
        return project(text, interpretationZoneId, ownAddresses, true);
    }

    public static Resource project(
            String text,
            String interpretationZoneId,
            Set<String> ownAddresses,
            boolean includeRdateStart
    ) throws Exception {
        String zone = CalendarFileCodec.normalizeTimeZoneContext(interpretationZoneId);
        // The original components and the parsed events are later paired by index. read is given
        // the text without a leading byte-order mark.
        List<CalendarFileCodec.DocumentComponent> originals = CalendarFileCodec.originalDocumentComponents(text, zone);
        List<CalendarFileCodec.FileEvent> components = CalendarFileCodec.read(
                text.startsWith("\uFEFF") ? text.substring(1) : text,
                zone
        );
        // Both reads must yield the same number of components, and all original components must
        // carry a single UID. Otherwise rows cannot be tied back to their source.
        if (originals.size() != components.size()
                || originals.stream().map(CalendarFileCodec.DocumentComponent::uid).distinct().count() != 1) {
            throw new Unsupported("resource_identity");
        }
        Set<String> myself = new HashSet<>();
        // Own addresses are trimmed and lowercased because attendee and organizer addresses are
        // lowercased before lookup. Blank entries are dropped, and entries containing CR or LF are
        // rejected.
        for (String raw : ownAddresses) {
            String value = raw.trim().toLowerCase(Locale.ROOT);
            if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
                throw new Unsupported("participant_identity");
            }
            if (!value.isEmpty()) {
                myself.add(value);
            }
        }
        // The master is the component with a blank RECURRENCE-ID. Zero masters or several masters
        // are both rejected.
        List<CalendarFileCodec.FileEvent> masters = components.stream().filter(item ->
                item.event().getRecurrenceId().isBlank()
        ).toList();
        if (masters.size() != 1) {
            throw new Unsupported("master_identity");
        }
        CalendarEventInfo master = masters.get(0).event();
        List<Event> projected = new ArrayList<>();
        for (int i = 0; i < components.size(); i++) {
            CalendarFileCodec.FileEvent item = components.get(i);
            CalendarEventInfo event = item.event();
            // Each pair must agree on UID as well, which catches misaligned indexes that the count
            // check alone would miss.
            if (!originals.get(i).uid().equals(event.getUid())) {
                throw new Unsupported("component_identity");
            }
            projected.add(projectEvent(
                    originals.get(i),
                    item,
                    master,
                    myself,
                    includeRdateStart
            ));
        }
        CalendarFileCodec.FileEvent masterComponent = masters.get(0);
        // Master RDATEs are parsed again, this time to get their PERIOD ends, which projectEvent
        // keeps only as native text. Values without a TZID are read in the master's own zone.
        Dates masterRdates = dates(
                masterComponent.recurrenceProperties(),
                "RDATE",
                master.isAllDay(),
                CalendarTimeZones.resolve(master.getTimeZoneId())
        );
        // Only override rows get a non-null originalStart, and there is exactly one master, so
        // this always finds the master's row.
        Event master0 = projected.stream().filter(item -> item.originalStart() == null).findFirst().orElseThrow();
        String nativeExdate = master0.values().get("exdate");
        // Native EXDATE is a comma-joined list of UTC strings in the same format as UTC, so a
        // period start can be excluded by direct string comparison.
        Set<String> exceptions = nativeExdate == null
                ? Set.of()
                : new HashSet<>(Arrays.asList(nativeExdate.split(",")));
        // Starts already covered by an override row; a period with one of these starts is skipped
        // so the instance is not emitted twice.
        Set<Long> materializedStarts = new HashSet<>();
        projected.stream()
                .filter(item -> item.originalStart() != null)
                .forEach(item -> materializedStarts.add(item.originalStart()));
        // Each RDATE period that is neither overridden nor excluded becomes its own instance with its own end.
        for (Map.Entry<Long, Long> period : masterRdates.periods().entrySet()) {
            if (materializedStarts.contains(period.getKey()) || exceptions.contains(UTC.format(Instant.ofEpochMilli(period.getKey())))) {
                continue;
            }
            // Starts from the master's columns, then clears every recurrence column so the row
            // stands as a single event. originalAllDay is "0" because dates throws on PERIOD
            // values for all-day events. For example, a period 3600000→7200000 gives dtstart
            // "3600000", dtend "7200000" and originalInstanceTime "3600000".
            Map<String, String> values = new LinkedHashMap<>(master0.values());
            values.put("dtstart", period.getKey().toString());
            values.put("dtend", period.getValue().toString());
            values.put("duration", null);
            values.put("rrule", null);
            values.put("rdate", null);
            values.put("exdate", null);
            values.put("originalInstanceTime", period.getKey().toString());
            values.put("originalAllDay", "0");
            projected.add(new Event(
                    master0.original(),
                    period.getKey(),
                    Collections.unmodifiableMap(values),
                    master0.attendees(),
                    master0.reminders()
            ));
        }
        return new Resource(master.getUid(), List.copyOf(projected));
    }

    private static Event projectEvent(
            CalendarFileCodec.DocumentComponent original,
            CalendarFileCodec.FileEvent fileEvent,
            CalendarEventInfo master,
            Set<String> ownAddresses,
            boolean includeRdateStart
    ) throws Exception {
        CalendarEventInfo event = fileEvent.event();
        String raw = event.rawCalendar();
        boolean exception = !event.getRecurrenceId().isBlank();
        ZoneId zone = CalendarTimeZones.resolve(event.getTimeZoneId());
        long start = event.getStartEpochMillis();
        long end = event.getEndEpochMillis();
        // All-day times are reduced to their local date in the event zone and then re-expressed as
        // UTC midnight. This matches the "UTC" eventTimezone written for all-day rows below.
        if (event.isAllDay()) {
            start = dayMillis(Instant.ofEpochMilli(start).atZone(zone).toLocalDate());
            end = dayMillis(Instant.ofEpochMilli(end).atZone(zone).toLocalDate());
        }
        Dates rdates = dates(fileEvent.recurrenceProperties(), "RDATE", event.isAllDay(), zone);
        Dates exdates = dates(fileEvent.recurrenceProperties(), "EXDATE", event.isAllDay(), zone);
        String nativeRdate = rdates.nativeValues();
        String nativeExdate = exdates.nativeValues();
        // Only a master with an RRULE or RDATE becomes a repeating row. Such a row carries
        // duration instead of dtend.
        boolean materialized = !exception && (!event.getRecurrenceRule().isBlank() || nativeRdate != null);
        String duration = null;
        if (materialized) {
            String declared = CalendarMailScanner.property(raw, "DURATION");
            if (event.isAllDay()) {
                // floorDiv counts whole days, so end-start = 172800000 gives "P2D". A span shorter
                // than one day is rejected.
                long days = Math.floorDiv(end - start, 86_400_000L);
                if (days < 1) {
                    throw new Unsupported("all_day_duration");
                }
                duration = "P" + days + "D";
            } else if (!declared.isEmpty()) {
                // A declared DURATION with day or week parts is nominal. It is re-emitted as
                // elapsed seconds, which would drift across offset changes, so it is accepted only
                // in fixed-offset zones.
                if (declared.matches("(?i).*\\d[DW].*") && !zone.getRules().isFixedOffset()) {
                    throw new Unsupported("nominal_duration");
                }
                duration = elapsedDuration(start, end);
            } else {
                duration = elapsedDuration(start, end);
            }
            // An RDATE is allowed alongside an RRULE only if the rule is bounded by UNTIL or
            // COUNT.
            if (nativeRdate != null
                    && !event.getRecurrenceRule().isBlank()
                    && !event.getRecurrenceRule().matches("(?i).*(?:^|;)(?:UNTIL|COUNT)=.*")) {
                throw new Unsupported("unbounded_rule_with_rdate");
            }
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("uid2445", event.getUid());
        values.put("title", event.getTitle());
        values.put("description", event.getDescription());
        values.put("eventLocation", event.getLocation());
        values.put("dtstart", Long.toString(start));
        values.put("dtend", materialized ? null : Long.toString(end));
        values.put("duration", duration);
        values.put("allDay", event.isAllDay() ? "1" : "0");
        values.put("eventTimezone", event.isAllDay() ? "UTC" : androidZone(zone));
        String endLine = CalendarMailScanner.eventPropertyLine(raw, "DTEND");
        String endTimezone = endLine.isEmpty() ? "" : ICalendarInvitationParser.parameter(
                endLine.substring(0, ICalendarInvitationParser.valueSeparator(endLine)),
                "TZID"
        );
        String endValue = endLine.isEmpty() ? "" : endLine.substring(ICalendarInvitationParser.valueSeparator(endLine) + 1).trim();
        // The end zone comes from DTEND's own TZID. A value ending in Z means UTC, and no TZID
        // falls back to the start zone.
        values.put("eventEndTimezone", event.isAllDay() ? "UTC" : endValue.endsWith("Z")
                ? "UTC"
                : endTimezone.isEmpty() ? androidZone(zone) : androidZone(CalendarTimeZones.resolve(endTimezone)));
        // An RRULE is copied as-is. An RDATE-only master gets FREQ=DAILY;COUNT=1 when
        // includeRdateStart is set, and otherwise gets no rule, leaving just the rdate list.
        values.put(
                "rrule",
                !materialized
                        ? null
                        : !event.getRecurrenceRule().isBlank()
                                ? event.getRecurrenceRule()
                                : includeRdateStart ? "FREQ=DAILY;COUNT=1" : null
        );
        values.put("rdate", nativeRdate);
        values.put("exdate", nativeExdate);
        values.put("exrule", null);
        values.put("organizer", event.getOrganizer());
        // An absent STATUS counts as confirmed; unknown values throw. The codes are the ones
        // originalStatus maps back.
        values.put("eventStatus", switch (CalendarMailScanner.property(raw, "STATUS").toUpperCase(Locale.ROOT)) {
            case "", "CONFIRMED" -> "1";
            case "TENTATIVE" -> "0";
            case "CANCELLED" -> "2";
            default -> throw new Unsupported("status");
        });
        // Any showAs other than FREE or TENTATIVE maps to "0".
        values.put("availability", switch (event.getShowAs().name()) { case "FREE" -> "1"; case "TENTATIVE" -> "2"; default -> "0"; });
        values.put("accessLevel", switch (CalendarMailScanner.property(raw, "CLASS").toUpperCase(Locale.ROOT)) {
            case "" -> "0"; case "PRIVATE" -> "2"; case "PUBLIC" -> "3"; case "CONFIDENTIAL" -> "1"; default -> throw new Unsupported("classification"); });
        List<Attendee> attendees = attendees(raw, event.getOrganizer());
        // Collects the distinct statuses of attendees whose address is one of the user's own.
        // Conflicting statuses are rejected, and no match gives "0".
        List<Integer> selfStates = attendees.stream()
                .filter(item -> ownAddresses.contains(item.email().toLowerCase(Locale.ROOT)))
                .map(Attendee::status)
                .distinct()
                .toList();
        if (selfStates.size() > 1) {
            throw new Unsupported("self_status");
        }
        values.put("selfAttendeeStatus", selfStates.isEmpty() ? "0" : selfStates.get(0).toString());
        // An event without an organizer is treated as organized by the user.
        values.put("isOrganizer", event.getOrganizer().isEmpty()
                || ownAddresses.contains(event.getOrganizer().toLowerCase(Locale.ROOT)) ? "1" : "0");
        // Alarms are measured from the unadjusted start, not from the UTC-midnight value used for
        // all-day rows.
        List<Reminder> reminders = reminders(raw, materialized, zone, event.getStartEpochMillis());
        values.put("hasAlarm", reminders.isEmpty() ? "0" : "1");
        values.put("hasAttendeeData", attendees.isEmpty() ? "0" : "1");
        // For an override, RECURRENCE-ID is read as a basic ISO date at UTC midnight if the master
        // is all-day. Otherwise it is read as an instant, with UTC as the fallback zone for values
        // that name no zone.
        Long originalTime = !exception ? null : master.isAllDay()
                ? dayMillis(LocalDate.parse(event.getRecurrenceId(), DateTimeFormatter.BASIC_ISO_DATE))
                : CalDavEventReader.parseCalendarInstant(event.getRecurrenceId(), ZoneOffset.UTC).orElseThrow().toEpochMilli();
        values.put("originalInstanceTime", originalTime == null ? null : originalTime.toString());
        values.put("originalAllDay", !exception ? null : master.isAllDay() ? "1" : "0");
        return new Event(original, originalTime, Collections.unmodifiableMap(values), attendees, reminders);
    }

    private static long dayMillis(LocalDate date) {
        // Epoch milliseconds of the date's midnight in UTC.
        return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static String androidZone(ZoneId zone) {
        // "Z" becomes "UTC", and offset ids such as "+02:00" become "GMT+02:00". Region ids pass
        // through unchanged.
        String value = zone.getId();
        if (value.equals("Z")) { return "UTC"; }
        return value.startsWith("+") || value.startsWith("-") ? "GMT" + value : value;
    }

    private static String elapsedDuration(long start, long end) {
        // Negative spans and spans that are not whole seconds are rejected. For example, 0→5400000
        // ms gives "PT5400S".
        if (end < start || (end - start) % 1000 != 0) {
            throw new Unsupported("duration_precision");
        }
        return "PT" + ((end - start) / 1000) + "S";
    }

    /**
     * Scans the component's unfolded recurrence lines for one property name and splits each value
     * list on commas. All-day values are dates at UTC midnight; timed values use the line's TZID,
     * else the fallback zone. The result holds the deduplicated UTC strings in first-seen order
     * (null if there are none) and a start→end map for PERIOD values.
     */
    private static Dates dates(String component, String property, boolean allDay, ZoneId fallback) {
        LinkedHashSet<String> utc = new LinkedHashSet<>();
        LinkedHashMap<Long, Long> periods = new LinkedHashMap<>();
        for (String line : component.split("\\R")) {
            if (line.isBlank()) { continue; }
            int colon = ICalendarInvitationParser.valueSeparator(line);
            String propertyLine = line.substring(0, colon);
            if (!propertyLine.split(";", 2)[0].equalsIgnoreCase(property)) { continue; }
            boolean periodDate = ICalendarInvitationParser.parameter(propertyLine, "VALUE").equalsIgnoreCase("PERIOD");
            String tz = ICalendarInvitationParser.parameter(propertyLine, "TZID");
            ZoneId zone = tz.isBlank() ? fallback : CalendarTimeZones.resolve(tz);
            for (String raw : line.substring(colon + 1).split(",")) {
                String[] parts = raw.split("/", -1);
                Instant start = allDay
                        ? LocalDate.parse(parts[0], DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneOffset.UTC).toInstant()
                        : CalDavEventReader.parseCalendarInstant(parts[0], zone).orElseThrow(() -> new Unsupported("recurrence_date"));
                utc.add(UTC.format(start));
                if (!periodDate) {
                    // A plain date value must not contain a slash.
                    if (parts.length != 1) { throw new Unsupported("recurrence_date"); }
                    continue;
                }
                // PERIOD values are accepted only for timed RDATEs in start/end form, and the end
                // must come after the start.
                if (allDay || !property.equals("RDATE") || parts.length != 2) {
                    throw new Unsupported("rdate_period");
                }
                Instant end = CalDavEventReader.periodEnd(start, parts[1], zone);
                if (end == null || !end.isAfter(start)) {
                    throw new Unsupported("rdate_period");
                }
                // A repeated start with the same end is harmless, but the same start with a
                // different end is rejected.
                Long previous = periods.putIfAbsent(start.toEpochMilli(), end.toEpochMilli());
                if (previous != null && previous != end.toEpochMilli()) {
                    throw new Unsupported("rdate_period_conflict");
                }
            }
        }
        return new Dates(utc.isEmpty() ? null : String.join(",", utc), Collections.unmodifiableMap(periods));
    }

    private record Dates(String nativeValues, Map<Long, Long> periods) {}

    private static List<Attendee> attendees(String event, String organizer) {
        List<Attendee> result = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        // Only properties of the event itself are scanned, not those inside nested alarms.
        for (String line : topLevelLines(event)) {
            int colon = ICalendarInvitationParser.valueSeparator(line);
            if (colon <= 0) { continue; }
            String propertyLine = line.substring(0, colon);
            if (!propertyLine.split(";", 2)[0].equalsIgnoreCase("ATTENDEE")) { continue; }
            String email = ICalendarInvitationParser.mailValue(line.substring(colon + 1));
            // Each address must contain '@' and be unique ignoring case.
            if (!email.contains("@") || !identities.add(email.toLowerCase(Locale.ROOT))) {
                throw new Unsupported("attendee_identity");
            }
            int relationship = email.equalsIgnoreCase(organizer) ? 2 : 1;
            // An absent ROLE counts as required. A RESOURCE or ROOM CUTYPE then overrides whatever
            // type the ROLE gave.
            int type = switch (ICalendarInvitationParser.parameter(propertyLine, "ROLE").toUpperCase(Locale.ROOT)) {
                case "REQ-PARTICIPANT", "CHAIR", "" -> 1; case "OPT-PARTICIPANT" -> 2;
                case "NON-PARTICIPANT" -> 0; default -> throw new Unsupported("attendee_role"); };
            String userType = ICalendarInvitationParser.parameter(propertyLine, "CUTYPE").toUpperCase(Locale.ROOT);
            if (userType.equals("RESOURCE") || userType.equals("ROOM")) { type = 3; }
            // An absent PARTSTAT counts as NEEDS-ACTION, which is 3.
            int status = switch (ICalendarInvitationParser.parameter(propertyLine, "PARTSTAT").toUpperCase(Locale.ROOT)) {
                case "ACCEPTED" -> 1; case "DECLINED" -> 2; case "TENTATIVE" -> 4;
                case "NEEDS-ACTION", "" -> 3; default -> throw new Unsupported("attendee_status"); };
            String nativeStatus = ICalendarInvitationParser.parameter(propertyLine, "X-MORGA-NATIVE-STATUS");
            // The only accepted native status is "0", and it turns NEEDS-ACTION (3) into 0. Other
            // statuses are left as they are.
            if (!nativeStatus.isEmpty()) {
                if (!nativeStatus.equals("0")) { throw new Unsupported("attendee_status"); }
                if (status == 3) {
                    status = 0;
                }
            }
            String nativeRelationship = ICalendarInvitationParser.parameter(propertyLine, "X-MORGA-NATIVE-RELATIONSHIP");
            if (!nativeRelationship.isEmpty()) {
                // The native relationship must be a single digit 0–4, and it replaces the
                // organizer-based default.
                if (!nativeRelationship.matches("[0-4]")) {
                    throw new Unsupported("attendee_relationship");
                }
                relationship = Integer.parseInt(nativeRelationship);
            }
            result.add(new Attendee(
                    email,
                    ICalendarInvitationParser.parameter(propertyLine, "CN"),
                    relationship,
                    type,
                    status
            ));
        }
        return List.copyOf(result);
    }

    private static List<String> topLevelLines(String calendar) {
        // Returns the unfolded lines at depth one inside the first VEVENT. Nested component lines
        // are skipped, and scanning stops at the VEVENT's own END.
        List<String> lines = new ArrayList<>();
        int depth = 0;
        for (String line : ICalendarInvitationParser.unfold(calendar).split("\\R")) {
            if (depth == 0) {
                if (line.equalsIgnoreCase("BEGIN:VEVENT")) { depth = 1; }
                continue;
            }
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) { depth++; continue; }
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                if (--depth == 0) { return lines; }
                continue;
            }
            if (depth == 1) { lines.add(line); }
        }
        return lines;
    }

    private static List<Reminder> reminders(String component, boolean recurring, ZoneId zone, long eventStart) {
        List<Reminder> result = new ArrayList<>();
        int depth = 0;
        Map<String, String> alarm = null;
        // Walks the first VEVENT and tracks depth. Only a VALARM directly inside the event opens
        // an alarm. Any BEGIN while an alarm is open throws, while other nested components are
        // simply skipped.
        for (String line : ICalendarInvitationParser.unfold(component).split("\\R")) {
            if (depth == 0) {
                if (line.equalsIgnoreCase("BEGIN:VEVENT")) { depth = 1; }
                continue;
            }
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                depth++;
                if (depth == 2 && line.equalsIgnoreCase("BEGIN:VALARM")) { alarm = new LinkedHashMap<>(); }
                else if (alarm != null) { throw new Unsupported("alarm_component"); }
                continue;
            }
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                // A finished alarm is converted immediately, so an invalid alarm fails at its END
                // line.
                if (depth == 2 && alarm != null) { result.add(reminder(alarm, recurring, zone, eventStart)); alarm = null; }
                depth--;
                if (depth == 0) { break; }
                continue;
            }
            if (alarm == null || depth != 2) { continue; }
            int colon = ICalendarInvitationParser.valueSeparator(line);
            if (colon <= 0) { throw new Unsupported("alarm_syntax"); }
            String name = line.substring(0, colon).split(";", 2)[0].toUpperCase(Locale.ROOT);
            if (Set.of("ACTION", "TRIGGER", "REPEAT", "DURATION").contains(name)) {
                // Only ACTION, TRIGGER, REPEAT and DURATION are kept, and each may appear once per
                // alarm.
                if (alarm.put(name, line.substring(colon + 1)) != null) { throw new Unsupported("alarm_duplicate"); }
                if (name.equals("TRIGGER")) {
                    String propertyLine = line.substring(0, colon);
                    String related = ICalendarInvitationParser.parameter(propertyLine, "RELATED");
                    String type = ICalendarInvitationParser.parameter(propertyLine, "VALUE");
                    // TRIGGER must be relative to the start and duration-valued; absolute triggers
                    // and end-relative triggers are rejected.
                    if (!related.isEmpty() && !related.equalsIgnoreCase("START")
                            || !type.isEmpty() && !type.equalsIgnoreCase("DURATION")) {
                        throw new Unsupported("alarm_trigger");
                    }
                }
            }
        }
        // Reminders are records, so two alarms with the same lead time count as duplicates.
        if (new HashSet<>(result).size() != result.size()) { throw new Unsupported("alarm_duplicate"); }
        return List.copyOf(result);
    }

    private static Reminder reminder(Map<String, String> alarm, boolean recurring, ZoneId zone, long eventStart) {
        // Only a DISPLAY alarm without REPEAT or DURATION is representable.
        if (!"DISPLAY".equalsIgnoreCase(alarm.get("ACTION")) || alarm.containsKey("REPEAT") || alarm.containsKey("DURATION")) {
            throw new Unsupported("alarm_action");
        }
        String trigger = alarm.getOrDefault("TRIGGER", "");
        ICalendarInvitationParser.CalendarDuration parsedOffset;
        try {
            parsedOffset = ICalendarInvitationParser.calendarDuration(trigger.startsWith("-") || trigger.startsWith("+")
                    ? trigger.substring(1) : trigger);
        } catch (IllegalArgumentException | ArithmeticException malformed) {
            throw new Unsupported("alarm_duration");
        }
        // The sign is stripped before parsing. An unsigned or '+' offset is accepted only if it is
        // zero, since a reminder fires at or before the start.
        if (!trigger.startsWith("-") && (parsedOffset.days() != 0 || parsedOffset.elapsed() != null && !parsedOffset.elapsed().isZero())) {
            throw new Unsupported("alarm_after_start");
        }
        // For repeating events in zones with changing offsets, a day offset has no single minute
        // value, so it is rejected.
        if (recurring && !zone.getRules().isFixedOffset() && parsedOffset.days() != 0) {
            throw new Unsupported("alarm_nominal_days");
        }
        try {
            Instant base = Instant.ofEpochMilli(eventStart);
            // Days are subtracted on the zone's local calendar and the elapsed part on the
            // timeline. For example, -P1D in a fixed zone gives 1440 minutes, and -PT15M gives 15.
            Instant alarmInstant = base.atZone(zone).minusDays(parsedOffset.days()).toInstant();
            if (parsedOffset.elapsed() != null) { alarmInstant = alarmInstant.minus(parsedOffset.elapsed()); }
            Duration lead = Duration.between(alarmInstant, base);
            // The lead must be a non-negative whole number of minutes that fits in an int. Every
            // reminder gets method 1.
            if (lead.isNegative() || lead.getNano() != 0 || lead.getSeconds() % 60 != 0) {
                throw new Unsupported("alarm_precision");
            }
            long minutes = lead.toMinutes();
            if (minutes > Integer.MAX_VALUE) { throw new Unsupported("alarm_range"); }
            return new Reminder((int) minutes, 1);
        } catch (DateTimeException | ArithmeticException invalid) {
            throw new Unsupported("alarm_range");
        }
    }

    /**
     * Signals input that cannot be projected. The message carries the
     * "device.calendar.projection." prefix, while code() returns the bare code.
     */
    public static final class Unsupported extends IllegalArgumentException {
        private final String code;
        public Unsupported(String code) { super("device.calendar.projection." + code); this.code = code; }
        public String code() { return code; }
    }
    public record Resource(String uid, List<Event> events) { }
    public record Reminder(int minutes, int method) { }
    public record Attendee(String email, String name, int relationship, int type, int status) { }
    /**
     * originalStart is null only for the master row; overrides and added RDATE rows carry their
     * instance start.
     */
    public record Event(
            CalendarFileCodec.DocumentComponent original, Long originalStart, Map<String, String> values,
            List<Attendee> attendees, List<Reminder> reminders) { }
}
