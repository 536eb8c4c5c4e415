package de.teltedex.caldavmail.protocol;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class CalendarFileCodec {
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /**
     * Edits a depth-1 property only. A null value removes it; a duplicate property is rejected;
     * the old name, parameters and line ending are kept.
     */
    private static String replaceComponentProperty(String component, String name, String value, boolean optional) {
        var properties = physicalProperties(component);
        var matching = properties.stream().filter(p -> p.depth == 1 && p.name.equalsIgnoreCase(name)).toList();
        if (matching.size() > 1) throw invalid();
        if (!matching.isEmpty()) {
            var old = matching.get(0);
            return component.substring(0, old.start)
                    + (value == null ? "" : old.header + ":" + value + old.ending)
                    + component.substring(old.end);
        }
        int insertion = properties.stream().filter(p -> p.depth == 1 && p.name.equalsIgnoreCase("END"))
                .mapToInt(p -> p.start).findFirst().orElse(-1);
        // The line ending follows the component: CRLF first, then LF, otherwise CR.
        String ending = component.contains("\r\n") ? "\r\n" : component.contains("\n") ? "\n" : "\r";
        // A missing property is only inserted when the caller allows it
        if (!optional || insertion < 0) throw invalid();
        // A missing property with a null value leaves the component unchanged.
        return value == null ? component : component.substring(0, insertion) + name + ":" + value + ending
                + component.substring(insertion);
    }

    public static FileEvent readReceivedRequest(final String ics) throws Exception {
        // Exactly one event component is accepted; METHOD must be blank or REQUEST.
        if (generatedExportComponents(ics).size() != 1) throw invalid();
        var invitation = ICalendarInvitationParser.parse(ics);
        if (!invitation.getMethod().isBlank() && !invitation.getMethod().equalsIgnoreCase("REQUEST")) throw invalid();
        var components = calendarComponents(ics.startsWith("\uFEFF") ? ics.substring(1) : ics);
        var vevent = components.stream().filter(c -> c.kind.equals("VEVENT")).findFirst().orElseThrow(CalendarFileCodec::invalid);
        var rawRecurrenceId = topLevelProperty(vevent.text, "RECURRENCE-ID");
        // A RECURRENCE-ID with RANGE would affect more than one occurrence and is rejected.
        if (rawRecurrenceId != null && !ICalendarInvitationParser.parameter(
                rawRecurrenceId.substring(0, ICalendarInvitationParser.valueSeparator(rawRecurrenceId)), "RANGE").isBlank())
            throw invalid();
        var parsed = readEvent(vevent.text, fixedTimezoneOffsets(components));
        var metadata = parsed.event;
        if (metadata.getRecurrenceId().isBlank()) return parsed;

        // A TZID on RECURRENCE-ID takes precedence over the event's own zone.
        ZoneId zone = CalendarTimeZones.resolve(parsed.recurrenceZone.isBlank() ? metadata.getTimeZoneId()
                : parsed.recurrenceZone);
        Instant instant = CalDavEventReader.parseCalendarInstant(metadata.getRecurrenceId(), zone).orElseThrow(CalendarFileCodec::invalid);
        // Normalize the recurrence id to a date or a UTC date-time
        var stableId = metadata.getRecurrenceId().length() == 8
                ? DateTimeFormatter.BASIC_ISO_DATE.format(instant.atZone(zone).toLocalDate())
                : UTC.format(instant);
        return new FileEvent(new CalendarEventInfo(metadata, metadata.getStartEpochMillis(),
                metadata.getEndEpochMillis(), stableId), "", "");
    }

    public static String replaceOriginalRequest(String original, DocumentComponent target, String ics) throws Exception {
        var received = readReceivedRequest(ics).event;
        var components = originalDocumentComponents(original);
        int target0 = components.indexOf(target);
        var generated = generatedExportComponents(ics);
        if (target0 < 0 || generated.size() != 1) throw invalid();
        var incoming = generated.get(0);
        if (!target.uid.equals(incoming.uid) || !target.valueType.equals(incoming.valueType)) throw invalid();
        var originalComponents = calendarComponents(original.startsWith("\uFEFF") ? original.substring(1) : original);
        var originalEvents = readCalendarObject(originalComponents);
        var stored = originalEvents.get(target0).event;
        if (!stored.getRecurrenceId().equals(received.getRecurrenceId())) throw invalid();
        var incomingComponents = calendarComponents(ics.startsWith("\uFEFF") ? ics.substring(1) : ics);
        var oldVevent = originalComponents.stream().filter(c -> c.kind.equals("VEVENT")).toList().get(target0).text;
        var newVevent = incomingComponents.stream().filter(c -> c.kind.equals("VEVENT")).findFirst()
                .orElseThrow(CalendarFileCodec::invalid).text;
        var invitation = ICalendarInvitationParser.parse(ics);
        if (!invitation.getMethod().isBlank() && !invitation.getMethod().equalsIgnoreCase("REQUEST")) throw invalid();
        var organizer = stored.getOrganizer();
        // An exception without organizer inherits the one of its series master
        if (organizer.isBlank() && !target.recurrenceId.isEmpty()) {
            for (var candidate : originalEvents) {
                if (candidate.event.getUid().equals(target.uid) && candidate.event.getRecurrenceId().isEmpty()) {
                    organizer = candidate.event.getOrganizer();
                    break;
                }
            }
        }
        if (organizer.isBlank() || !organizer.equalsIgnoreCase(invitation.getOrganizer()))
            throw invitationOrganizerMismatch();
        // A lower sequence is always rejected.
        if (invitation.getSequence() < stored.getSequence()) throw olderRequest();
        if (invitation.getSequence() == stored.getSequence()) {
            String oldTimestamp = propertyValue(topLevelProperty(oldVevent, "DTSTAMP"));
            String newTimestamp = propertyValue(topLevelProperty(newVevent, "DTSTAMP"));
            // Same sequence: an earlier DTSTAMP is older, and a cancelled event cannot be revived.
            // String order matches time order only for same-width UTC values.
            if ((!oldTimestamp.isEmpty() && !newTimestamp.isEmpty()
                    && newTimestamp.compareTo(oldTimestamp) < 0)
                    || (propertyValue(topLevelProperty(oldVevent, "STATUS")).equalsIgnoreCase("CANCELLED")
                    && !propertyValue(topLevelProperty(newVevent, "STATUS")).equalsIgnoreCase("CANCELLED")))
                throw olderRequest();
        }
        var zones = requestTimezones(originalComponents, incomingComponents, newVevent);
        var updatedTarget = new DocumentComponent(incoming.uid, incoming.recurrenceId, incoming.valueType,
                zones.renamed.getOrDefault(incoming.timeZone, incoming.timeZone));
        var updatedVevent = requestWithUserData(zones.text, oldVevent);
        // This relies on physicalEvents returning the same order as originalDocumentComponents.
        var physical = physicalEvents(original).get(target0);
        var updated = original.substring(0, physical.start) + fold(new StringBuilder(updatedVevent))
                + original.substring(physical.end);
        // Zone definitions are added after the splice, based on the event text actually written.
        updated = addRequiredTimezones(updated, updatedVevent, zones.zones);

        var expectedComponents = new ArrayList<>(components);
        expectedComponents.set(target0, updatedTarget);
        // This final check rejects any splice that changed a component other than the target.
        if (!originalDocumentComponents(updated).equals(expectedComponents)) throw invalid();
        return updated;
    }

    public static String replaceOriginalSeriesRequest(String original, DocumentComponent master, String ics)
            throws Exception {
        var components = originalDocumentComponents(original);
        int templateIndex = components.indexOf(master);
        var generated = originalDocumentComponents(ics);
        // The target must be a master, every incoming component must share its UID, and exactly
        // one must be a master.
        if (templateIndex < 0 || !master.recurrenceId.isEmpty()
                || generated.stream().anyMatch(c -> !c.uid.equals(master.uid))
                || generated.stream().filter(c -> c.recurrenceId.isEmpty()).count() != 1) throw invalid();
        var method = propertyValue(topLevelProperty(
                ics.startsWith("\uFEFF") ? ics.substring(1) : ics, "METHOD"));
        if (!method.isBlank() && !method.equalsIgnoreCase("REQUEST")) throw invalid();

        var originalParts = calendarComponents(original.startsWith("\uFEFF") ? original.substring(1) : original);
        var incomingParts = calendarComponents(ics.startsWith("\uFEFF") ? ics.substring(1) : ics);
        var originalVevents = originalParts.stream().filter(c -> c.kind.equals("VEVENT")).toList();
        var incomingVevents = incomingParts.stream().filter(c -> c.kind.equals("VEVENT")).toList();
        var originalProjection = readCalendarObject(originalParts);
        var incomingProjection = readCalendarObject(incomingParts);
        int incomingMaster = -1;
        var stored = new HashMap<String, Integer>();
        // Stored components of the series are keyed by occurrence; two with the same key are
        // rejected.
        for (int i = 0; i < components.size(); i++) {
            if (components.get(i).uid.equals(master.uid)
                    && stored.put(occurrenceIdentity(originalProjection.get(i)), i) != null) throw invalid();
        }
        var received = new HashMap<String, Integer>();
        var receivedZones = incomingParts.stream().filter(c -> c.kind.equals("VTIMEZONE"))
                .map(c -> c.text).collect(Collectors.joining());
        for (int i = 0; i < generated.size(); i++) {
            if (generated.get(i).recurrenceId.isEmpty()) incomingMaster = i;
            if (received.put(occurrenceIdentity(incomingProjection.get(i)), i) != null) throw invalid();
            // Each received component must be valid as a request on its own
            readReceivedRequest("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                    + receivedZones + incomingVevents.get(i).text + "END:VCALENDAR\r\n");
        }
        if (incomingMaster < 0) throw invalid();
        var organizer = originalProjection.get(templateIndex).event.getOrganizer();
        if (organizer.isBlank() || !organizer.equalsIgnoreCase(incomingProjection.get(incomingMaster).event.getOrganizer()))
            throw invitationOrganizerMismatch();
        for (var entry : stored.entrySet()) {
            int i = entry.getValue();
            var oldStored = originalProjection.get(i).event;
            if (!oldStored.getOrganizer().isBlank() && !organizer.equalsIgnoreCase(oldStored.getOrganizer()))
                throw invitationOrganizerMismatch();
            // Stored occurrences that the request leaves out must not be newer than the incoming
            // master.
            if (received.get(entry.getKey()) == null)
                requireRequestVersion(originalProjection.get(i), originalVevents.get(i).text,
                        incomingProjection.get(incomingMaster), incomingVevents.get(incomingMaster).text);
        }
        var zones = requestTimezones(originalParts, incomingParts, incomingVevents.stream()
                .map(c -> c.text).collect(Collectors.joining()));
        // The renamed events are parsed again so that index i still lines up with
        // incomingProjection and incomingVevents.
        var mapped = calendarComponents("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MOrga//Calendar//DE\r\n"
                + zones.text + "END:VCALENDAR\r\n").stream()
                .filter(c -> c.kind.equals("VEVENT")).toList();
        var replacement = new StringBuilder();
        for (int i = 0; i < incomingProjection.size(); i++) {
            var incoming = incomingProjection.get(i).event;
            if (!organizer.equalsIgnoreCase(incoming.getOrganizer())) throw invitationOrganizerMismatch();
            // A new occurrence with no stored counterpart is checked against the stored master and
            // takes its user data.
            int oldIndex = stored.getOrDefault(occurrenceIdentity(incomingProjection.get(i)), templateIndex);
            requireRequestVersion(originalProjection.get(oldIndex), originalVevents.get(oldIndex).text,
                    incomingProjection.get(i), incomingVevents.get(i).text);
            replacement.append(requestWithUserData(mapped.get(i).text, originalVevents.get(oldIndex).text));
        }
        var physical = physicalEvents(original);
        var updated = new StringBuilder();
        int index = 0;
        boolean inserted = false;
        // The whole series is replaced at the position of its first stored component
        for (var event : physical) {
            updated.append(original, index, event.start);
            if (components.get(physical.indexOf(event)).uid.equals(master.uid)) {
                if (!inserted) {
                    updated.append(fold(replacement));
                    inserted = true;
                }
            } else updated.append(original, event.start, event.end);
            index = event.end;
        }
        updated.append(original, index, original.length());
        var result = addRequiredTimezones(updated.toString(), replacement.toString(), zones.zones);
        var resultComponents = originalDocumentComponents(result);
        var unchangedOriginal = components.stream().filter(c -> !c.uid.equals(master.uid)).toList();
        var unchangedResult = resultComponents.stream().filter(c -> !c.uid.equals(master.uid)).toList();
        int replacedOccurrenceCount = stored.size();
        // The result must hold every other UID unchanged, in order, and exactly the incoming
        // components in place of all stored ones of this UID.
        if (resultComponents.size() != components.size() - replacedOccurrenceCount + generated.size()
                || !unchangedOriginal.equals(unchangedResult)) throw invalid();
        return result;
    }

    /**
     * Prefixing the value type keeps a DATE and a DATE-TIME recurrence id with the same text
     * apart, and the master maps to "" so it can share a map with its occurrences.
     */
    private static String occurrenceIdentity(FileEvent event) {
        var recurrenceId = event.event.getRecurrenceId();
        return recurrenceId.isEmpty() ? "" : (event.event.isAllDay() ? "DATE:" : "DATE-TIME:") + recurrenceId;
    }

    private static IllegalArgumentException olderRequest() {
        return new IllegalArgumentException("Die Einladung ist älter als der gespeicherte Termin.");
    }

    private static void requireRequestVersion(FileEvent stored, String oldVevent,
            FileEvent incoming, String newVevent) {
        if (incoming.event.getSequence() < stored.event.getSequence()) throw olderRequest();
        if (incoming.event.getSequence() == stored.event.getSequence()) {
            var oldTimestamp = propertyValue(topLevelProperty(oldVevent, "DTSTAMP"));
            var newTimestamp = propertyValue(topLevelProperty(newVevent, "DTSTAMP"));
            if ((!oldTimestamp.isEmpty() && !newTimestamp.isEmpty()
                    && newTimestamp.compareTo(oldTimestamp) < 0)
                    || (stored.event.isCancelled() && !incoming.event.isCancelled())) throw olderRequest();
        }
    }

    /**
     * Keeps only the incoming zones that the event references. An identical definition keeps its
     * TZID; a conflicting one is renamed, and the event's TZID parameters follow.
     */
    private static RequestEdit requestTimezones(List<Component> original, List<Component> incoming,
            String incomingVevent) throws Exception {
        var exactOriginal = new LinkedHashMap<String, String>();
        for (var component : original) if (component.kind.equals("VTIMEZONE"))
            exactOriginal.put(timezoneId(component.text), component.text);
        var zones = new LinkedHashMap<String, String>();
        var renamed = new LinkedHashMap<String, String>();
        Set<String> incomingIds = incoming.stream().filter(c -> c.kind.equals("VTIMEZONE"))
                .map(c -> timezoneId(c.text)).collect(Collectors.toSet());
        for (var component : incoming) {
            if (!component.kind.equals("VTIMEZONE")) continue;
            String sourceId = timezoneId(component.text);
            if (!usesTimezone(incomingVevent, sourceId)) continue;
            String id = sourceId;
            String definition = component.text;
            if (exactOriginal.containsKey(sourceId) && !exactOriginal.get(sourceId).equals(component.text)) {
                String fixed = fixedTimezoneOffset(component.text);
                if (fixed == null) throw new IllegalArgumentException(
                        "Die Zeitzonendefinition der Einladung widerspricht dem Kalenderoriginal.");
                // Conflicting fixed-offset zones get an alias derived from their definition's hash
                String base = "MOrga-" + new BigInteger(1, MessageDigest.getInstance("SHA-256")
                        .digest(component.text.getBytes(StandardCharsets.UTF_8))).toString(16);
                String candidate = base;
                int suffix = 0;
                // The loop ends on the first alias that no incoming zone uses and that is either
                // free or already holds this exact definition; otherwise "-1", "-2" and so on are
                // appended.
                while (true) {
                    // The TZID line is matched only between CRLF endings.
                    definition = component.text.replace("\r\n" + topLevelProperty(component.text, "TZID")
                            + "\r\n", "\r\nTZID:" + candidate + "\r\n");
                    String existing = exactOriginal.containsKey(candidate) ? exactOriginal.get(candidate)
                            : zones.get(candidate);
                    if (!incomingIds.contains(candidate) && (existing == null || existing.equals(definition))) break;
                    candidate = base + "-" + ++suffix;
                }
                renamed.put(sourceId, candidate);
                id = candidate;
            }
            zones.put(id, definition);
        }
        var updatedEvent = incomingVevent;
        if (!renamed.isEmpty()) {
            var mapped = new StringBuilder();
            for (var line : incomingVevent.split("\r\n"))
                mapped.append(mapTimezoneParameter(line, renamed::get)).append("\r\n");
            updatedEvent = mapped.toString();
        }
        return new RequestEdit(updatedEvent, zones, renamed);
    }

    public static String appendOriginalRequest(String original, DocumentComponent master, String ics)
            throws Exception {
        var request = readReceivedRequest(ics).event;
        var incoming = generatedExportComponents(ics).get(0);
        if (!master.recurrenceId.isEmpty() || !master.uid.equals(incoming.uid)
                || incoming.recurrenceId.isEmpty()) throw invalid();
        // The materialized occurrence is taken as the last component of the expanded text.
        var expanded = materializeOriginalOccurrence(original, master, request.getRecurrenceId(), "UTC");
        var components = originalDocumentComponents(expanded);
        return replaceOriginalRequest(expanded, components.get(components.size() - 1), ics);
    }

    private static boolean usesTimezone(String component, String id) {
        for (var line : component.split("\r\n")) {
            int separator = ICalendarInvitationParser.valueSeparator(line);
            // Only a TZID parameter counts, compared case-sensitively; separator 0 means the line
            // has no name part.
            if (separator > 0 && id.equals(ICalendarInvitationParser.parameter(line.substring(0, separator), "TZID")))
                return true;
        }
        return false;
    }

    /**
     * Takes the incoming event but keeps the stored user properties and alarms, written just
     * before END:VEVENT.
     */
    private static String requestWithUserData(String incoming, String original) {
        var originalFields = eventFields(original);
        var retained = new ArrayList<String>();
        for (var entry : originalFields.entrySet()) {
            if (requestUserProperty(entry.getKey())) retained.addAll(entry.getValue());
        }
        String originalAlarms = String.join("", eventAlarms(original));

        var updated = new StringBuilder();
        int depth = 0;
        int skippedAlarmDepth = 0;
        // Incoming alarms and user properties are dropped; the stored ones are appended before END:VEVENT
        for (var line : ICalendarInvitationParser.unfold(incoming).split("\r\n")) {
            boolean begin = line.regionMatches(true, 0, "BEGIN:", 0, 6);
            boolean end = line.regionMatches(true, 0, "END:", 0, 4);
            if (begin) {
                // Depth 2 marks a VALARM directly under the event; every line up to its END is
                // skipped.
                if (depth == 1 && line.equalsIgnoreCase("BEGIN:VALARM")) skippedAlarmDepth = 2;
                depth++;
            }
            // END:VEVENT has not lowered depth yet, so it is still 1 here.
            if (depth == 1 && line.equalsIgnoreCase("END:VEVENT")) {
                for (var property : retained) updated.append(property).append("\r\n");
                updated.append(originalAlarms);
            }
            var name = line.split("[;:]", 2)[0].toUpperCase(Locale.ROOT);
            // Incoming user properties are dropped only at event level; blank lines are never
            // written.
            if (skippedAlarmDepth == 0 && !(depth == 1 && requestUserProperty(name)) && !line.isEmpty())
                updated.append(line).append("\r\n");
            if (end) {
                if (depth == skippedAlarmDepth) skippedAlarmDepth = 0;
                depth--;
            }
        }
        return updated.toString();
    }

    /**
     * The prefix match also covers names that extend X-MOZ-SNOOZE-TIME.
     */
    private static boolean requestUserProperty(String name) {
        return name.equals("CATEGORIES") || name.equals("X-MOZ-LASTACK")
                || name.startsWith("X-MOZ-SNOOZE-TIME");
    }

    public static String prepareOriginalMove(String original, CalendarEventPayload movedMaster) throws Exception {
        var components = originalDocumentComponents(original);
        var masters = components.stream().filter(c -> c.recurrenceId.isEmpty()).toList();
        // Exactly one master is required, and every component must share its UID.
        if (masters.size() != 1 || components.stream().anyMatch(c -> !c.uid.equals(masters.get(0).uid)))
            throw invalid();
        var updated = movedMaster == null ? original
                : editOriginalComponent(original, masters.get(0), movedMaster, true);

        // Only VEVENT and VTIMEZONE components are kept
        var output = new StringBuilder();
        int index = 0;
        for (var component : physicalComponents(updated)) {
            // Text between the kept components and around them is copied; other components are cut
            // out.
            if (component.kind.equals("VEVENT") || component.kind.equals("VTIMEZONE")) continue;
            output.append(updated, index, component.start);
            index = component.end;
        }
        updated = output.append(updated, index, updated.length()).toString();
        // Event components must be unchanged by the edit and the stripping.
        if (!originalDocumentComponents(updated).equals(components)) throw invalid();
        return updated;
    }

    public static String editOriginalParticipation(String original, DocumentComponent target,
                                                   String mailbox, String action, int expectedSequence) throws Exception {
        return editOriginalParticipation(original, target, mailbox, action, expectedSequence, null);
    }

}
