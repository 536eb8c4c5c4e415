package de.teltedex.caldavmail.protocol;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads and rewrites the original iCalendar text of stored events, keeping untouched parts as they
 * were written.
 */
public final class CalendarFileCodec {
    /**
     * UTC date-time with second precision and a literal Z, as used in UNTIL and RECURRENCE-ID
     * values.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);

    public static OriginalSeriesBoundary originalFollowingSplitBoundary(String input, DocumentComponent identity,
            String shortenedRule) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        // The identity must name a series master, meaning it has no RECURRENCE-ID. Events are read
        // in the same order as the identities, so the index is reused.
        if (index < 0 || !identity.recurrenceId().isEmpty() || shortenedRule == null) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        List<FileEvent> events = readCalendarObject(components);
        FileEvent master = events.get(index);
        String previousRule = master.event.getRecurrenceRule().toUpperCase(Locale.ROOT);
        String shortenedRuleUpper = shortenedRule.toUpperCase(Locale.ROOT);
        validateRule(previousRule);
        validateRule(shortenedRuleUpper);
        Map<String, String> previous = CalDavEventReader.recurrenceRule(previousRule);
        Map<String, String> next = CalDavEventReader.recurrenceRule(shortenedRuleUpper);
        // Apart from where the series ends, the shortened rule must describe the same recurrence.
        // Explicit default WKST and INTERVAL values compare equal to omitted ones.
        if (!followingRuleShape(previous).equals(followingRuleShape(next))) {
            throw invalid();
        }

        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        String nativeSet = masterExpansionSource(components, index);
        List<Long> visible = CalDavEventReader.expandLocal(master.event, nativeSet, List.of(),
                        master.event.getStartEpochMillis(), Long.MAX_VALUE).stream()
                .map(CalendarEventInfo::getStartEpochMillis).sorted().toList();
        long cut;
        if (previous.containsKey("COUNT")) {
            // A missing or zero COUNT in the new rule is rejected by the check below.
            int count = Integer.parseInt(next.getOrDefault("COUNT", "0"));
            if (next.containsKey("UNTIL") || count <= 0
                    || count >= Integer.parseInt(previous.get("COUNT")) || count >= visible.size()) {
                throw invalid();
            }
            // Keeping COUNT occurrences leaves visible[0..count-1]. With COUNT=3 the cut is
            // visible[3], the fourth start.
            cut = visible.get(count);
            HashSet<Long> candidates = new HashSet<>();
            candidates.add(cut);
            for (int i = 0; i < identities.size(); i++) {
                DocumentComponent key = identities.get(i);
                if (key.uid().equals(identity.uid()) && !key.recurrenceId().isEmpty()) {
                    long original = CalDavEventReader.parseCalendarInstant(
                                    events.get(i).event.getRecurrenceId(), zone)
                            .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
                    // An override whose original time is not an expanded start but falls between
                    // visible[count-1] and visible[count] makes the boundary ambiguous. It adds a
                    // second candidate and the split is rejected.
                    int position = Collections.binarySearch(visible, original);
                    int before = position >= 0 ? position : -position - 1;
                    if (original >= master.event.getStartEpochMillis() && before == count) {
                        candidates.add(original);
                    }
                }
            }
            // Exactly one position may mark the cut. Overrides at the cut itself collapse into the
            // same set entry.
            if (candidates.size() != 1) {
                throw invalid();
            }
        } else {
            String until = next.getOrDefault("UNTIL", "");
            if (next.containsKey("COUNT") || (master.event.isAllDay()
                    ? !until.matches("[0-9]{8}") : !until.matches("[0-9]{8}T[0-9]{6}Z"))) {
                throw invalid();
            }
            Instant inclusive = CalDavEventReader.parseCalendarInstant(until, zone)
                    .orElseThrow(CalendarFileCodec::invalid);
            if (master.event.isAllDay()) {
                // An all-day UNTIL is inclusive of its date, so the first excluded occurrence
                // starts on the following day in the master's zone.
                cut = inclusive.atZone(zone).plusDays(1).toInstant().toEpochMilli();
            } else {
                // UNTIL has second precision, so the cut is the earliest instant after it. The
                // shortened rule must therefore end exactly one second before the first dropped
                // occurrence (or override) for the check below to pass.
                cut = Math.addExact(inclusive.toEpochMilli(), 1000);
            }
            if (previous.containsKey("UNTIL")) {
                Instant previousEnd = CalDavEventReader
                        .parseCalendarInstant(previous.get("UNTIL"), zone)
                        .orElseThrow(CalendarFileCodec::invalid);
                if (!inclusive.isBefore(previousEnd)) {
                    throw invalid();
                }
            }
            boolean explicit = false;
            for (int i = 0; i < identities.size(); i++) {
                DocumentComponent key = identities.get(i);
                if (key.uid().equals(identity.uid()) && !key.recurrenceId().isEmpty()
                        && CalDavEventReader.parseCalendarInstant(
                                events.get(i).event.getRecurrenceId(), zone)
                                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli() == cut) {
                    explicit = true;
                }
            }
            // The cut must be a real start of the series, either expanded or an override of that
            // original time.
            if (Collections.binarySearch(visible, cut) < 0 && !explicit) {
                throw invalid();
            }
        }
        if (cut <= master.event.getStartEpochMillis()) {
            throw invalid();
        }
        // All-day boundaries are written as a local DATE. Timed boundaries are written in UTC.
        String recurrence = master.event.isAllDay()
                ? DateTimeFormatter.BASIC_ISO_DATE.format(
                        Instant.ofEpochMilli(cut).atZone(zone).toLocalDate())
                : UTC.format(Instant.ofEpochMilli(cut));
        return originalSeriesBoundary(input, identity, recurrence, zone.getId());
    }

    /**
     * Copies the rule, so the caller's map is left unchanged.
     */
    private static Map<String, String> followingRuleShape(Map<String, String> rule) {
        HashMap<String, String> shape = new HashMap<>(rule);
        shape.remove("COUNT");
        shape.remove("UNTIL");
        shape.putIfAbsent("WKST", "MO");
        shape.putIfAbsent("INTERVAL", "1");
        return shape;
    }

    /**
     * eventIndex counts VEVENTs only. All VTIMEZONEs are included so that TZID references resolve.
     */
    private static String masterExpansionSource(List<Component> components, int eventIndex) {
        String zones = components.stream()
                .filter(component -> component.kind.equals("VTIMEZONE"))
                .map(Component::text).collect(Collectors.joining());
        String event = components.stream().filter(component -> component.kind.equals("VEVENT"))
                .toList().get(eventIndex).text;
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + zones + event + "END:VCALENDAR\r\n";
    }

    public static OriginalSeriesBoundary originalSeriesBoundary(String input, DocumentComponent identity,
            String recurrenceId, String recurrenceZone) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int masterIndex = identities.indexOf(identity);
        if (masterIndex < 0 || !identity.recurrenceId().isEmpty() || recurrenceId == null) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        List<FileEvent> parsed = readCalendarObject(components);
        FileEvent master = parsed.get(masterIndex);
        boolean allDay = master.event.isAllDay();
        if ((master.event.getRecurrenceRule().isBlank()
                && master.recurrenceProperties.isBlank())
                || (allDay ? !recurrenceId.matches("[0-9]{8}")
                : !recurrenceId.matches("[0-9]{8}T[0-9]{6}Z?"))) {
            throw invalid();
        }
        ZoneId zone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        ZoneId boundaryZone = allDay || recurrenceZone == null || recurrenceZone.isBlank()
                ? zone : CalendarTimeZones.resolve(recurrenceZone);
        long start = CalDavEventReader.parseCalendarInstant(recurrenceId, boundaryZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        if (start < master.event.getStartEpochMillis()) {
            throw invalid();
        }
        List<PhysicalEvent> spans = physicalEvents(input);
        PhysicalEvent masterSpan = spans.get(masterIndex);
        // Spans are offsets into the unstripped input, so the BOM is not removed here.
        String physicalMaster = input.substring(masterSpan.start, masterSpan.end);
        String zones = components.stream().filter(component -> component.kind.equals("VTIMEZONE"))
                .map(Component::text).collect(Collectors.joining());
        String positive = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + zones + withoutEventProperties(
                        ICalendarInvitationParser.unfold(physicalMaster), Set.of("EXDATE"))
                + "END:VCALENDAR\r\n";

        ArrayList<DocumentComponent> before = new ArrayList<>();
        ArrayList<DocumentComponent> after = new ArrayList<>();
        boolean explicit = false;
        for (int i = 0; i < identities.size(); i++) {
            DocumentComponent key = identities.get(i);
            if (!key.uid().equals(identity.uid()) || key.recurrenceId().isEmpty()) {
                continue;
            }
            CalendarEventInfo event = parsed.get(i).event;
            long original = CalDavEventReader
                    .parseCalendarInstant(event.getRecurrenceId(), zone)
                    .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
            (original < start ? before : after).add(key);
            if (original == start) {
                explicit = true;
            }
        }
        // Without an override at the boundary, an occurrence must start exactly there; the window
        // [start, start+1) admits only that instant.
        if (!explicit && CalDavEventReader.expandLocal(master.event, positive, List.of(),
                start, Math.addExact(start, 1)).stream()
                .noneMatch(event -> event.getStartEpochMillis() == start)) {
            throw invalid();
        }
        if (!CalDavEventReader.canExpandRuleBefore(master.event, start)) {
            throw unsupportedRecurrence();
        }
        // Counts occurrences from the master start up to the boundary. Unlike the checks above, it
        // passes an empty native set.
        int generated = CalDavEventReader.expandLocal(master.event, "", List.of(),
                master.event.getStartEpochMillis(), start).size();

        ArrayList<OriginalSeriesDatePartition> properties = new ArrayList<>();
        for (PhysicalProperty property : physicalProperties(physicalMaster)) {
            // Only properties directly on the VEVENT count, not those in nested components.
            if (property.depth != 1
                    || !Set.of("RDATE", "EXDATE").contains(property.name.toUpperCase(Locale.ROOT))) {
                continue;
            }
            String name = property.name.toUpperCase(Locale.ROOT);
            ArrayList<String> earlier = new ArrayList<>();
            ArrayList<String> later = new ArrayList<>();
            // The -1 limit keeps empty tokens, so a trailing comma fails the single-date check
            // instead of vanishing.
            for (String token : property.value.split(",", -1)) {
                // Each token is resolved in a small calendar carrying the zones, so its TZID
                // parameter still resolves.
                Map<Long, Long> dates = CalDavEventReader.recurrenceDates(
                        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                                + zones + "BEGIN:VEVENT\r\n" + property.header + ":" + token
                                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
                        name, zone, true);
                if (dates.size() != 1) {
                    throw invalid();
                }
                (dates.keySet().iterator().next() < start ? earlier : later).add(token);
            }
            properties.add(new OriginalSeriesDatePartition(name, property.header,
                    physicalMaster.substring(property.start, property.end),
                    List.copyOf(earlier), List.copyOf(later)));
        }
        return new OriginalSeriesBoundary(start, generated, List.copyOf(before),
                List.copyOf(after), List.copyOf(properties));
    }

    public static String restoreOriginalOccurrence(String input, DocumentComponent identity,
            String recurrenceId, String recurrenceZone) throws Exception {
        // Its result is discarded, so this call only matters through any exception it throws
        // before anything is rewritten.
        excludeOriginalOccurrence(input, identity, recurrenceId, recurrenceZone, true);
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        FileEvent master = readCalendarObject(calendarComponents(input.startsWith("\ufeff")
                ? input.substring(1) : input)).get(index);
        boolean allDay = master.event.isAllDay();
        ZoneId masterZone = CalendarTimeZones.resolve(master.event.getTimeZoneId());
        ZoneId targetZone = allDay || recurrenceZone.isBlank()
                ? masterZone : CalendarTimeZones.resolve(recurrenceZone);
        long target = CalDavEventReader.parseCalendarInstant(recurrenceId, targetZone)
                .orElseThrow(CalendarFileCodec::invalid).toEpochMilli();
        PhysicalEvent span = physicalEvents(input).get(index);
        String component = input.substring(span.start, span.end);
        List<PhysicalProperty> properties = physicalProperties(component);
        // Walks the properties from last to first so that splicing one property's text never
        // shifts the offsets of the properties still to be visited.
        for (int i = properties.size() - 1; i >= 0; i--) {
            PhysicalProperty property = properties.get(i);
            if (property.depth != 1 || !property.name.equalsIgnoreCase("EXDATE")) {
                continue;
            }
            String timeZone = ICalendarInvitationParser.parameter(property.header, "TZID");
            ZoneId zone = timeZone.isBlank() ? masterZone
                    : ICalendarInvitationParser.zone(timeZone, input);
            String type = ICalendarInvitationParser.parameter(property.header, "VALUE");
            ArrayList<String> remaining = new ArrayList<>();
            boolean changed = false;
            for (String token : property.value.split(",", -1)) {
                if (allDay != token.matches("[0-9]{8}")) {
                    throw invalid();
                }
                Map<Long, Long> dates = CalDavEventReader.recurrenceDates(
                        "EXDATE" + (type.isBlank() ? "" : ";VALUE=" + type) + ":" + token,
                        "EXDATE", zone, true);
                if (dates.size() != 1) {
                    throw invalid();
                }
                // All-day tokens match on their exact text. Timed tokens match on the resolved
                // instant, so the same moment written in another zone or in UTC is also removed.
                if (allDay ? token.equals(recurrenceId) : dates.containsKey(target)) {
                    changed = true;
                } else {
                    remaining.add(token);
                }
            }
            if (changed) {
                // When every token is removed, the whole EXDATE line is dropped instead of leaving
                // an empty value.
                String replacement = remaining.isEmpty() ? ""
                        : fold(new StringBuilder(property.header + ":"
                        + String.join(",", remaining) + "\r\n"));
                // fold emits CRLF, so the property's own line ending is restored to keep the
                // surrounding text consistent.
                if (!replacement.isEmpty() && !property.ending.equals("\r\n")) {
                    replacement = replacement.replace("\r\n", property.ending);
                }
                component = component.substring(0, property.start) + replacement
                        + component.substring(property.end);
            }
        }
        String result = input.substring(0, span.start) + component + input.substring(span.end);
        // The rewrite must leave the set and order of component identities unchanged.
        if (!originalDocumentComponents(result).equals(identities)) {
            throw invalid();
        }
        return result;
    }

    public static String cancelOriginalComponent(String input, DocumentComponent identity,
            int expectedSequence, Cancellation cancellation) throws Exception {
        List<DocumentComponent> identities = originalDocumentComponents(input);
        int index = identities.indexOf(identity);
        if (index < 0 || cancellation.sequence < expectedSequence
                || !cancellation.stamp.matches("[0-9]{8}T[0-9]{6}Z")) {
            throw invalid();
        }
        List<Component> components = calendarComponents(input.startsWith("\ufeff") ? input.substring(1) : input);
        FileEvent event = readCalendarObject(components).get(index);
        // The stored SEQUENCE must equal the expected one, so a cancellation built against an
        // older state of the event is rejected.
        if (event.event.getSequence() != expectedSequence) {
            throw invalid();
        }
        PhysicalEvent span = physicalEvents(input).get(index);
        String component = cancellationFields(input.substring(span.start, span.end), cancellation);
        String result = input.substring(0, span.start) + component + input.substring(span.end);
        if (!originalDocumentComponents(result).equals(identities)) {
            throw invalid();
        }
        return result;
    }

    private static String cancellationFields(String raw, Cancellation cancellation) {
        if (cancellation.sequence < 0 || (!cancellation.stamp.isEmpty()
                && !cancellation.stamp.matches("[0-9]{8}T[0-9]{6}Z"))) {
            throw invalid();
        }
        String status = topLevelProperty(ICalendarInvitationParser.unfold(raw), "STATUS");
        // Reuses the existing STATUS name and parameters text so its spelling survives. Otherwise
        // a plain STATUS is written.
        String statusName = status == null ? "STATUS"
                : status.substring(0, ICalendarInvitationParser.valueSeparator(status));
        String withoutStatus = withoutEventProperties(ICalendarInvitationParser.unfold(raw),
                Set.of("STATUS", "X-MORGA-CANCEL"));
        StringBuilder result = new StringBuilder();
        int depth = 0;
        for (String line : withoutStatus.split("\r\n")) {
            // Depth rises before the checks and falls after them, so BEGIN:VEVENT and END:VEVENT
            // are both at depth 1 and nested components sit deeper.
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                ++depth;
            }
            int separator = ICalendarInvitationParser.valueSeparator(line);
            // Only depth-1 COMMENTs flagged X-MORGA-CANCELLATION=TRUE are replaced, so nested or
            // foreign comments stay. Repeated cancellation therefore leaves exactly one such
            // comment.
            boolean owned = depth == 1 && separator > 0
                    && line.substring(0, separator).split(";", 2)[0].equalsIgnoreCase("COMMENT")
                    && ICalendarInvitationParser.parameter(line.substring(0, separator),
                    "X-MORGA-CANCELLATION").equalsIgnoreCase("TRUE");
            if (!owned) {
                result.append(line).append("\r\n");
            }
            if (depth == 1 && line.equalsIgnoreCase("BEGIN:VEVENT")) {
                result.append("COMMENT;X-MORGA-CANCELLATION=TRUE:")
                        .append(originalExportText(cancellation.comment)).append("\r\n");
            }
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                --depth;
            }
        }
        // Produces STATUS:CANCELLED plus X-MORGA-CANCEL as sequence/stamp, for example 3/ followed
        // by the stamp. The stamp may be empty here, unlike in cancelOriginalComponent.
        return fold(new StringBuilder(appendEventProperties(result.toString(),
                statusName + ":CANCELLED\r\nX-MORGA-CANCEL:" + cancellation.sequence + "/"
                        + cancellation.stamp + "\r\n")));
    }

    public static RawExport exportOriginalDocuments(List<OriginalExportPart> parts) throws Exception {
        if (parts.isEmpty()) {
            return new RawExport("", 0);
        }
        int[] parent = new int[parts.size()];
        LinkedHashMap<List<String>, Integer> documents = new LinkedHashMap<>();
        LinkedHashMap<List<String>, Integer> uids = new LinkedHashMap<>();
        HashMap<OriginalExportPart, ZoneId> contexts = new HashMap<>();
        for (int i = 0; i < parts.size(); i++) {
            parent[i] = i;
            OriginalExportPart part = parts.get(i);
            // A blank document id is rejected, since it would merge unrelated parts.
            if (part.documentId == null || part.documentId.isBlank()) {
                throw invalid();
            }
            ZoneId context = part.interpretationTimeZone.isEmpty()
                    ? CalendarParsingContext.zone()
                    : requireDefaultTimeZone(part.interpretationTimeZone);
            contexts.put(part, context);
            // Parts are merged when they share a document id, or a UID, under the same
            // interpretation zone. Every key includes the zone id, so each group has exactly one
            // zone and its first part's context applies to all.
            Integer previous = documents.putIfAbsent(
                    List.of(part.documentId, context.getId()), i);
            if (previous != null) {
                parent[exportRoot(parent, i)] = exportRoot(parent, previous);
            }
            for (OriginalExportSelection selection : part.selected) {
                // A standalone UID takes precedence over the component's own UID for grouping.
                previous = uids.putIfAbsent(List.of(selection.standaloneUid.isEmpty()
                        ? selection.component.uid() : selection.standaloneUid,
                        context.getId()), i);
                if (previous != null) {
                    parent[exportRoot(parent, i)] = exportRoot(parent, previous);
                }
            }
        }
        LinkedHashMap<Integer, List<OriginalExportPart>> groups = new LinkedHashMap<>();
        for (int i = 0; i < parts.size(); i++) {
            groups.computeIfAbsent(exportRoot(parent, i), unused -> new ArrayList<>())
                    .add(parts.get(i));
        }
        StringBuilder result = new StringBuilder();
        int count = 0;
        for (List<OriginalExportPart> group : groups.values()) {
            RawExport exported = CalendarParsingContext.with(contexts.get(group.get(0)),
                    () -> exportOriginalGroup(group));
            String text = exported.icalendar;
            if (result.length() > 0) {
                result.append("\r\n");
                // A byte order mark is kept only at the very start of the combined text.
                if (text.startsWith("\uFEFF")) {
                    text = text.substring(1);
                }
            }
            result.append(text);
            count += exported.eventCount;
        }
        return new RawExport(result.toString(), count);
    }

    // Union-find root lookup with path halving.
    private static int exportRoot(int[] parents, int index) {
        while (parents[index] != index) {
            parents[index] = parents[parents[index]];
            index = parents[index];
        }
        return index;
    }
}
