package de.teltedex.caldavmail.protocol;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class CalendarFileCodec {
    /**
     * Renders instants as basic UTC date-times ending in Z, the form used for rewritten timed
     * values.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
        .withZone(ZoneOffset.UTC);

    private static String editOriginalComponent(String input, DocumentComponent identity,
        CalendarEventPayload replacement, boolean repeatingMove, NativeDateOverlay nativeDates,
        Integer acceptedDerivedSequence) throws Exception {
        String normalized = input;
        List<DocumentComponent> identities = originalDocumentComponents(input);
        // The same index is used into the identity list, the parsed events and the physical spans,
        // so all three must list the VEVENTs in the same order.
        int selected = identities.indexOf(identity);
        if (selected < 0 || !identity.uid().equals(replacement.getUid())) {
            throw invalid();
        }
        // Components are parsed without the byte-order mark, while spans below use the raw input.
        if (input.startsWith("\uFEFF")) {
            normalized = input.substring(1);
        }
        List<Component> document = calendarComponents(normalized);
        List<Component> events = document.stream().filter(component -> component.kind.equals("VEVENT")).toList();
        CalendarEventInfo existing = readCalendarObject(document).get(selected).event;
        // Sequence rule: with an accepted derived sequence, the stored event must still be at
        // exactly that sequence and the replacement must not go below it. Otherwise the
        // replacement must be exactly one higher, e.g. stored 4 needs 5. A repeating move may also
        // keep 4. The exception reports the replacement minus one as the expected sequence.
        if (acceptedDerivedSequence != null
            ? existing.getSequence() != acceptedDerivedSequence
                || replacement.getSequence() < acceptedDerivedSequence
            : existing.getSequence() + 1L != replacement.getSequence()
                && (!repeatingMove || existing.getSequence() != replacement.getSequence())) {
            throw new CalendarEventVersionChangedException(replacement.getUid(), replacement.getSequence() - 1L,
                existing.getSequence());
        }
        String knownTimezones = document.stream().filter(component -> component.kind.equals("VTIMEZONE"))
            .map(Component::text).collect(Collectors.joining());
        ComponentEdit edit = editComponentFields(knownTimezones, events.get(selected).text, existing, replacement,
            true);
        if (nativeDates != null) {
            edit = nativeDateOverlay(events.get(selected).text, existing, replacement, knownTimezones, edit,
                nativeDates);
        }
        // The whole replacement is folded once, after every edit has been applied.
        String replacementText = fold(new StringBuilder(edit.text));
        // Physical spans are measured on the raw input, including a leading BOM.
        PhysicalEvent physical = physicalEvents(input).get(selected);
        String edited = input.substring(0, physical.start) + replacementText + input.substring(physical.end);
        edited = addRequiredTimezones(edited, replacementText, edit.zones);
        // The edited text must still yield the identical component identity list, so the
        // replacement cannot change a UID or recurrence ID or reorder events.
        if (!originalDocumentComponents(edited).equals(identities)) {
            throw invalid();
        }
        return edited;
    }

    private static ComponentEdit nativeDateOverlay(String original, CalendarEventInfo existing,
        CalendarEventPayload replacement, String originalZones, ComponentEdit snapshot, NativeDateOverlay payload)
        throws Exception {
        List<Component> nativeParts = calendarComponents(payload.master);
        List<FileEvent> nativeEvents = readCalendarObject(nativeParts);
        // The native master must be one non-override event with the same UID.
        if (nativeEvents.size() != 1 || !nativeEvents.get(0).event.getUid().equals(replacement.getUid())
            || !nativeEvents.get(0).event.getRecurrenceId().isEmpty()) {
            throw invalid();
        }
        CalendarEventInfo native_ = nativeEvents.get(0).event;
        // Its start, end, all-day flag and recurrence rule must equal the replacement exactly;
        // only its date lists and end zone are taken over.
        if (native_.isAllDay() != replacement.isAllDay()
            || native_.getStartEpochMillis() != replacement.getStartEpochMillis()
            || native_.getEndEpochMillis() != replacement.getEndEpochMillis()
            || !native_.getRecurrenceRule().equals(replacement.getRecurrenceRule())) {
            throw invalid();
        }
        ZoneId original_zone = CalendarTimeZones.resolve(existing.getTimeZoneId());
        ZoneId native_zone = CalendarTimeZones.resolve(native_.getTimeZoneId());
        String nativeOriginalSet = masterExpansionSource(nativeParts, 0);
        Map<Long, Long> nativeExclusions = nativeDateKeys(nativeOriginalSet, "EXDATE", native_.isAllDay(),
            native_zone);
        // RDATE and EXDATE are dropped from the snapshot and re-emitted from the native date sets.
        String editedText = withoutEventProperties(snapshot.text, Set.of("RDATE", "EXDATE"));
        String dateProperties = nativeDateProperties("RDATE", original, originalZones, existing, original_zone,
            native_, native_zone, nativeDateKeys(nativeOriginalSet, "RDATE", native_.isAllDay(), native_zone),
            nativeExclusions.keySet(), payload.children)
            + nativeDateProperties("EXDATE", original, originalZones, existing, original_zone, native_, native_zone,
                nativeExclusions, nativeExclusions.keySet(), payload.children);
        editedText = appendEventProperties(editedText, dateProperties);
        // Zones from the snapshot win; native zones are added only under an unused TZID.
        LinkedHashMap<String, String> combinedZones = new LinkedHashMap<>(snapshot.zones);
        for (Component timezone : nativeParts) {
            if (timezone.kind.equals("VTIMEZONE")) {
                combinedZones.putIfAbsent(timezoneId(timezone.text), timezone.text);
            }
        }
        String allZones = originalZones;
        HashSet<String> represented = new HashSet<>();
        // The zone text is wrapped in a minimal calendar so it can be parsed into components.
        for (Component timezone : calendarComponents("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
            + originalZones + "END:VCALENDAR\r\n")) {
            if (timezone.kind.equals("VTIMEZONE")) {
                represented.add(timezoneId(timezone.text));
            }
        }
        // A zone is appended only if its TZID is not already present, so no TZID is defined twice.
        for (Map.Entry<String, String> timezone : combinedZones.entrySet()) {
            if (represented.add(timezone.getKey())) {
                allZones += timezone.getValue();
            }
        }
        AndroidCalendarProjection.Event edited = AndroidCalendarProjection.project(
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n" + allZones + editedText
                + "END:VCALENDAR\r\n", CalendarParsingContext.zone().getId(), Set.of()).events().stream()
                    .filter(candidate -> candidate.originalStart() == null).findFirst().orElseThrow(
                        CalendarFileCodec::invalid);
        AndroidCalendarProjection.Event nativeProjection = AndroidCalendarProjection.project(payload.master,
            CalendarParsingContext.zone().getId(), Set.of()).events().stream()
                .filter(candidate -> candidate.originalStart() == null).findFirst()
                .orElseThrow(CalendarFileCodec::invalid);
        // Take over the native DTEND when the projected end zones disagree.
        if (!AndroidCalendarOriginalComposer.sameNativeZone(
            (String) edited.values().get("eventEndTimezone"),
            (String) nativeProjection.values().get("eventEndTimezone"))) {
            // A native DTEND is required once its end zone is to be adopted.
            String nativeEnd = topLevelProperty(nativeParts.stream()
                .filter(part -> part.kind.equals("VEVENT")).findFirst().orElseThrow(CalendarFileCodec::invalid)
                .text, "DTEND");
            if (nativeEnd == null) {
                throw invalid();
            }
            String oldEnd = topLevelProperty(editedText, "DTEND");
            if (oldEnd == null) {
                oldEnd = topLevelProperty(editedText, "DURATION");
            }
            // DURATION is removed too, so the event keeps a single end property.
            editedText = withoutEventProperties(editedText, Set.of("DTEND", "DURATION"));
            editedText = appendEventProperties(editedText,
                mergePropertyParameters(oldEnd, nativeEnd, Set.of("TZID", "VALUE")) + "\r\n");
        }
        return new ComponentEdit(editedText, combinedZones);
    }

    /**
     * All-day keys are normalized to the UTC day so they compare with keys computed from the
     * stored event; later duplicates overwrite earlier ends.
     */
    private static Map<Long, Long> nativeDateKeys(String calendar, String property, boolean allDay, ZoneId zone) {
        LinkedHashMap<Long, Long> keys = new LinkedHashMap<>();
        CalDavEventReader.recurrenceDates(calendar, property, zone, true).forEach((start, end) -> keys.put(allDay
            ? CalendarDates.dayInUtc(start, zone.getId()) : start, end));
        return keys;
    }

    private static String nativeDateProperties(String name, String original, String allZones, CalendarEventInfo oldExact,
        ZoneId oldZone, CalendarEventInfo effective, ZoneId effectiveZone, Map<Long, Long> desiredDates,
        Set<Long> matchedDates, Set<Long> nativeChildStarts) {
        List<PhysicalProperty> original_ = physicalProperties(original).stream()
            .filter(property -> property.depth == 1 && property.name.equalsIgnoreCase(name)).toList();
        DatePropertyGroups groups = new DatePropertyGroups();
        HashSet<Long> matched = new HashSet<>();
        HashMap<LocalDate, List<Long>> effectiveByLocalDate = new HashMap<>();
        // Only needed when the all-day flag changes; this map groups desired keys by calendar day
        // for the fallback match below.
        if (oldExact.isAllDay() != effective.isAllDay()) {
            for (long effectiveDate : desiredDates.keySet()) {
                // All-day keys are UTC midnights, so they are read back in UTC; timed keys use the
                // event zone.
                effectiveByLocalDate.computeIfAbsent(Instant.ofEpochMilli(effectiveDate).atZone(
                    effective.isAllDay() ? ZoneOffset.UTC : effectiveZone).toLocalDate(),
                    ignored -> new ArrayList<>()).add(effectiveDate);
            }
        }
        for (PhysicalProperty property : original_) {
            for (String token : property.value.split(",", -1)) {
                Map<Long, Long> old = CalDavEventReader.recurrenceDates("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
                    + "PRODID:-//MOrga//Calendar//DE\r\n" + allZones + "BEGIN:VEVENT\r\n" + property.header + ":"
                    + token + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", name, oldZone, true);
                // Each comma-separated token is parsed on its own and must yield exactly one
                // occurrence.
                if (old.size() != 1) {
                    throw invalid();
                }
                Map.Entry<Long, Long> occurrence = old.entrySet().iterator().next();
                long oldKey = oldExact.isAllDay()
                    ? CalendarDates.dayInUtc(occurrence.getKey(), oldZone.getId()) : occurrence.getKey();
                List<Long> targetKeys = new ArrayList<>();
                if (desiredDates.containsKey(oldKey)) {
                    targetKeys.add(oldKey);
                } else if (oldExact.isAllDay() != effective.isAllDay()) {
                    LocalDate oldDay = Instant.ofEpochMilli(occurrence.getKey()).atZone(oldZone).toLocalDate();
                    targetKeys.addAll(effectiveByLocalDate.getOrDefault(oldDay, Collections.emptyList()));
                }
                for (long entryKey : targetKeys) {
                    // Timed PERIOD values are kept when a native child or exclusion still claims the start.
                    boolean preserveNativeProjection = token.contains("/") && !effective.isAllDay()
                        && oldKey == entryKey && (nativeChildStarts.contains(entryKey)
                        || matchedDates.contains(entryKey));
                    // The raw header and token are reused verbatim only if the all-day flag and
                    // key are unchanged and the token is not a dropped period. The value must also
                    // be in UTC, carry a TZID, or have a zone that did not change. A floating
                    // value would otherwise move to a different instant.
                    boolean unchanged = oldExact.isAllDay() == effective.isAllDay()
                        && oldKey == entryKey && (!token.contains("/") || preserveNativeProjection)
                        && (effective.isAllDay() || token.split("/", 2)[0].endsWith("Z")
                        || !ICalendarInvitationParser.parameter(property.header, "TZID").isBlank()
                        || oldZone.equals(effectiveZone));
                    String emittedHeader;
                    String emittedValue;
                    if (unchanged) {
                        emittedHeader = property.header;
                        emittedValue = token;
                    } else {
                        String valueType = preserveNativeProjection ? "PERIOD"
                            : effective.isAllDay() ? "DATE" : "DATE-TIME";
                        TemporalAccessor start = effective.isAllDay()
                            ? Instant.ofEpochMilli(entryKey).atZone(ZoneOffset.UTC).toLocalDate()
                            : Instant.ofEpochMilli(entryKey);
                        DateTimeFormatter format = effective.isAllDay()
                            ? DateTimeFormatter.BASIC_ISO_DATE : UTC;
                        emittedValue = format.format(start);
                        if (preserveNativeProjection) {
                            // Throws if the parsed occurrence has no end.
                            emittedValue += "/" + UTC.format(Instant.ofEpochMilli(
                                Objects.requireNonNull(occurrence.getValue())));
                        }
                        String edited = mergePropertyParameters(property.header + ":" + property.value,
                            name + ";VALUE=" + valueType + ":" + emittedValue, Set.of("VALUE", "TZID"));
                        emittedHeader = edited.substring(0, ICalendarInvitationParser.valueSeparator(edited));
                    }
                    groups.add(emittedHeader, emittedValue);
                    matched.add(entryKey);
                }
            }
        }
        for (long date : desiredDates.keySet()) {
            if (matched.contains(date)) {
                continue;
            }
            TemporalAccessor start = effective.isAllDay()
                ? Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC).toLocalDate()
                : Instant.ofEpochMilli(date);
            DateTimeFormatter format = effective.isAllDay()
                ? DateTimeFormatter.BASIC_ISO_DATE : UTC;
            String value = format.format(start);
            // The original header is used as a template only when the event had exactly one such
            // property; with none or several there is no template.
            String edited = mergePropertyParameters(
                original_.size() == 1 ? original_.get(0).header + ":" + original_.get(0).value : null,
                name + ";VALUE=" + (effective.isAllDay() ? "DATE" : "DATE-TIME") + ":" + value, Set.of("VALUE", "TZID"));
            String header = edited.substring(0, ICalendarInvitationParser.valueSeparator(edited));
            groups.add(header, value);
        }
        StringBuilder rendered = new StringBuilder();
        // One line per distinct header, values comma-joined. Lines are not folded here; the caller
        // folds the whole component afterwards.
        groups.values.forEach((header, values) -> rendered.append(header).append(':').append(String.join(",", values))
            .append("\r\n"));
        return rendered.toString();
    }

    /** Edits, removes and adds display reminders of one VEVENT while retaining its raw fields. */
    public static String editOriginalDisplayReminders(String input, DocumentComponent identity,
        List<OriginalReminderChange> changes, ZoneId zone) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int selected = identities.indexOf(identity);
        if (selected < 0) {
            throw invalid();
        }
        AndroidCalendarProjection.Resource projected = AndroidCalendarProjection.project(input, zone.getId(),
            Set.of());
        // For an override any projected event with that identity matches; for the master only the
        // non-override projection.
        AndroidCalendarProjection.Event oldEvent = projected.events().stream()
            .filter(candidate -> candidate.original().equals(identity) && (!identity.recurrenceId().isEmpty()
                || candidate.originalStart() == null))
            .findFirst().orElseThrow(CalendarFileCodec::invalid);
        LinkedHashMap<Integer, Integer> replacements = new LinkedHashMap<>();
        ArrayList<Integer> insertions = new ArrayList<>();
        List<Integer> oldMinutes = oldEvent.reminders().stream()
            .map(reminder -> reminder.minutes()).toList();
        // A null previous value means insertion. Otherwise the previous value must be an existing
        // reminder and may be changed only once. A null new value removes it.
        for (OriginalReminderChange change : changes) {
            if (change.previousMinutes() == null) {
                insertions.add(change.minutes());
            } else if (!oldMinutes.contains(change.previousMinutes())
                || replacements.containsKey(change.previousMinutes())) {
                throw invalid();
            } else {
                replacements.put(change.previousMinutes(), change.minutes());
            }
        }
        ArrayList<Integer> expectedMinutes = new ArrayList<>();
        for (Integer value : oldMinutes) {
            Integer selectedValue = replacements.containsKey(value) ? replacements.get(value) : value;
            if (selectedValue != null) {
                expectedMinutes.add(selectedValue);
            }
        }
        expectedMinutes.addAll(insertions);
        // Results that would duplicate a reminder, e.g. inserting 10 when 10 exists, are rejected.
        if (new HashSet<>(expectedMinutes).size() != expectedMinutes.size()) {
            throw invalid();
        }
        // Validation still runs for an empty change list; only then is the input returned
        // untouched.
        if (changes.isEmpty()) {
            return input;
        }
        PhysicalEvent physical = physicalEvents(input).get(selected);
        String component = input.substring(physical.start, physical.end);
        List<PhysicalComponent> oldSpans = physicalComponents(component).stream()
            .filter(candidate -> candidate.kind.equals("VALARM")).toList();
        // VALARM blocks are assumed to pair with the projected reminders by position, so the
        // counts must agree.
        if (oldSpans.size() != oldMinutes.size()) {
            throw invalid();
        }
        StringBuilder edited = new StringBuilder(component);
        // Walk backwards so earlier alarm offsets stay valid.
        for (int index = oldSpans.size() - 1; index >= 0; index--) {
            Integer old = oldMinutes.get(index);
            if (!replacements.containsKey(old) || Objects.equals(old, replacements.get(old))) {
                continue;
            }
            PhysicalComponent span = oldSpans.get(index);
            // A null replacement deletes the whole alarm block.
            String replacement = replacements.get(old) == null ? ""
                : replaceAlarmTrigger(component.substring(span.start, span.end), replacements.get(old));
            edited.replace(span.start, span.end, replacement);
        }
        // New alarms use the component's own line ending.
        String newline = component.contains("\r\n") ? "\r\n" : component.contains("\n") ? "\n" : "\r";
        int endAlarm = edited.toString().toUpperCase(Locale.ROOT).lastIndexOf("END:VEVENT");
        for (Integer minutes : insertions) {
            String alarm = "BEGIN:VALARM" + newline
                + "ACTION:DISPLAY" + newline + "DESCRIPTION:Reminder" + newline
                + "TRIGGER:-PT" + minutes + "M" + newline + "END:VALARM" + newline;
            edited.insert(endAlarm, alarm);
            // Advancing the offset keeps insertions in list order.
            endAlarm += alarm.length();
        }
        String updated = input.substring(0, physical.start) + edited + input.substring(physical.end);
        // The result is projected again and its reminder set must equal the expected one.
        if (!originalDocumentComponents(updated).equals(identities)
            || !new HashSet<>(AndroidCalendarProjection.project(updated, zone.getId(), Set.of()).events().stream()
                .filter(candidate -> candidate.original().equals(identity)
                    && (!identity.recurrenceId().isEmpty() || candidate.originalStart() == null)).findFirst()
                .orElseThrow(CalendarFileCodec::invalid).reminders().stream()
                .map(reminder -> reminder.minutes()).toList()).equals(new HashSet<>(expectedMinutes))) {
            throw invalid();
        }
        return updated;
    }

    private static String replaceAlarmTrigger(String alarm, int minutes) {
        return replaceComponentProperty(alarm, "TRIGGER", "-PT" + minutes + "M", false);
    }

    public static String editOriginalEventStatus(String input, DocumentComponent identity, String status)
        throws Exception {
        // Only these three values, matched case-sensitively, are accepted.
        if (!Set.of("CONFIRMED", "TENTATIVE", "CANCELLED").contains(status)) {
            throw invalid();
        }
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int selected = identities.indexOf(identity);
        if (selected < 0) {
            throw invalid();
        }
        List<PhysicalEvent> physical = physicalEvents(input);
        PhysicalEvent span = physical.get(selected);
        String component = input.substring(span.start, span.end);
        String oldStatus = propertyValue(
            topLevelProperty(ICalendarInvitationParser.unfold(component), "STATUS"));
        // Setting the same status, or CONFIRMED on an event without STATUS, is a no-op; CANCELLED
        // always goes through the cancellation path.
        if (status.equals("CANCELLED") || status.equalsIgnoreCase(oldStatus)
            || (oldStatus.isEmpty() && status.equals("CONFIRMED"))) {
            if (status.equals("CANCELLED")) {
                // The byte-order mark is stripped for parsing only.
                int sequence = readCalendarObject(calendarComponents(input.startsWith("\uFEFF")
                    ? input.substring(1) : input)).get(selected).event.getSequence();
                String marker = propertyValue(topLevelProperty(ICalendarInvitationParser.unfold(component),
                    "X-MORGA-CANCEL"));
                // Already cancelled at this sequence.
                if (oldStatus.equalsIgnoreCase("CANCELLED")
                    && marker.startsWith(sequence + "/")) {
                    return input;
                }
                return cancelOriginalComponent(input, identity, sequence,
                    new Cancellation(sequence, UTC.format(originalEditNow()), ""));
            }
            return input;
        }
        String replaced = replaceComponentProperty(component, "STATUS", status, true);
        // Leaving cancellation also removes the cancel marker.
        replaced = replaceComponentProperty(replaced, "X-MORGA-CANCEL",
            null, true);
        String updated = input.substring(0, span.start) + replaced + input.substring(span.end);
        if (!originalDocumentComponents(updated).equals(identities)) {
            throw invalid();
        }
        return updated;
    }

    /**
     * Splits text into logical properties; CR, LF and CRLF each end a line. BEGIN lines are
     * recorded at the outer depth and END lines at the inner one. A VEVENT's own properties are
     * therefore at depth 1 and nested VALARM ones at depth 2.
     */
    private static List<PhysicalProperty> physicalProperties(String component) {
        ArrayList<PhysicalProperty> properties = new ArrayList<>();
        int depth = 0;
        int offset = 0;
        while (offset < component.length()) {
            int nameStart = offset;
            while (offset < component.length() && component.charAt(offset) != '\r'
                    && component.charAt(offset) != '\n') {
                offset++;
            }
            int nameEnd = offset;
            if (offset < component.length()) {
                offset++;
                if (component.charAt(offset - 1) == '\r' && offset < component.length()
                        && component.charAt(offset) == '\n') {
                    offset++;
                }
            }
            // Holds only the first physical line's terminator.
            String newline = component.substring(nameEnd, offset);
            int valueEnd = offset;
            // Continuation lines start with a space or tab.
            while (offset < component.length()
                    && (component.charAt(offset) == ' ' || component.charAt(offset) == '\t')) {
                while (offset < component.length() && component.charAt(offset) != '\r'
                        && component.charAt(offset) != '\n') {
                    offset++;
                }
                if (offset < component.length()) {
                    offset++;
                    if (component.charAt(offset - 1) == '\r' && offset < component.length()
                            && component.charAt(offset) == '\n') {
                        offset++;
                    }
                }
                valueEnd = offset;
            }
            String logical = ICalendarInvitationParser.unfold(component.substring(nameStart, valueEnd));
            int separator = ICalendarInvitationParser.valueSeparator(logical);
            // A line without a value separator gets an empty name, header and value.
            String name = separator > 0 ? logical.substring(0, separator).split(";", 2)[0] : "";
            String header = separator > 0 ? logical.substring(0, separator) : "";
            String value = separator > 0 ? logical.substring(separator + 1).stripTrailing() : "";
            properties.add(new PhysicalProperty(name, header, value, depth, nameStart, valueEnd, newline));
            if (name.equalsIgnoreCase("END")) {
                depth--;
            }
            if (name.equalsIgnoreCase("BEGIN")) {
                depth++;
            }
        }
        return properties;
    }

    /** Collects distinct date tokens per property header, bounded in total size. */
    private static final class DatePropertyGroups {
        long characters;
        final Map<String, Set<String>> values = new LinkedHashMap<>();

        void add(String header, String value) {
            Set<String> seen = values.computeIfAbsent(header, ignored -> {
                // Header cost includes the colon and CRLF; each value adds one for its comma.
                characters += header.length() + 3L;
                return new LinkedHashSet<>();
            });
            // Duplicate tokens are stored and counted once.
            if (seen.add(value)) {
                characters += value.length() + 1L;
            }
            // The cap is 64 × 1024 × 1024 characters of rendered output.
            if (characters > 67108864L) {
                throw invalid();
            }
        }
    }
}
