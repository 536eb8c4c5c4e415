package de.teltedex.caldavmail.protocol;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class CalendarFileCodec {
    /**
     * DTSTAMP format, e.g. 20240105T083000Z.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);

    /**
     * Returns the parameters of a content line, splitting on semicolons outside quotes and
     * dropping the name. For example, DTSTART;TZID="A;B";VALUE=DATE gives [TZID="A;B",
     * VALUE=DATE]. A line without parameters gives an empty list.
     */
    private static List<String> propertyParameters(String line) {
        String left = line.substring(0, ICalendarInvitationParser.valueSeparator(line));
        ArrayList<String> result = new ArrayList<>();
        boolean quoted = false;
        int start = -1;
        for (int i = 0; i <= left.length(); i++) {
            // A sentinel ';' past the end flushes the last parameter.
            char c = i == left.length() ? ';' : left.charAt(i);
            if (c == '"') quoted = !quoted;
            if (c == ';' && !quoted) {
                if (start >= 0) result.add(left.substring(start, i));
                start = i + 1;
            }
        }
        return result;
    }

    /**
     * Collects VALARM blocks lying directly inside the first VEVENT, each with its BEGIN and END
     * lines. Collection stops at the end of that VEVENT.
     */
    private static List<String> eventAlarms(String calendar) {
        ArrayList<String> result = new ArrayList<>();
        StringBuilder alarm = null;
        int depth = 0;
        for (String line : ICalendarInvitationParser.unfold(calendar).split("\r\n")) {
            if (depth == 0) {
                if (line.equalsIgnoreCase("BEGIN:VEVENT")) depth = 1;
                continue;
            }
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                if (depth == 1 && line.equalsIgnoreCase("BEGIN:VALARM")) alarm = new StringBuilder();
                depth++;
            }
            if (alarm != null) alarm.append(line).append("\r\n");
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                if (--depth == 0) return result;
                if (depth == 1 && line.equalsIgnoreCase("END:VALARM") && alarm != null) {
                    result.add(alarm.toString());
                    alarm = null;
                }
            }
        }
        return result;
    }

    /**
     * Exactly one VCALENDAR is allowed.
     */
    private static List<Component> calendarComponents(String input) {
        List<List<Component>> calendars = calendarObjects(input);
        if (calendars.size() != 1) throw invalid();
        return calendars.get(0);
    }

    /**
     * Splits input into calendars, each a list of its direct children with their CRLF-joined text
     * from BEGIN to END. Only VCALENDAR may open at top level and it may not nest. VEVENT may sit
     * only directly under it. Every END must match its BEGIN, and each calendar needs VERSION:2.0
     * at its own level. Content outside a calendar is rejected, while blank lines are skipped.
     */
    private static List<List<Component>> calendarObjects(String input) {
        ArrayDeque<String> stack = new ArrayDeque<>();
        ArrayList<List<Component>> calendars = new ArrayList<>();
        ArrayList<Component> components = new ArrayList<>();
        StringBuilder component = new StringBuilder();
        boolean versionSeen = false;
        for (String line : ICalendarInvitationParser.unfold(input).split("\\r\\n")) {
            if (line.isBlank()) continue;
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) {
                String kind = upper.substring(6);
                if (stack.isEmpty()) {
                    if (!kind.equals("VCALENDAR")) throw invalid();
                    versionSeen = false;
                } else if (kind.equals("VCALENDAR") || (kind.equals("VEVENT") && stack.size() != 1)) {
                    throw invalid();
                }
                // A new direct child of the calendar starts a fresh text buffer.
                if (stack.size() == 1) component.setLength(0);
                stack.push(kind);
            }
            if (stack.isEmpty()) throw invalid();
            if (stack.size() == 1 && upper.equals("VERSION:2.0")) versionSeen = true;
            if (stack.size() > 1) component.append(line).append("\r\n");
            if (!upper.startsWith("END:")) continue;
            String kind = stack.pop();
            if (!kind.equals(upper.substring(4))) throw invalid();
            if (stack.size() == 1) components.add(new Component(kind, component.toString()));
            if (stack.isEmpty()) {
                if (!versionSeen) throw invalid();
                calendars.add(List.copyOf(components));
                components.clear();
            }
        }
        if (!stack.isEmpty() || calendars.isEmpty()) throw invalid();
        return calendars;
    }

    /**
     * Reads TZID at the VTIMEZONE's own level, ignoring nested subcomponents. Throws if it is
     * missing or blank.
     */
    private static String timezoneId(String component) {
        int depth = 0;
        for (String line : component.split("\\r\\n")) {
            String upper = line.toUpperCase(Locale.ROOT);
            if (upper.startsWith("BEGIN:")) depth++;
            else if (upper.startsWith("END:")) depth--;
            else if (depth == 1 && upper.startsWith("TZID:")
                    && !line.substring(5).isBlank()) {
                return ICalendarInvitationParser.unescape(line.substring(5));
            }
        }
        throw invalid();
    }

    static String mergeInvitationOccurrence(String existing, String incoming) throws Exception {
        return mergeInvitationOccurrence(existing, incoming, null);
    }

    static String mergeInvitationOccurrence(String existing, String incoming, String confirmedOrganizerChange)
            throws Exception {
        // A confirmation only counts for the exact pair of texts it was issued for. If either has
        // changed since the conflict was raised, the user must review the invitation again.
        if (confirmedOrganizerChange != null
                && !confirmedOrganizerChange.equals(organizerConfirmation(existing, incoming))) {
            throw new IllegalArgumentException(
                    "Die Einladung oder der Kalendertermin hat sich geändert. Bitte prüfe die Einladung erneut.");
        }
        List<Component> components = calendarComponents(existing);
        List<Component> newComponents = calendarComponents(incoming);
        List<Component> exceptions = newComponents.stream().filter(candidate -> candidate.kind.equals("VEVENT")).toList();
        if (exceptions.size() != 1) throw invalid();
        Component replacement = exceptions.get(0);
        // The single incoming VEVENT is wrapped in a minimal calendar so the parser can read it.
        CalendarInvitation invitation = ICalendarInvitationParser.parse("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" + replacement.text
                + "END:VCALENDAR\r\n");
        if (invitation.getRecurrenceId().isBlank() || invitation.getOrganizer().isBlank()) throw invalid();
        String oldComponent = null;
        boolean matched = false;
        boolean organizerVerifiedByMaster = false;
        boolean occurrenceInheritsOrganizer = false;
        boolean foundSeries = false;
        LinkedHashMap<String, StoredOrganizer> siblingOrganizers = new LinkedHashMap<>();
        LinkedHashMap<String, StoredOrganizer> matchingOrganizers = new LinkedHashMap<>();
        String invitationZone = recurrenceZone(replacement, invitation);
        for (Component component : components) {
            if (!component.kind.equals("VEVENT")) continue;
            CalendarInvitation current = ICalendarInvitationParser.parse("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                    + component.text + "END:VCALENDAR\r\n");
            if (!current.getUid().equals(invitation.getUid())) continue;
            foundSeries = true;
            boolean sameOccurrence = CalendarMailDavService.sameRecurrence(
                    current.getRecurrenceId(), recurrenceZone(component, current), invitation.getRecurrenceId(), invitationZone);
            boolean master = current.getRecurrenceId().isBlank();
            String organizer = current.getOrganizer();
            if (!organizer.isBlank()) {
                LinkedHashMap<String, StoredOrganizer> organizers = sameOccurrence || master
                        ? matchingOrganizers : siblingOrganizers;
                // Keys are lowercased so addresses differing only in case count once; the first
                // spelling is kept.
                organizers.putIfAbsent(organizer.toLowerCase(Locale.ROOT),
                        new StoredOrganizer(organizer, topLevelProperty(component.text, "ORGANIZER")));
            }
            if (!sameOccurrence && !master) continue;
            // An exception without ORGANIZER inherits the master's. That is only accepted if a
            // master with an organizer is also seen, which is checked after the loop.
            if (sameOccurrence && organizer.isBlank()) {
                occurrenceInheritsOrganizer = true;
            } else if (master && organizer.isBlank()) {
                throw invitationOrganizerMismatch();
            }
            if (master) organizerVerifiedByMaster = true;
            matched = true;
            // This applies to the master and to the same occurrence. An equal stored sequence is
            // accepted; a higher one is refused.
            if (current.getSequence() > invitation.getSequence()) throw new IllegalArgumentException("Im Kalender liegt bereits eine neuere Version dieses Termins.");
            if (!sameOccurrence) continue;
            // Two stored exceptions for the same occurrence are rejected.
            if (oldComponent != null) throw invalid();
            oldComponent = component.text;
        }
        if (!foundSeries) throw new IllegalArgumentException("Die geladene CalDAV-Ressource enthält die Serie zur Einladung nicht.");
        if (occurrenceInheritsOrganizer && !organizerVerifiedByMaster) throw invitationOrganizerMismatch();
        // Organizers of the master and of the same occurrence take precedence. Other exceptions of
        // the series only count when neither matched. Exactly one distinct address must remain.
        LinkedHashMap<String, StoredOrganizer> organizers = matched ? matchingOrganizers : siblingOrganizers;
        if (organizers.isEmpty()) {
            throw new IllegalArgumentException(
                    "Der Organisator der gespeicherten CalDAV-Serie lässt sich für dieses Vorkommen nicht bestätigen.");
        }
        if (organizers.size() > 1) {
            throw new IllegalArgumentException(
                    "Für die gespeicherte CalDAV-Serie gibt es mehrere abweichende Organisator-Adressen.");
        }
        StoredOrganizer storedOrganizer = organizers.values().iterator().next();
        String replacementText = replacement.text;
        // Organizers are compared case-insensitively. Without a confirmation, the conflict carries
        // a token for the retry. With one, the incoming ORGANIZER is replaced by the stored line,
        // so the stored organizer stays.
        if (!storedOrganizer.address.equalsIgnoreCase(invitation.getOrganizer())) {
            if (confirmedOrganizerChange == null) {
                throw new CalendarOrganizerConflict(storedOrganizer.address, invitation.getOrganizer(),
                        organizerConfirmation(existing, incoming));
            }
            if (storedOrganizer.property == null) throw invalid();
            replacementText = appendEventProperties(withoutEventProperties(replacementText, Set.of("ORGANIZER")),
                    storedOrganizer.property + "\r\n");
        }
        // Component texts were built from unfolded, non-blank lines joined by CRLF, so the stored
        // text is unfolded and stripped of empty lines the same way. Otherwise the replace below
        // would find nothing to swap.
        String stored = ICalendarInvitationParser.unfold(existing).replaceAll("(?m)^\\r\\n", "");
        if (oldComponent != null) stored = stored.replace(oldComponent, replacementText);
        HashSet<String> knownZones = new HashSet<>();
        for (Component component : components) {
            if (component.kind.equals("VTIMEZONE")) knownZones.add(timezoneId(component.text));
        }
        StringBuilder added = new StringBuilder();
        for (Component component : newComponents) {
            // Adds an incoming time zone only if its TZID is not yet stored or already added.
            if (component.kind.equals("VTIMEZONE") && knownZones.add(timezoneId(component.text)))
                added.append(component.text);
        }
        // With no stored exception, the replacement becomes a new component placed before the
        // final END:VCALENDAR.
        if (oldComponent == null) added.append(replacementText);
        int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
        return fold(new StringBuilder(stored).insert(end, added));
    }

    /**
     * The token is tied to both texts: first the SHA-256 of incoming, then a second digest over
     * that hash followed by existing. A change to either text gives a different token. The hex
     * form has no leading zeros.
     */
    private static String organizerConfirmation(String existing, String incoming) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] incomingHash = digest.digest(incoming.getBytes(StandardCharsets.UTF_8));
        digest.update(incomingHash);
        return new BigInteger(1, digest.digest(existing.getBytes(StandardCharsets.UTF_8))).toString(16);
    }

    /**
     * Uses the TZID parameter of RECURRENCE-ID, falling back to the event's zone when it is absent
     * or blank.
     */
    private static String recurrenceZone(Component component, CalendarInvitation event) {
        String property = topLevelProperty(component.text, "RECURRENCE-ID");
        if (property == null) return event.getTimeZoneId();
        int separator = ICalendarInvitationParser.valueSeparator(property);
        if (separator < 0) return event.getTimeZoneId();
        String zone = ICalendarInvitationParser.parameter(property.substring(0, separator), "TZID");
        return zone.isBlank() ? event.getTimeZoneId() : zone;
    }

    private static IllegalArgumentException invitationOrganizerMismatch() {
        return new IllegalArgumentException("Die Einladung stammt von einem anderen Organisator als der Kalendertermin.");
    }

    static OccurrenceEdit editOccurrence(
            String input,
            String uid,
            String recurrenceId,
            String zone,
            long expectedStart,
            long expectedEnd,
            Long newStart,
            Long newEnd
    ) throws Exception {
        // Both new times null means delete. Both set means move, with the end not before the
        // start.
        if (recurrenceId.isBlank() || newStart == null != (newEnd == null)
                || newStart != null && newEnd < newStart)
            throw invalid();
        List<Component> components = calendarComponents(input).stream()
                .filter(c -> c.kind.equals("VEVENT")).toList();
        List<FileEvent> events = read(input);
        int masterIndex = -1, exceptionIndex = -1;
        for (int i = 0; i < events.size(); i++) {
            CalendarEventInfo event = events.get(i).event;
            // The components and events lists are indexed by the same i, so both must list the
            // VEVENTs in the same order. Every VEVENT must carry the uid and have no attendees.
            if (!event.getUid().equals(uid) || !event.getAttendees().isEmpty()) throw invalid();
            String identity = event.getRecurrenceId();
            if (identity.isBlank()) {
                if (masterIndex >= 0) throw invalid();
                masterIndex = i;
            } else if (CalendarMailDavService.sameRecurrence(
                    identity, event.getTimeZoneId(), recurrenceId, zone)) {
                if (exceptionIndex >= 0) throw invalid();
                exceptionIndex = i;
            }
        }
        if (masterIndex < 0) throw invalid();
        FileEvent master = events.get(masterIndex);
        if (master.event.getRecurrenceRule().isBlank() && master.recurrenceProperties.isBlank())
            throw invalid();
        CalendarEventInfo current;
        if (exceptionIndex >= 0) {
            current = events.get(exceptionIndex).event;
        } else {
            // Without a stored exception, the master is expanded over the one-millisecond window
            // at expectedStart. Exactly one generated occurrence must start there and carry the
            // recurrence id.
            List<CalendarEventInfo> matches = CalDavEventReader.expandLocal(
                    master.event, master.recurrenceProperties, List.of(),
                    expectedStart, Math.addExact(expectedStart, 1L)).stream()
                    .filter(candidate -> candidate.getStartEpochMillis() == expectedStart
                            && CalendarMailDavService.sameRecurrence(
                            candidate.getRecurrenceId(), candidate.getTimeZoneId(), recurrenceId, zone))
                    .toList();
            if (matches.size() != 1) throw invalid();
            current = matches.get(0);
        }
        // The caller's expected times act as an optimistic check. If the occurrence was moved or
        // cancelled meanwhile, or the series was cancelled, the edit is refused.
        if (current.getStartEpochMillis() != expectedStart
                || current.getEndEpochMillis() != expectedEnd || current.isCancelled()
                || master.event.isCancelled()) throw invalid();
        String masterText = components.get(masterIndex).text;
        String originalStart = topLevelProperty(masterText, "DTSTART");
        if (originalStart == null) throw invalid();
        ZoneId seriesZone = CalendarDates.zoneOrLocal(master.event.getTimeZoneId());
        long identity = CalendarMailDavService.occurrenceEpoch(recurrenceId, zone);
        String recurrenceLine = propertyAt(
                "RECURRENCE-ID", originalStart, identity,
                seriesZone, master.event.isAllDay());
        String existingException = exceptionIndex >= 0
                ? components.get(exceptionIndex).text : null;
        String stored = ICalendarInvitationParser.unfold(input).replaceAll("(?m)^\\r\\n", "");
        // The new sequence is one above the higher of master and occurrence, e.g. 3 and 5 give 6.
        // addExact throws on int overflow.
        int sequence = Math.addExact(Math.max(master.event.getSequence(), current.getSequence()), 1);
        if (newStart == null) {
            // EXDATE reuses the RECURRENCE-ID parameters and value, e.g.
            // "RECURRENCE-ID;TZID=Europe/Berlin:20240105T090000" becomes
            // "EXDATE;TZID=Europe/Berlin:20240105T090000". It is added only once, so a repeated
            // delete does not duplicate it.
            String exclusion = "EXDATE" + recurrenceLine.substring("RECURRENCE-ID".length());
            if (masterText.lines().noneMatch(exclusion::equals))
                stored = stored.replace(masterText, appendEventProperties(masterText, exclusion + "\r\n"));
            if (existingException != null) stored = stored.replace(existingException, "");
        } else {
            String template = existingException == null ? masterText : existingException;
            String templateStart = topLevelProperty(template, "DTSTART");
            if (templateStart == null) throw invalid();
            ZoneId eventZone = CalendarDates.zoneOrLocal(current.getTimeZoneId());
            String dates = propertyAt("DTSTART", templateStart, newStart, eventZone, current.isAllDay()) + "\r\n"
                    + propertyAt("DTEND", templateStart, newEnd, eventZone, current.isAllDay()) + "\r\n";
            // Date, recurrence and stamp properties are dropped from the template, so the override
            // carries exactly one of each. DURATION goes because DTEND is written instead.
            String override = appendEventProperties(withoutEventProperties(
                    template, Set.of("DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE",
                            "EXDATE", "RECURRENCE-ID", "DTSTAMP", "LAST-MODIFIED", "SEQUENCE")),
                    dates + recurrenceLine + "\r\nDTSTAMP:" + UTC.format(originalEditNow())
                            + "\r\nSEQUENCE:" + sequence + "\r\n");
            if (existingException != null) stored = stored.replace(existingException, override);
            else {
                int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
                stored = new StringBuilder(stored).insert(end, override).toString();
            }
        }
        return new OccurrenceEdit(fold(new StringBuilder(stored)), sequence);
    }

    /**
     * Adds an override, copied from the master, for the occurrence a mail refers to. The input
     * comes back unchanged when there is no master, the master is cancelled or not recurring, or
     * no generated occurrence starts at the identity. The result is unfolded and is not refolded.
     */
    static String addMailOccurrence(String input, CalendarInvitation signal) throws Exception {
        List<FileEvent> events = read(input);
        int masterIndex = -1;
        for (int i = 0; i < events.size(); i++) {
            CalendarEventInfo event = events.get(i).event;
            if (!event.getUid().equals(signal.getUid()) || !event.getRecurrenceId().isBlank()) continue;
            if (masterIndex >= 0) throw invalid();
            masterIndex = i;
        }
        if (masterIndex < 0) return input;
        FileEvent master = events.get(masterIndex);
        if (master.event.isCancelled() || master.event.getRecurrenceRule().isBlank()
                && master.recurrenceProperties.isBlank()) return input;
        String identity = signal.getRecurrenceId();
        boolean allDay = master.event.isAllDay();
        // An eight-character identity is a date-only value such as 20240105. It must agree with
        // whether the series is all-day; otherwise the input is returned unchanged.
        if ((identity.length() == 8) != allDay) return input;
        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        String identityZone = CalendarMailDavService.recurrenceTimeZone(signal);
        ZoneId inputZone = allDay || identityZone.isBlank() ? zone
                : CalendarTimeZones.resolve(identityZone);
        Optional<Instant> parsed = CalDavEventReader.parseCalendarInstant(identity, inputZone);
        if (parsed.isEmpty()) return input;
        long start = parsed.get().toEpochMilli();
        CalendarEventInfo occurrence = CalDavEventReader.expandLocal(master.event, master.recurrenceProperties,
                        List.of(), start, start + 1).stream()
                .filter(candidate -> candidate.getStartEpochMillis() == start).findFirst().orElse(null);
        if (occurrence == null) return input;
        List<Component> components = calendarComponents(input).stream()
                .filter(component -> component.kind.equals("VEVENT")).toList();
        String template = components.get(masterIndex).text;
        String originalStart = topLevelProperty(template, "DTSTART");
        if (originalStart == null) throw invalid();
        String dates = propertyAt("DTSTART", originalStart, start, zone, allDay) + "\r\n"
                + propertyAt("DTEND", originalStart, occurrence.getEndEpochMillis(), zone, allDay) + "\r\n"
                + propertyAt("RECURRENCE-ID", originalStart, start, zone, allDay) + "\r\n";
        String override = withoutEventProperties(template, Set.of(
                "DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE", "EXDATE", "RECURRENCE-ID"));
        String stored = ICalendarInvitationParser.unfold(input);
        int end = stored.toUpperCase(Locale.ROOT).lastIndexOf("END:VCALENDAR");
        return new StringBuilder(stored).insert(end, appendEventProperties(override, dates)).toString();
    }

    /**
     * Returns the first line at the component's own level whose name, the text before the first
     * ';' or ':', matches case-insensitively. Lines of nested components are skipped. Returns null
     * if there is none.
     */
    private static String topLevelProperty(String component, String name) {
        int depth = 0;
        for (String line : component.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
            else if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
            else if (depth == 1 && line.split("[;:]", 2)[0].equalsIgnoreCase(name)) return line;
        }
        return null;
    }

    /**
     * Depth changes before the name check, so only the VEVENT's own lines are removed. Every
     * matching line goes, e.g. all EXDATE lines.
     */
    private static String withoutEventProperties(String component, Set<String> names) {
        int depth = 0;
        StringBuilder result = new StringBuilder();
        for (String line : component.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
            if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
            if (depth != 1 || !names.contains(line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT)))
                result.append(line).append("\r\n");
        }
        return result.toString();
    }

    /**
     * Inserts before the last END:VEVENT, after any nested components, so properties must end with
     * CRLF. Without END:VEVENT, insert at -1 throws.
     */
    private static String appendEventProperties(String component, String properties) {
        int end = component.toUpperCase(Locale.ROOT).lastIndexOf("END:VEVENT");
        return new StringBuilder(component).insert(end, properties).toString();
    }
}
