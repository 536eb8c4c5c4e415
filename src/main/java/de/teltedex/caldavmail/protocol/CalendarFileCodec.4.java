package de.teltedex.caldavmail.protocol;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class CalendarFileCodec {

    public static String editOriginalParticipation(String value, DocumentComponent identity,
            String participant, String status, int sequence, String revision) throws Exception {
        if (!Set.of("ACCEPTED", "TENTATIVE", "DECLINED").contains(status)
                || participant == null || participant.isBlank()) throw invalid();
        List<DocumentComponent> identities = originalDocumentComponents(value);
        // The same index selects the event in readCalendarObject, in the VEVENT-only list of parts
        // and in physicalEvents, so all three must list the VEVENTs in document order.
        int selected = identities.indexOf(identity);
        if (selected < 0) throw invalid();
        // Components are read from the text without a leading BOM.
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value);
        CalendarEventInfo original = readCalendarObject(parts).get(selected).event;
        // The sequence must equal the stored one, and the organizer cannot reply as a participant.
        if (original.getSequence() != sequence
                || original.getOrganizer().equalsIgnoreCase(participant)) throw invalid();
        String text = parts.stream().filter(part -> part.kind.equals("VEVENT"))
                .toList().get(selected).text;
        String replyKey = CalendarMailDavService.replyRevisionKey(participant);
        if (revision != null) {
            // The revision is a ten-digit zero-padded sequence, a slash and a UTC timestamp. Both
            // parts have fixed width, so the plain string comparison below orders revisions by
            // sequence first, then by time.
            if (!revision.matches("[0-9]{10}/[0-9]{8}T[0-9]{6}Z")
                    || Long.parseLong(revision.substring(0, 10)) < sequence) throw invalid();
            // If a stored reply revision is equal or newer, the value is returned unchanged, so
            // repeated or older replies are no-ops.
            if (CalendarMailScanner.property(text, replyKey).compareTo(revision) >= 0) return value;
        }
        StringBuilder finalText = new StringBuilder();
        int nested = 0;
        int changes = 0;
        for (String line : ICalendarInvitationParser.unfold(text).split("\r\n")) {
            // BEGIN is counted before the test and END after the append, so properties of the
            // event itself sit at depth 1, while lines inside nested components such as VALARM sit
            // at depth 2 and are skipped.
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) nested++;
            // The ninth character must be ';' or ':', so a longer property name that starts with
            // ATTENDEE never matches.
            if (nested == 1 && line.length() > 8 && line.regionMatches(true, 0, "ATTENDEE", 0, 8)
                    && (line.charAt(8) == ';' || line.charAt(8) == ':')) {
                int colon = ICalendarInvitationParser.valueSeparator(line);
                // Attendee values are compared without a leading "mailto:", ignoring case and
                // surrounding spaces.
                if (colon > 0 && line.substring(colon + 1).replaceFirst("(?i)^mailto:", "").trim()
                        .equalsIgnoreCase(participant.trim())) {
                    line = ICalendarInvitationParser.withParameter(line.substring(0, colon),
                            "PARTSTAT", status) + line.substring(colon);
                    changes++;
                }
            }
            finalText.append(line).append("\r\n");
            if (line.regionMatches(true, 0, "END:", 0, 4)) nested--;
        }
        // Exactly one attendee line must match. A missing participant or a duplicate entry is
        // rejected rather than edited.
        if (changes != 1) throw invalid();
        PhysicalEvent physical = physicalEvents(value).get(selected);
        String replacement = finalText.toString();
        if (revision != null) replacement = replaceComponentProperty(replacement, replyKey,
                revision, true);
        String result = value.substring(0, physical.start)
                + fold(new StringBuilder(replacement)) + value.substring(physical.end);
        // The edit must leave every component identity unchanged; otherwise the whole edit fails.
        if (!originalDocumentComponents(result).equals(identities)) throw invalid();
        return result;
    }

    public static String originalReplyComponent(String value, DocumentComponent identity)
            throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(value);
        int selected = identities.indexOf(identity);
        if (selected < 0) throw invalid();
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value);
        String event = parts.stream().filter(part -> part.kind.equals("VEVENT"))
                .toList().get(selected).text;
        StringBuilder result = new StringBuilder(
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n");
        parts.stream().filter(part -> part.kind.equals("VTIMEZONE"))
                .forEach(part -> result.append(part.text));
        result.append(event).append("END:VCALENDAR\r\n");
        if (ICalendarInvitationParser.parseAll(result.toString(), true).size() != 1) {
            throw invalid();
        }
        return result.toString();
    }

    /**
     * Requires one ORGANIZER and SCHEDULE-AGENT shared by every VEVENT; without auto scheduling a
     * server-scheduled organizer is marked as SCHEDULE-AGENT=CLIENT.
     */
    public static OriginalReplyScheduling prepareOriginalReplyScheduling(String value,
            boolean schedulingAvailable) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(value);
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value).stream().filter(part -> part.kind.equals("VEVENT"))
                .toList();
        String effective = null;
        String organizer = null;
        ArrayList<String> replacements = new ArrayList<>();
        for (Component part : parts) {
            String property = topLevelProperty(part.text, "ORGANIZER");
            if (property == null) throw invalid();
            int colon = ICalendarInvitationParser.valueSeparator(property);
            if (colon < 0 || property.substring(colon + 1).isBlank()) throw invalid();
            var agents = propertyParameters(property).stream()
                    .filter(item -> item.split("=", 2)[0].equalsIgnoreCase("SCHEDULE-AGENT"))
                    .toList();
            if (agents.size() > 1) throw invalid();
            // An ORGANIZER without SCHEDULE-AGENT counts as SERVER.
            String current = agents.isEmpty() ? "SERVER"
                    : ICalendarInvitationParser.parameter(property.substring(0, colon), "SCHEDULE-AGENT")
                    .toUpperCase(Locale.ROOT);
            // The agent must be a single token of letters, digits and hyphens.
            if (!current.matches("[A-Z0-9-]+")) throw invalid();
            // All VEVENTs must share the same agent and the same organizer value, compared
            // case-insensitively.
            if (effective != null && (!current.equals(effective)
                    || !property.substring(colon + 1).equalsIgnoreCase(organizer))) throw invalid();
            effective = current;
            organizer = property.substring(colon + 1);

            int nested = 0;
            int matches = 0;
            StringBuilder finalText = new StringBuilder();
            for (String line : ICalendarInvitationParser.unfold(part.text).split("\r\n")) {
                if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) nested++;
                // This reuses the separator offset of the unfolded ORGANIZER value found above.
                // The check below requires exactly one such line per event.
                if (nested == 1 && line.split("[;:]", 2)[0].equalsIgnoreCase("ORGANIZER")) {
                    matches++;
                    if (current.equals("SERVER") && !schedulingAvailable) {
                        line = ICalendarInvitationParser.withParameter(
                                line.substring(0, colon), "SCHEDULE-AGENT", "CLIENT")
                                + line.substring(colon);
                    }
                }
                finalText.append(line).append("\r\n");
                if (line.regionMatches(true, 0, "END:", 0, 4)) nested--;
            }
            if (matches != 1) throw invalid();
            replacements.add(fold(finalText));
        }
        if (effective == null) throw invalid();
        if (effective.equals("SERVER") && !schedulingAvailable) {
            String result = value;
            List<PhysicalEvent> physical = physicalEvents(value);
            // Events are replaced from last to first, so start and end offsets of earlier events
            // stay valid after a longer replacement.
            for (int index = physical.size() - 1; index >= 0; index--) {
                PhysicalEvent event = physical.get(index);
                result = result.substring(0, event.start) + replacements.get(index)
                        + result.substring(event.end);
            }
            if (!originalDocumentComponents(result).equals(identities)) throw invalid();
            return new OriginalReplyScheduling(result, "CLIENT");
        }
        // Agents other than SERVER and CLIENT are reported as NONE.
        return new OriginalReplyScheduling(value, Set.of("SERVER", "CLIENT").contains(effective)
                ? effective : "NONE");
    }

    public static String materializeOriginalOccurrence(String value, DocumentComponent identity,
            String requestedRecurrenceId, String requestedTimeZone) throws Exception {
        return materializeOriginalOccurrence(value, identity, requestedRecurrenceId,
                requestedTimeZone, false);
    }

    public static String materializeOriginalOccurrence(String value, DocumentComponent identity,
            String recurrenceId, String requestedTimeZone, boolean includeExcluded)
            throws Exception {
        List<DocumentComponent> beforeIdentities = originalDocumentComponents(value);
        int masterIndex = beforeIdentities.indexOf(identity);
        // Only a master (empty recurrence id) can be expanded or excluded here.
        if (masterIndex < 0 || !identity.recurrenceId().isEmpty()
                || recurrenceId == null || recurrenceId.isBlank()) {
            throw invalid();
        }
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value);
        FileEvent master = readCalendarObject(parts).get(masterIndex);
        // A cancelled master is rejected, and so is one with neither an RRULE nor other recurrence
        // properties.
        if (master.event.isCancelled() || master.event.getRecurrenceRule().isBlank()
                && master.recurrenceProperties.isBlank()) throw invalid();
        boolean allDay = master.event.isAllDay();
        if (allDay ? !recurrenceId.matches("[0-9]{8}")
                : !recurrenceId.matches("[0-9]{8}T[0-9]{6}Z?")) throw invalid();
        ZoneId masterZone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        // All-day ids ignore the requested zone; a blank requested zone falls back to the master's
        // zone.
        ZoneId requestZone = allDay || requestedTimeZone.isBlank()
                ? masterZone : CalendarTimeZones.resolve(requestedTimeZone);
        Instant selected = CalDavEventReader.parseCalendarInstant(recurrenceId, requestZone)
                .orElseThrow(CalendarFileCodec::invalid);
        long selectedMillis = selected.toEpochMilli();
        // An override with the same recurrence already existing for this UID is rejected, so each
        // occurrence has at most one override.
        if (beforeIdentities.stream().anyMatch(key -> key.uid().equals(identity.uid())
                && !key.recurrenceId().isEmpty()
                && (allDay ? key.recurrenceId().equals(recurrenceId)
                : CalendarMailDavService.sameRecurrence(key.recurrenceId(), key.timeZone(),
                recurrenceId, requestedTimeZone)))) throw invalid();
        // The window [selected, selected + 1 ms) admits only an occurrence starting exactly at the
        // selected instant. With includeExcluded, EXDATE is dropped first, so an excluded
        // occurrence can still be materialized. addExact throws instead of wrapping at the end of
        // the long range.
        List<CalendarEventInfo> occurrence = CalDavEventReader.expandLocal(master.event,
                includeExcluded
                ? withoutEventProperties("BEGIN:VEVENT\r\n"
                + master.recurrenceProperties + "END:VEVENT\r\n", Set.of("EXDATE"))
                : master.recurrenceProperties,
                List.of(), selectedMillis, Math.addExact(selectedMillis, 1L)).stream()
                .filter(event -> event.getStartEpochMillis() == selectedMillis).toList();
        if (occurrence.size() != 1) throw invalid();
        CalendarEventInfo event = occurrence.get(0);

        String text = parts.stream().filter(part -> part.kind.equals("VEVENT"))
                .toList().get(masterIndex).text;
        String originalStart = topLevelProperty(text, "DTSTART");
        if (originalStart == null) throw invalid();
        String start = propertyAt("DTSTART", originalStart, selectedMillis, masterZone, allDay);
        String end = propertyAt("DTEND", originalStart, event.getEndEpochMillis(), masterZone, allDay);
        String recurrence = propertyAt("RECURRENCE-ID", originalStart, selectedMillis, masterZone, allDay);
        // The copy loses every recurrence rule and DURATION. It gets explicit DTSTART, DTEND and
        // RECURRENCE-ID built from the master's DTSTART, so it describes one occurrence only.
        String occurrenceText = appendEventProperties(withoutEventProperties(text,
                Set.of("DTSTART", "DTEND", "DURATION", "RRULE", "RDATE", "EXRULE", "EXDATE",
                        "RECURRENCE-ID")), start + "\r\n" + end + "\r\n" + recurrence + "\r\n");

        // The override is inserted directly before END:VCALENDAR. The pattern accepts LF or CRLF
        // line ends.
        Matcher calendarEnd = Pattern.compile("(?im)^END:VCALENDAR\\r?$").matcher(value);
        if (!calendarEnd.find()) throw invalid();
        String result = value.substring(0, calendarEnd.start())
                + fold(new StringBuilder(occurrenceText))
                + value.substring(calendarEnd.start());
        List<DocumentComponent> afterIdentities = originalDocumentComponents(result);
        // The new identity must be appended last, with every earlier identity unchanged.
        if (afterIdentities.size() != beforeIdentities.size() + 1
                || !afterIdentities.subList(0, beforeIdentities.size()).equals(beforeIdentities)) {
            throw invalid();
        }
        return result;
    }

    /** Excludes one exact occurrence from the original master without logically cancelling it. */
    public static String excludeOriginalOccurrence(String value, DocumentComponent identity,
            String requestedRecurrenceId, String requestedTimeZone) throws Exception {
        return excludeOriginalOccurrence(value, identity, requestedRecurrenceId,
                requestedTimeZone, false);
    }

    private static String excludeOriginalOccurrence(String value,
            DocumentComponent identity, String recurrence, String requestedTimeZone,
            boolean requireCurrentPositiveOccurrence) throws Exception {
        List<DocumentComponent> beforeIdentities = originalDocumentComponents(value);
        int masterIndex = beforeIdentities.indexOf(identity);
        if (masterIndex < 0 || !identity.recurrenceId().isEmpty()
                || recurrence == null || recurrence.isBlank()) {
            throw invalid();
        }
        List<Component> parts = calendarComponents(value.startsWith("\uFEFF")
                ? value.substring(1) : value);
        FileEvent master = readCalendarObject(parts).get(masterIndex);
        boolean allDay = master.event.isAllDay();
        if (allDay ? !recurrence.matches("[0-9]{8}")
                : !recurrence.matches("[0-9]{8}T[0-9]{6}Z?")) throw invalid();
        ZoneId masterZone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        ZoneId requestZone = allDay || requestedTimeZone.isBlank()
                ? masterZone : CalendarTimeZones.resolve(requestedTimeZone);
        Instant selected = CalDavEventReader.parseCalendarInstant(recurrence, requestZone)
                .orElseThrow(CalendarFileCodec::invalid);
        long selectedMillis = selected.toEpochMilli();
        long nextMillis = Math.addExact(selectedMillis, 1L);
        // EXDATE lines are removed, so the test below sees occurrences that the recurrence
        // generates even if they are excluded.
        String recurrenceWithoutExclusions = master.recurrenceProperties.lines()
                .filter(line -> !line.split("[;:]", 2)[0].equalsIgnoreCase("EXDATE"))
                .collect(Collectors.joining("\r\n"));
        // currentPositive means the recurrence set yields the instant when EXDATE is ignored.
        // currentLive means it still yields it with EXDATE applied.
        boolean currentPositive = (!master.event.getRecurrenceRule().isBlank()
                || !master.recurrenceProperties.isBlank())
                && CalDavEventReader.expandLocal(master.event, recurrenceWithoutExclusions,
                        List.of(), selectedMillis, nextMillis).stream()
                        .anyMatch(event -> event.getStartEpochMillis() == selectedMillis);
        boolean currentLive = CalDavEventReader.expandLocal(master.event,
                master.recurrenceProperties, List.of(), selectedMillis, nextMillis).stream()
                .anyMatch(event -> event.getStartEpochMillis() == selectedMillis);
        int exceptionIndex = -1;
        for (int index = 0; index < beforeIdentities.size(); index++) {
            DocumentComponent candidate = beforeIdentities.get(index);
            if (candidate.uid().equals(identity.uid()) && !candidate.recurrenceId().isEmpty()
                    && (allDay ? candidate.recurrenceId().equals(recurrence)
                    : CalendarMailDavService.sameRecurrence(candidate.recurrenceId(),
                    candidate.timeZone(), recurrence, requestedTimeZone))) {
                // Two overrides matching the same recurrence are ambiguous and rejected.
                if (exceptionIndex >= 0) throw invalid();
                exceptionIndex = index;
            }
        }
        // The request is rejected when a current positive occurrence is required but absent, or
        // when the instant is neither generated by the recurrence nor overridden.
        if (requireCurrentPositiveOccurrence && !currentPositive
                || !currentPositive && exceptionIndex < 0) {
            throw invalid();
        }
        // Neither a live occurrence nor an override exists, so there is nothing to exclude.
        if (!currentLive && exceptionIndex < 0) return value;

        String result = value;
        // The override is removed first. If it came before the master, the master's position in
        // the shortened text drops by one, which is why one is subtracted below.
        if (exceptionIndex >= 0) {
            PhysicalEvent exception = physicalEvents(result).get(exceptionIndex);
            result = result.substring(0, exception.start) + result.substring(exception.end);
        }
        if (currentLive) {
            String text = parts.stream().filter(part -> part.kind.equals("VEVENT"))
                    .toList().get(masterIndex).text;
            String originalStart = topLevelProperty(text, "DTSTART");
            if (originalStart == null) throw invalid();
            String exdate = propertyAt("EXDATE", originalStart, selectedMillis, masterZone,
                    allDay) + "\r\n";
            String finalText = fold(new StringBuilder(appendEventProperties(text, exdate)));
            PhysicalEvent span = physicalEvents(result).get(masterIndex
                    - (exceptionIndex >= 0 && exceptionIndex < masterIndex ? 1 : 0));
            result = result.substring(0, span.start) + finalText
                    + result.substring(span.end);
        }
        List<DocumentComponent> expected = new ArrayList<>(beforeIdentities);
        // Adding EXDATE keeps the master's identity, so only the removed override disappears from
        // the expected list.
        if (exceptionIndex >= 0) expected.remove(exceptionIndex);
        if (!originalDocumentComponents(result).equals(expected)) throw invalid();
        return result;
    }

    /** Copies the original master under a new UID, keeping only the VTIMEZONE components beside it. */
    public static String forkOriginalMaster(String value, DocumentComponent identity, String uid)
            throws Exception {
        List<DocumentComponent> beforeIdentities = originalDocumentComponents(value);
        int index = beforeIdentities.indexOf(identity);
        // The new UID must differ from the old one and contain no control characters, so it cannot
        // break the content line.
        if (index < 0 || !identity.recurrenceId().isEmpty() || uid == null || uid.isBlank()
                || uid.equals(identity.uid()) || uid.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
            throw invalid();
        }
        PhysicalEvent selected = physicalEvents(value).get(index);
        StringBuilder result = new StringBuilder();
        int cursor = 0;
        // Text between components is kept, the selected VEVENT is kept with its UID replaced, and
        // every other component except VTIMEZONE is dropped.
        for (PhysicalComponent component : physicalComponents(value)) {
            result.append(value, cursor, component.start);
            if (component.start == selected.start && component.kind.equals("VEVENT")) {
                String text = replaceComponentProperty(value.substring(component.start,
                        component.end), "UID", originalExportText(uid), false);
                result.append(text);
            } else if (component.kind.equals("VTIMEZONE")) {
                result.append(value, component.start, component.end);
            }
            cursor = component.end;
        }
        result.append(value, cursor, value.length());
        // The fork must hold exactly one identity: a master with the new UID, keeping the original
        // value type and time zone.
        DocumentComponent expected = new DocumentComponent(uid, "", identity.valueType(),
                identity.timeZone());
        String forked = result.toString();
        if (!originalDocumentComponents(forked).equals(List.of(expected))) throw invalid();
        return forked;
    }

    /**
     * Forks the master and turns RDATE periods into plain date-times, except periods of new
     * children or of excluded dates.
     */
    public static String forkOriginalMasterForNative(String value, DocumentComponent identity,
            String uid, Set<Long> exactCreatedChildren) throws Exception {
        String forked = forkOriginalMaster(value, identity, uid);
        List<Component> parts = calendarComponents(forked.startsWith("\uFEFF")
                ? forked.substring(1) : forked);
        FileEvent master = readCalendarObject(parts).get(0);
        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        String standard = parts.stream().filter(part -> part.kind.equals("VTIMEZONE"))
                .map(Component::text).collect(Collectors.joining());
        Set<Long> exclusions = CalDavEventReader.recurrenceDates(
                masterExpansionSource(parts, 0), "EXDATE", zone, true).keySet();

        PhysicalEvent physicalComponent = physicalEvents(forked).get(0);
        String oldComponent = forked.substring(physicalComponent.start, physicalComponent.end);
        StringBuilder newComponent = new StringBuilder(oldComponent);
        List<PhysicalProperty> properties = physicalProperties(oldComponent);
        // Properties are rewritten from last to first, so offsets of earlier properties within
        // newComponent stay valid.
        for (int index = properties.size() - 1; index >= 0; index--) {
            PhysicalProperty property = properties.get(index);
            if (property.depth != 1 || !property.name.equalsIgnoreCase("RDATE")) continue;

            // Each token is checked on its own; tokens without a period are kept as they are.
            ArrayList<String> preserved = new ArrayList<>();
            ArrayList<String> localActiveBodies = new ArrayList<>();
            // Each token is parsed in a small calendar that carries the VTIMEZONEs, so TZID
            // resolves. The limit -1 keeps empty tokens, and these then fail the single-start
            // check.
            for (String token : property.value.split(",", -1)) {
                Map<Long, Long> starts = CalDavEventReader.recurrenceDates(
                        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                        + standard + "BEGIN:VEVENT\r\n" + property.header + ":" + token
                        + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "RDATE", zone, true);
                if (starts.size() != 1) throw invalid();
                long start = starts.keySet().iterator().next();
                // Only a period token whose start is neither a created child nor excluded is
                // converted, keeping the part before '/'. For example, "S/E" becomes "S".
                if (token.contains("/") && !exactCreatedChildren.contains(start)
                        && !exclusions.contains(start)) {
                    localActiveBodies.add(token.substring(0, token.indexOf('/')));
                } else {
                    preserved.add(token);
                }
            }
            if (localActiveBodies.isEmpty()) continue;
            StringBuilder replacement = new StringBuilder();
            // Tokens that are not converted stay on a line with the original header.
            if (!preserved.isEmpty()) {
                replacement.append(property.header).append(':')
                        .append(String.join(",", preserved)).append("\r\n");
            }
            String localActive = "RDATE;VALUE=DATE-TIME:"
                    + String.join(",", localActiveBodies);
            // Parameters of the original line other than VALUE are merged onto the new DATE-TIME
            // line.
            replacement.append(mergePropertyParameters(property.header + ":" + property.value,
                    localActive, Set.of("VALUE"))).append("\r\n");
            // The property's own line ending is reused. A last line without an ending gets CRLF.
            String ending = property.ending.isEmpty() ? "\r\n" : property.ending;
            newComponent.replace(property.start, property.end,
                    fold(replacement).replace("\r\n", ending));
        }
        String result = forked.substring(0, physicalComponent.start) + newComponent
                + forked.substring(physicalComponent.end);
        // Rewriting RDATE must not change the fork's identities.
        if (!originalDocumentComponents(result).equals(originalDocumentComponents(forked))) {
            throw invalid();
        }
        return result;
    }
}
