package de.teltedex.caldavmail.protocol;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class CalendarFileCodec {
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss");
    private static final ThreadLocal<Instant> ORIGINAL_EDIT_TIME = new ThreadLocal<>();

    /**
     * Rebuilds one calendar file from the selected events of several original or generated exports,
     * keeping the template's own text and adding missing time zones and events before END:VCALENDAR.
     */
    private static RawExport exportOriginalGroup(List<OriginalExportPart> group)
            throws Exception {
        // The first non-generated part supplies the surrounding text and keeps its own wording.
        // The group must not be empty, because group.get(0) is evaluated eagerly and throws on an
        // empty list.
        OriginalExportPart template = group.stream()
                .filter(part -> !part.generated()).findFirst().orElse(group.get(0));
        String exportMetadata = null;
        LinkedHashMap<DocumentComponent, String> selected = new LinkedHashMap<>();
        LinkedHashMap<String, String> timezones = new LinkedHashMap<>();
        LinkedHashMap<String, String> timezoneSignatures = new LinkedHashMap<>();
        for (OriginalExportPart part : group) {
            List<DocumentComponent> components = part.generated()
                    ? generatedExportComponents(part.text())
                    : originalContainerComponents(part.text());
            List<PhysicalEvent> physical = physicalEvents(part.text());
            // Logical components and physical ranges are paired by position. A count mismatch
            // would attach a selection to the wrong text, so it is rejected.
            if (physical.size() != components.size()) {
                throw invalid();
            }
            HashMap<DocumentComponent, PhysicalEvent> physicalByComponent =
                    new HashMap<>();
            for (int i = 0; i < components.size(); i++) {
                physicalByComponent.put(components.get(i), physical.get(i));
            }
            // Only original parts must agree on the calendar-level text. Generated parts take no
            // part in that comparison.
            if (!part.generated()) {
                String candidate = originalExportMetadata(part.text());
                if ((exportMetadata != null) && !exportMetadata.equals(candidate)) {
                    throw new IllegalArgumentException("Die Originalfassungen enthalten"
                            + " widersprüchliche Kalenderdaten. Bitte zuerst den"
                            + " Kalenderkonflikt auflösen.");
                }
                exportMetadata = candidate;
            }
            for (PhysicalComponent component : physicalComponents(part.text())) {
                if (!"VTIMEZONE".equals(component.kind())) {
                    continue;
                }
                String raw = part.text().substring(component.start(), component.end());
                String unfolded = ICalendarInvitationParser.unfold(raw);
                String id = timezoneId(unfolded);
                // Time zones are compared by TZID on unfolded text, so different line folding is
                // not a conflict. The first raw text seen is the one kept.
                String previous = timezoneSignatures.putIfAbsent(id, unfolded);
                if ((previous != null) && !previous.equals(unfolded)) {
                    throw new IllegalArgumentException("Die Originalfassungen enthalten"
                            + " widersprüchliche Zeitzonen. Bitte zuerst den"
                            + " Kalenderkonflikt auflösen.");
                }
                timezones.putIfAbsent(id, raw);
            }
            for (OriginalExportSelection selection : part.selected()) {
                PhysicalEvent event = physicalByComponent.get(selection.component());
                // Rejects a selection that is not in this part, or one that was already taken from
                // any part of the group.
                if ((event == null) || selected.containsKey(selection.component())) {
                    throw invalid();
                }
                String event_text = part.text().substring(event.start(), event.end());
                // Events without a new UID or cancellation are copied unchanged. Only modified
                // ones are unfolded and folded again.
                if (!selection.standaloneUid().isEmpty()
                        || (selection.cancellation() != null)) {
                    event_text = ICalendarInvitationParser.unfold(event_text);
                    if (!selection.standaloneUid().isEmpty()) {
                        // A new UID turns the event into a standalone one. Its recurrence identity
                        // and rules are dropped so it cannot be read as an instance or a series.
                        event_text = appendEventProperties(withoutEventProperties(event_text,
                                Set.of("UID", "RECURRENCE-ID", "RRULE", "RDATE", "EXRULE", "EXDATE")),
                                "UID:" + originalExportText(selection.standaloneUid()) + "\r\n");
                    }
                    if (selection.cancellation() != null) {
                        event_text = cancellationFields(event_text,
                                selection.cancellation());
                    }
                    event_text = fold(new StringBuilder(event_text));
                }
                selected.put(selection.component(), event_text);
            }
        }
        // Counted before the placement loop, because placing events in the template removes them
        // from selected.
        int eventCount = selected.size();
        List<DocumentComponent> newComponents = template.generated()
                ? generatedExportComponents(template.text())
                : originalContainerComponents(template.text());
        List<PhysicalEvent> physical = physicalEvents(template.text());
        StringBuilder result = new StringBuilder();
        int base = 0;
        // Each template event is replaced in place by its selected text or dropped, and the text
        // between events is kept. The template is part of the group, so its counts were already
        // checked to match.
        for (int i = 0; i < physical.size(); i++) {
            PhysicalEvent event = physical.get(i);
            String event_text = selected.remove(newComponents.get(i));
            result.append(template.text(), base, event.start());
            if (event_text != null) {
                result.append(event_text);
            }
            base = event.end();
        }
        String text = result.append(template.text(),base,template.text().length()).toString();
        HashSet<String> knownTimezones = new HashSet<>();
        for (PhysicalComponent component : physicalComponents(text)) {
            if ("VTIMEZONE".equals(component.kind())) {
                knownTimezones.add(timezoneId(ICalendarInvitationParser.unfold(
                        text.substring(component.start(), component.end()))));
            }
        }
        StringBuilder additionalComponents = new StringBuilder();
        for (Map.Entry<String, String> timezone : timezones.entrySet()) {
            if (knownTimezones.add(timezone.getKey())) {
                additionalComponents.append(timezone.getValue());
            }
        }
        // Selected events that were not part of the template are appended in selection order,
        // after the missing time zones.
        selected.values().forEach(additionalComponents::append);
        Matcher containerEnd = Pattern.compile(
                "(?im)^END:VCALENDAR\\r?$").matcher(text);
        if (!containerEnd.find()) {
            throw invalid();
        }
        // New time zones go in before their events, and both go before the first END:VCALENDAR
        // line. The pattern is case-insensitive and accepts CRLF or bare LF endings, so the
        // template's own line-ending style is kept.
        text = text.substring(0,containerEnd.start()) + additionalComponents
                + text.substring(containerEnd.start());
        List<Component> calendar = calendarComponents(text.startsWith("\uFEFF")
                ? text.substring(1) : text);
        // The result is parsed again and must yield exactly the selected events, with no two
        // sharing UID and RECURRENCE-ID. This check is skipped when nothing was selected.
        if (eventCount > 0) {
            List<FileEvent> events = readCalendarObject(calendar);
            if (events.size() != eventCount) {
                throw invalid();
            }
            HashSet<List<String>> identities = new HashSet<>();
            for (FileEvent event : events) {
                if (!identities.add(List.of(event.event().getUid(),
                        event.event().getRecurrenceId()))) {
                    throw invalid();
                }
            }
        }
        return new RawExport(text, eventCount);
    }

    /** Everything of the calendar except events and time zones, unfolded and without blank lines. */
    private static String originalExportMetadata(String text) {
        StringBuilder metadata = new StringBuilder();
        List<PhysicalComponent> parts = physicalComponents(text);
        int base = 0;
        for (PhysicalComponent part : parts) {
            if (!"VEVENT".equals(part.kind())
                    && !"VTIMEZONE".equals(part.kind())) {
                continue;
            }
            metadata.append(text, base, part.start());
            base = part.end();
        }
        metadata.append(text,base,text.length());
        String result = metadata.toString();
        if (result.startsWith("\uFEFF")) {
            result = result.substring(1);
        }
        return ICalendarInvitationParser.unfold(result).lines()
                .filter(line -> !line.isBlank())
                .collect(Collectors.joining("\r\n"));
    }

    /**
     * Escapes a TEXT value. The backslash goes first so later escapes are not doubled. Every line
     * break becomes a literal \n, for example a;b CR LF c becomes a\;b\nc.
     */
    private static String originalExportText(String value) {
        return value.replace("\\", "\\\\").replace("\r\n", "\n")
                .replace('\r', '\n').replace("\n", "\\n").replace(";", "\\;")
                .replace(",", "\\,");
    }

    private static List<PhysicalEvent> physicalEvents(String input) {
        return physicalComponents(input).stream()
                .filter(component -> "VEVENT".equals(component.kind()))
                .map(component -> new PhysicalEvent(component.start(), component.end())).toList();
    }

    /** Character ranges of the direct children of the calendar, including their line breaks. */
    private static List<PhysicalComponent> physicalComponents(String input) {
        ArrayList<PhysicalComponent> result = new ArrayList<>();
        int offset = 0,eventStart = -1,depth = 0;
        String eventKind = null;
        while (offset < input.length()) {
            int end = offset;
            while ((end < input.length())
                    && (input.charAt(end) != '\r')
                    && (input.charAt(end) != '\n')) {
                end++;
            }
            int next = end;
            if (next < input.length()) {
                next++;
                // Accepts CRLF, bare LF or bare CR as a line end. The range includes it.
                if ((input.charAt(end) == '\r') && (next < input.length())
                        && (input.charAt(next) == '\n')) {
                    next++;
                }
            }
            String line = input.substring(offset,end);
            if ((offset == 0) && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (!line.startsWith(" ") && !line.startsWith("\t")) {
                String upper = line.toUpperCase(Locale.ROOT);
                if (upper.startsWith("BEGIN:")) {
                    if (depth == 1) {
                        eventStart = offset;
                        eventKind = upper.substring(6);
                    }
                    depth++;
                } else if (upper.startsWith("END:")) {
                    if (depth == 2) {
                        // An END that closes a child whose BEGIN was never recorded is rejected.
                        if (eventStart < 0) {
                            throw invalid();
                        }
                        result.add(new PhysicalComponent(eventKind, eventStart, next));
                        eventStart = -1;
                    }
                    depth--;
                }
            }
            offset = next;
        }
        return result;
    }

    /** Inserts the generated time zones the event refers to but the calendar lacks before the first event. */
    private static String addRequiredTimezones(String input, String event,
                                               Map<String, String> zones) {
        String text = input.startsWith("\uFEFF") ? input.substring(1) : input;
        Set<String> present = calendarComponents(text).stream()
                .filter(component -> "VTIMEZONE".equals(component.kind()))
                .map(component -> timezoneId(component.text())).collect(Collectors.toSet());
        HashSet<String> required = new HashSet<>();
        for (String line : ICalendarInvitationParser.unfold(event).split("\r\n")) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            if (separator > 0) {
                String id = ICalendarInvitationParser.parameter(line.substring(0,separator), "TZID");
                if (!id.isBlank()) {
                    required.add(id);
                }
            }
        }
        StringBuilder additions = new StringBuilder();
        for (Map.Entry<String, String> zone : zones.entrySet()) {
            if (required.contains(zone.getKey()) && present.add(zone.getKey())) {
                additions.append(fold(new StringBuilder(zone.getValue())));
            }
        }
        if (additions.length() == 0) {
            return input;
        }
        int start = physicalEvents(input).get(0).start();
        return input.substring(0,start) + additions + input.substring(start);
    }

    private static Map<String, List<String>> originalEditDates(CalendarEventPayload event,
                                                               Map<String, String> zones) {
        LinkedHashMap<String, List<String>> result = new LinkedHashMap<>();
        if (event.isAllDay()) {
            return result;
        }
        ZoneId zone = eventZone(event);
        // Only a fixed zone at offset zero is treated as UTC. For example, Europe/Berlin at start
        // 0 gives DTSTART;TZID=<id>:19700101T010000.
        ZoneOffset offset = zone.getRules().getOffset(Instant.EPOCH);
        if (zone.getRules().isFixedOffset() && offset.equals(ZoneOffset.UTC)) {
            return result;
        }
        String id = registerTimeZone(zone,zones);
        result.put("DTSTART",List.of("DTSTART;TZID=" + id + ':'
                + LOCAL.format(Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(zone))));
        result.put("DTEND",List.of("DTEND;TZID=" + id + ':'
                + LOCAL.format(Instant.ofEpochMilli(event.getEndEpochMillis()).atZone(zone))));
        return result;
    }

    /**
     * Applies only the properties that differ between the old and the edited event to the original
     * component text, keeping the original's parameters where possible.
     */
    private static ComponentEdit editComponentFields(String zones, String component,
                                            CalendarEventInfo original,
                                            CalendarEventPayload edited,
                                            boolean timeZoneVisible)
            throws Exception {
        CalendarEventPayload before = new CalendarEventPayload(original.getUid(),
                original.getTitle(), original.getDescription(), original.getLocation(),
                original.getStartEpochMillis(), original.getEndEpochMillis(),
                original.getTimeZoneId(), original.getOrganizer(), original.getAttendees(),
                original.getOptionalAttendees(), original.getAttendeeStatuses(),
                original.getSequence(), original.getRecurrenceRule(),
                original.getReminderMinutes(), original.getAttachments(), "", "",
                original.isAllDay(), original.getShowAs(), original.getBufferBeforeMinutes(),
                original.getBufferAfterMinutes());
        CalDavEventWriter writer = new CalDavEventWriter();
        // Both versions are composed by the same writer. Differences then come only from the data,
        // not from formatting.
        String beforeEvent = writer.compose(before,"");
        String afterEvent = writer.compose(edited,"");
        Map<String, List<String>> beforeFields = eventFields(beforeEvent);
        Map<String, List<String>> afterFields = eventFields(afterEvent);
        // When an edit time is set for this thread, it replaces the composed DTSTAMP, and through
        // it LAST-MODIFIED.
        if (ORIGINAL_EDIT_TIME.get() != null) {
            afterFields.put("DTSTAMP",List.of("DTSTAMP:"
                    + UTC.format(originalEditNow())));
        }
        LinkedHashMap<String, String> generatedZones = new LinkedHashMap<>();
        // When the zone is unchanged, both times are rendered in the original's own DTSTART or
        // DTEND form and TZID. Unchanged times then compare equal, and changed ones keep that
        // form. Without a DTEND, the DTSTART line serves as the template for both. The original
        // must have a DTSTART line.
        if (timeZoneVisible && !before.isAllDay() && !edited.isAllDay()
                && before.getTimeZoneId().equals(edited.getTimeZoneId())) {
            Map<String, String> zoneOffsets = fixedTimezoneOffsets(zones);
            String oldStart = topLevelProperty(component,"DTSTART");
            String oldEnd = topLevelProperty(component,"DTEND");
            for (String name : List.of("DTSTART","DTEND")) {
                String template = "DTEND".equals(name) && (oldEnd != null) ? oldEnd
                        : oldStart;
                int separator = ICalendarInvitationParser.valueSeparator(template);
                String id = ICalendarInvitationParser.parameter(template.substring(0,separator), "TZID");
                ZoneId timeZone = id.isBlank() ? eventZone(before)
                        : CalendarTimeZones.resolve(zoneOffsets.getOrDefault(id,id));
                long oldTime = "DTSTART".equals(name) ? before.getStartEpochMillis()
                        : before.getEndEpochMillis();
                long newTime = "DTSTART".equals(name) ? edited.getStartEpochMillis()
                        : edited.getEndEpochMillis();
                beforeFields.put(name,List.of(propertyAt(name,template,oldTime,timeZone,before.isAllDay())));
                afterFields.put(name,List.of(propertyAt(name,template,newTime,timeZone,edited.isAllDay())));
            }
        } else if (timeZoneVisible) {
            // The old version registers into a throwaway map, so only the edited event's zone is
            // returned as generated.
            beforeFields.putAll(originalEditDates(before,new LinkedHashMap<>()));
            afterFields.putAll(originalEditDates(edited,generatedZones));
        }
        Map<String, List<String>> originalFields = eventFields(component);
        HashSet<String> changed = new HashSet<>();
        // Checked in both directions, so properties that disappeared also count as changed.
        for (String name : afterFields.keySet()) {
            if (!afterFields.get(name).equals(beforeFields.get(name))) {
                changed.add(name);
            }
        }
        for (String name : beforeFields.keySet()) {
            if (!beforeFields.get(name).equals(afterFields.get(name))) {
                changed.add(name);
            }
        }
        changed.removeAll(Set.of("BEGIN","END","UID"));
        // These are always rewritten. Any date change rewrites DTSTART, DTEND and DURATION
        // together, so a stale DURATION cannot contradict a new DTEND.
        changed.addAll(Set.of("DTSTAMP","SEQUENCE","LAST-MODIFIED"));
        if (changed.contains("DTSTART") || changed.contains("DTEND")) {
            changed.addAll(Set.of("DTSTART","DTEND","DURATION"));
        }
        // STATUS is only replaced when the original had none or was TENTATIVE. Any other status is
        // kept.
        String oldStatus = propertyValue(topLevelProperty(component,"STATUS"));
        if (!oldStatus.isBlank() && !oldStatus.equalsIgnoreCase("TENTATIVE")) {
            changed.remove("STATUS");
        }
        StringBuilder newProperties = new StringBuilder();
        // Sorted so the appended order is repeatable.
        for (String name : changed.stream().sorted().toList()) {
            if ("LAST-MODIFIED".equals(name)) {
                // Takes its value from DTSTAMP, which is why the composed event must have a
                // DTSTAMP.
                newProperties.append(mergePropertyParameters(topLevelProperty(component,name),
                        "LAST-MODIFIED:" + propertyValue(afterFields.get("DTSTAMP").get(0)),
                        Set.of())).append("\r\n");
                continue;
            }
            for (String value : afterFields.getOrDefault(name, List.of())) {
                List<String> oldValues = originalFields.getOrDefault(name, List.of());
                String mergeTemplate = oldValues.isEmpty() ? null : oldValues.get(0);
                // A missing DTEND can inherit parameters from DURATION, and a missing DURATION
                // from DTEND.
                if ((mergeTemplate == null) && (name.equals("DTEND") || name.equals("DURATION"))) {
                    List<String> alternative = originalFields.getOrDefault(
                            name.equals("DTEND") ? "DURATION" : "DTEND", List.of());
                    if (!alternative.isEmpty()) {
                        mergeTemplate = alternative.get(0);
                    }
                }
                // Multi-valued properties are matched by value, case-insensitively, not by
                // position. A new value without a match is written as composed.
                if ("ATTENDEE".equals(name) || "ORGANIZER".equals(name) || "ATTACH".equals(name)) {
                    mergeTemplate = oldValues.stream()
                            .filter(old -> propertyValue(old).equalsIgnoreCase(propertyValue(value)))
                            .findFirst().orElse(null);
                }
                // These parameters are decided by the composed value, and the original's versions
                // of them are dropped.
                Set<String> ownedParameters;
                switch (name) {
                    case "DTSTART", "DTEND", "DURATION" ->
                            ownedParameters = Set.of("TZID", "VALUE");
                    case "ATTENDEE" -> ownedParameters = Set.of("ROLE", "PARTSTAT");
                    case "ATTACH" -> ownedParameters = Set.of("ENCODING", "VALUE", "FMTTYPE",
                            "FILENAME");
                    case "X-MORGA-BUFFER-BEFORE",
                            "X-MORGA-BUFFER-AFTER" -> ownedParameters = Set.of("VALUE");
                    default -> ownedParameters = Set.of();
                }
                // An attendee that was already there before the edit is kept word for word,
                // including its reply status.
                if ("ATTENDEE".equals(name) && (mergeTemplate != null)
                        && beforeFields.getOrDefault(name, List.of()).contains(value)) {
                    newProperties.append(mergeTemplate).append("\r\n");
                } else {
                    newProperties.append(mergePropertyParameters(mergeTemplate, value,
                            ownedParameters)).append("\r\n");
                }
            }
            // Attachments whose data is not among the known attachments are re-added unchanged, so
            // replacing ATTACH does not lose them.
            if ("ATTACH".equals(name)) {
                List<String> represented = original.getAttachments().stream()
                        .map(CalendarAttachmentData::getBase64Data).toList();
                for (String old : originalFields.getOrDefault(name, List.of())) {
                    if (!represented.contains(propertyValue(old))) {
                        newProperties.append(old).append("\r\n");
                    }
                }
            }
        }
        String updated = appendEventProperties(withoutEventProperties(component,changed),
                newProperties.toString());
        // Each alarm is parsed alone to see whether it yields reminder minutes. Alarms that do not
        // are left untouched. The reused alarm is the last one matching the old minutes, or else
        // the first one that yields minutes.
        if (!Objects.equals(original.getReminderMinutes(), edited.getReminderMinutes())) {
            List<String> alarms = eventAlarms(component);
            String preferred = null,event = component;
            for (String alarm : alarms) {
                event = event.replace(alarm,"");
            }
            for (String alarm : alarms) {
                CalendarInvitation single = ICalendarInvitationParser.parse("BEGIN:VCALENDAR\r\n"
                        + "VERSION:2.0\r\n"
                        + "PRODID:-//MOrga//Calendar//DE\r\n"
                        + zones
                        + appendEventProperties(event,alarm) + "END:VCALENDAR\r\n");
                if (single.getReminderMinutes() == null) {
                    continue;
                }
                if ((preferred == null) || Objects.equals(single.getReminderMinutes(),
                        original.getReminderMinutes())) {
                    preferred = alarm;
                }
                updated = updated.replace(alarm, "");
            }
            if (edited.getReminderMinutes() != null) {
                if (preferred == null) {
                    updated = appendEventProperties(updated,
                            String.join("", eventAlarms(afterEvent)));
                } else {
                    String alarm = withoutEventProperties(preferred,Set.of("TRIGGER"));
                    int end = alarm.toUpperCase(Locale.ROOT).lastIndexOf("END:VALARM");
                    // The existing TRIGGER parameters are kept. Negative minutes become 0, and 15
                    // gives TRIGGER:-PT15M.
                    String trigger = mergePropertyParameters(topLevelProperty(preferred,"TRIGGER"),
                            "TRIGGER:-PT" + Math.max(0,edited.getReminderMinutes()) + "M",
                            Set.of());
                    String alarm_text = new StringBuilder(alarm)
                            .insert(end,trigger + "\r\n").toString();
                    updated = appendEventProperties(updated, alarm_text);
                }
            }
        }
        return new ComponentEdit(updated, generatedZones);
    }

    /** Top-level properties of the first VEVENT by upper-case name, skipping nested components. */
    private static Map<String, List<String>> eventFields(String event) {
        LinkedHashMap<String, List<String>> fields = new LinkedHashMap<>();
        int alarmDepth = 0;
        for (String line : ICalendarInvitationParser.unfold(event).split("\r\n")) {
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                alarmDepth = 1;
                continue;
            }
            if (alarmDepth == 0) {
                continue;
            }
            if (line.regionMatches(true,0,"BEGIN:",0,6)) {
                alarmDepth++;
                continue;
            }
            if (line.regionMatches(true,0,"END:",0,4)) {
                if (--alarmDepth == 0) {
                    break;
                }
                continue;
            }
            if (alarmDepth != 1) {
                continue;
            }
            String name = line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT);
            fields.computeIfAbsent(name,ignored -> new ArrayList<>()).add(line);
        }
        return fields;
    }

    /**
     * Null gives an empty value. Otherwise everything after the first value separator is returned.
     */
    private static String propertyValue(String property) {
        return property == null ? "" : property.substring(
                ICalendarInvitationParser.valueSeparator(property) + 1);
    }

    /**
     * Keeps the existing property's parameters except the owned ones, adds the desired property's
     * parameters that are not yet present and uses the desired value.
     */
    private static String mergePropertyParameters(String existing, String desired,
                                                  Set<String> owned) {
        // Parameter names are compared case-insensitively, and the name and value come from the
        // desired property. For example, existing ATTENDEE;CN=X;PARTSTAT=ACCEPTED:m, desired
        // ATTENDEE;ROLE=CHAIR;PARTSTAT=NEEDS-ACTION:m and owned ROLE, PARTSTAT give
        // ATTENDEE;CN=X;ROLE=CHAIR;PARTSTAT=NEEDS-ACTION:m.
        if (existing == null) {
            return desired;
        }
        List<String> parameters = propertyParameters(existing);
        List<String> desiredParameters = propertyParameters(desired);
        parameters.removeIf(parameter -> owned.contains(parameter.split("=", 2)[0].toUpperCase(Locale.ROOT)));
        HashSet<String> names = new HashSet<>();
        parameters.forEach(parameter -> names.add(parameter.split("=", 2)[0].toUpperCase(Locale.ROOT)));
        for (String parameter : desiredParameters) {
            if (names.add(parameter.split("=", 2)[0].toUpperCase(Locale.ROOT))) {
                parameters.add(parameter);
            }
        }
        String desiredName = desired.substring(0,
                ICalendarInvitationParser.valueSeparator(desired)).split(";", 2)[0];
        return desiredName
                + (parameters.isEmpty() ? "" : ";" + String.join(";", parameters))
                + ":" + propertyValue(desired);
    }
}
