package de.teltedex.caldavmail.protocol;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CalendarFileCodec {
    /**
     * Budget of 64 * 1024 * 1024 = 67,108,864 characters for the grouped date text of one input.
     * DatePropertyGroups checks its running count against it.
     */
    private static final long MAX_EXPANDED_DATE_WORK = 64L * 1024 * 1024;

    /**
     * Value holder whose equality covers all four fields. No field is checked for null, and equals
     * and hashCode handle nulls through Objects.
     */
    public static final class DocumentComponent {
        private final String uid;
        private final String recurrenceId;
        private final String valueType;
        private final String timeZone;
        public DocumentComponent(String uid, String recurrenceId, String valueType, String timeZone) { this.uid = uid; this.recurrenceId = recurrenceId; this.valueType = valueType; this.timeZone = timeZone; }
        public String uid() { return uid; } public String recurrenceId() { return recurrenceId; } public String valueType() { return valueType; } public String timeZone() { return timeZone; }
        @Override public boolean equals(Object value) { return value instanceof DocumentComponent item && Objects.equals(uid, item.uid) && Objects.equals(recurrenceId, item.recurrenceId) && Objects.equals(valueType, item.valueType) && Objects.equals(timeZone, item.timeZone); }
        @Override public int hashCode() { return Objects.hash(uid, recurrenceId, valueType, timeZone); }
        @Override public String toString() { return "DocumentComponent[" + "uid=" + uid + ", recurrenceId=" + recurrenceId + ", valueType=" + valueType + ", timeZone=" + timeZone + "]"; }
    }

    /**
     * Value holder compared by sequence, stamp and comment. Two instances with the same values are
     * equal even when built separately.
     */
    public static final class Cancellation {
        private final int sequence;
        private final String stamp;
        private final String comment;
        public Cancellation(int sequence, String stamp, String comment) { this.sequence = sequence; this.stamp = stamp; this.comment = comment; }
        public int sequence() { return sequence; } public String stamp() { return stamp; } public String comment() { return comment; }
        @Override public boolean equals(Object value) { return value instanceof Cancellation item && sequence == item.sequence && Objects.equals(stamp, item.stamp) && Objects.equals(comment, item.comment); }
        @Override public int hashCode() { return Objects.hash(sequence, stamp, comment); }
        @Override public String toString() { return "Cancellation[" + "sequence=" + sequence + ", stamp=" + stamp + ", comment=" + comment + "]"; }
    }

    @FunctionalInterface
    public interface CalendarOperation<T> { T run() throws Exception; }

    public static final class FileEvent {
        private final CalendarEventInfo event; private final String recurrenceProperties; private final String recurrenceZone;
        public FileEvent(CalendarEventInfo event, String recurrenceProperties, String recurrenceZone) { this.event = event; this.recurrenceProperties = recurrenceProperties; this.recurrenceZone = recurrenceZone; }
        public CalendarEventInfo event() { return event; } public String recurrenceProperties() { return recurrenceProperties; } public String recurrenceZone() { return recurrenceZone; }
        @Override public boolean equals(Object value) { return value instanceof FileEvent item && Objects.equals(event, item.event) && Objects.equals(recurrenceProperties, item.recurrenceProperties) && Objects.equals(recurrenceZone, item.recurrenceZone); }
        @Override public int hashCode() { return Objects.hash(event, recurrenceProperties, recurrenceZone); }
        @Override public String toString() { return "FileEvent[" + "event=" + event + ", recurrenceProperties=" + recurrenceProperties + ", recurrenceZone=" + recurrenceZone + "]"; }
    }

    public static final class ExportEvent {
        private final CalendarEventPayload event; private final String recurrenceProperties; private final String recurrenceId; private final Cancellation cancellation;
        public ExportEvent(CalendarEventPayload event, String recurrenceProperties, String recurrenceId, Cancellation cancellation) { this.event = event; this.recurrenceProperties = recurrenceProperties; this.recurrenceId = recurrenceId; this.cancellation = cancellation; }
        public CalendarEventPayload event() { return event; } public String recurrenceProperties() { return recurrenceProperties; } public String recurrenceId() { return recurrenceId; } public Cancellation cancellation() { return cancellation; }
        @Override public boolean equals(Object value) { return value instanceof ExportEvent item && Objects.equals(event, item.event) && Objects.equals(recurrenceProperties, item.recurrenceProperties) && Objects.equals(recurrenceId, item.recurrenceId) && Objects.equals(cancellation, item.cancellation); }
        @Override public int hashCode() { return Objects.hash(event, recurrenceProperties, recurrenceId, cancellation); }
        @Override public String toString() { return "ExportEvent[" + "event=" + event + ", recurrenceProperties=" + recurrenceProperties + ", recurrenceId=" + recurrenceId + ", cancellation=" + cancellation + "]"; }
    }

    public static final class OriginalReplyScheduling { private final String text; private final String agent; public OriginalReplyScheduling(String text, String agent) { this.text = text; this.agent = agent; } public String text() { return text; } public String agent() { return agent; } @Override public boolean equals(Object value) { return value instanceof OriginalReplyScheduling item && Objects.equals(text, item.text) && Objects.equals(agent, item.agent); } @Override public int hashCode() { return Objects.hash(text, agent); } @Override public String toString() { return "OriginalReplyScheduling[" + "text=" + text + ", agent=" + agent + "]"; } }
    /**
     * Rejects a change where both values are null or either value is negative. One side alone may
     * be null, so the change can have only a previous value or only a new one.
     */
    public static final class OriginalReminderChange { private final Integer previousMinutes; private final Integer minutes; public OriginalReminderChange(Integer previousMinutes, Integer minutes) { if (previousMinutes == null && minutes == null || previousMinutes != null && previousMinutes.intValue() < 0 || minutes != null && minutes.intValue() < 0) throw new IllegalArgumentException("Invalid reminder change"); this.previousMinutes = previousMinutes; this.minutes = minutes; } public Integer previousMinutes() { return previousMinutes; } public Integer minutes() { return minutes; } @Override public boolean equals(Object value) { return value instanceof OriginalReminderChange item && Objects.equals(previousMinutes, item.previousMinutes) && Objects.equals(minutes, item.minutes); } @Override public int hashCode() { return Objects.hash(previousMinutes, minutes); } @Override public String toString() { return "OriginalReminderChange[" + "previousMinutes=" + previousMinutes + ", minutes=" + minutes + "]"; } }
    public static final class OriginalExportSelection {
        private final DocumentComponent component; private final String standaloneUid; private final Cancellation cancellation;
        public OriginalExportSelection(DocumentComponent component, String standaloneUid, Cancellation cancellation) { this.component = component; this.standaloneUid = standaloneUid; this.cancellation = cancellation; }
        public DocumentComponent component() { return component; } public String standaloneUid() { return standaloneUid; } public Cancellation cancellation() { return cancellation; }
        @Override public boolean equals(Object value) { return value instanceof OriginalExportSelection item && Objects.equals(component, item.component) && Objects.equals(standaloneUid, item.standaloneUid) && Objects.equals(cancellation, item.cancellation); }
        @Override public int hashCode() { return Objects.hash(component, standaloneUid, cancellation); }
        @Override public String toString() { return "OriginalExportSelection[" + "component=" + component + ", standaloneUid=" + standaloneUid + ", cancellation=" + cancellation + "]"; }
    }
    public static final class OriginalExportPart {
        private final String documentId; private final String text; private final List<OriginalExportSelection> selected; private final boolean generated; private final String interpretationTimeZone;
        /**
         * Delegates with an empty interpretation time zone. Equality compares that field too, so a
         * part built here differs from one built with a non-empty zone.
         */
        public OriginalExportPart(String documentId, String text, List<OriginalExportSelection> selected, boolean generated) { this(documentId, text, selected, generated, ""); }
        public OriginalExportPart(String documentId, String text, List<OriginalExportSelection> selected, boolean generated, String interpretationTimeZone) { this.documentId = documentId; this.text = text; this.selected = selected; this.generated = generated; this.interpretationTimeZone = interpretationTimeZone; }
        public String documentId() { return documentId; } public String text() { return text; } public List<OriginalExportSelection> selected() { return selected; } public boolean generated() { return generated; } public String interpretationTimeZone() { return interpretationTimeZone; }
        /**
         * Equality includes the selected list, so it depends on that list's own equals and on the
         * order of its elements.
         */
        @Override public boolean equals(Object value) { return value instanceof OriginalExportPart item && generated == item.generated && Objects.equals(documentId, item.documentId) && Objects.equals(text, item.text) && Objects.equals(selected, item.selected) && Objects.equals(interpretationTimeZone, item.interpretationTimeZone); }
        @Override public int hashCode() { return Objects.hash(documentId, text, selected, generated, interpretationTimeZone); }
        @Override public String toString() { return "OriginalExportPart[" + "documentId=" + documentId + ", text=" + text + ", selected=" + selected + ", generated=" + generated + ", interpretationTimeZone=" + interpretationTimeZone + "]"; }
    }

    private static final class Component {
        private final String kind; private final String text; private Component(String kind, String text) { this.kind = kind; this.text = text; }
        public String kind() { return kind; } public String text() { return text; }
        @Override public boolean equals(Object value) { return value instanceof Component item && Objects.equals(kind, item.kind) && Objects.equals(text, item.text); }
        @Override public int hashCode() { return Objects.hash(kind, text); }
        @Override public String toString() { return "Component[" + "kind=" + kind + ", text=" + text + "]"; }
    }

    private static final class ExportCalendar {
        private final Map<String, String> timezones; private final List<String> events; private ExportCalendar(Map<String, String> timezones, List<String> events) { this.timezones = timezones; this.events = events; }
        public Map<String, String> timezones() { return timezones; } public List<String> events() { return events; }
        @Override public boolean equals(Object value) { return value instanceof ExportCalendar item && Objects.equals(timezones, item.timezones) && Objects.equals(events, item.events); }
        @Override public int hashCode() { return Objects.hash(timezones, events); }
        @Override public String toString() { return "ExportCalendar[" + "timezones=" + timezones + ", events=" + events + "]"; }
        /**
         * Writes the calendar envelope with CRLF line endings, as iCalendar requires. All timezone
         * texts come before all event texts, in the iteration order of the two collections. Both
         * are appended verbatim, so each must already end with its own CRLF.
         */
        void appendTo(StringBuilder buffer) { buffer.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Example//Calendar//DE\r\n"); timezones.values().forEach(buffer::append); events.forEach(buffer::append); buffer.append("END:VCALENDAR\r\n"); }
    }

    /**
     * Pairs edited text with a zone map. Equality compares both, so the same text with different
     * zones is a different edit.
     */
    private static final class ComponentEdit { private final String text; private final Map<String, String> zones; private ComponentEdit(String text, Map<String, String> zones) { this.text = text; this.zones = zones; }
        public String text() { return text; } public Map<String, String> zones() { return zones; }
        @Override public boolean equals(Object value) { return value instanceof ComponentEdit item && Objects.equals(text, item.text) && Objects.equals(zones, item.zones); } @Override public int hashCode() { return Objects.hash(text, zones); } @Override public String toString() { return "ComponentEdit[" + "text=" + text + ", zones=" + zones + "]"; } }

    static final class OccurrenceEdit {
        private final String calendar; private final int sequence; OccurrenceEdit(String calendar, int sequence) { this.calendar = calendar; this.sequence = sequence; }
        public String calendar() { return calendar; }
        public int sequence() { return sequence; }
        @Override public boolean equals(Object value) { return value instanceof OccurrenceEdit item && sequence == item.sequence && Objects.equals(calendar, item.calendar); }
        @Override public int hashCode() { return Objects.hash(calendar, sequence); }
        @Override public String toString() { return "OccurrenceEdit[" + "calendar=" + calendar + ", sequence=" + sequence + "]"; }
    }

    /**
     * Equality compares both lists element by element and in order.
     */
    private static final class NativeExport { private final List<String> properties; private final List<String> endZones; private NativeExport(List<String> properties, List<String> endZones) { this.properties = properties; this.endZones = endZones; } public List<String> properties() { return properties; } public List<String> endZones() { return endZones; }
        @Override public boolean equals(Object value) { return value instanceof NativeExport item && Objects.equals(properties, item.properties) && Objects.equals(endZones, item.endZones); } @Override public int hashCode() { return Objects.hash(properties, endZones); } @Override public String toString() { return "NativeExport[" + "properties=" + properties + ", endZones=" + endZones + "]"; } }

    private static final class NativeDateOverlay { private final String master; private final Set<Long> children; private NativeDateOverlay(String master, Set<Long> children) { this.master = master; this.children = children; } public String master() { return master; } public Set<Long> children() { return children; } @Override public boolean equals(Object value) { return value instanceof NativeDateOverlay item && Objects.equals(master, item.master) && Objects.equals(children, item.children); } @Override public int hashCode() { return Objects.hash(master, children); } @Override public String toString() { return "NativeDateOverlay[" + "master=" + master + ", children=" + children + "]"; } }

    /** Groups date values by property header and rejects input whose grouped text grows too large. */
    private static final class DatePropertyGroups {
        /**
         * Linked collections keep headers in first-seen order and dates in first-seen order within
         * each header. The sets also drop repeated dates.
         */
        final Map<String, Set<String>> values = new LinkedHashMap<>();
        /**
         * Running total that only grows. It is never reset, so one instance measures a single
         * input.
         */
        long characters;
        void add(String name, String date) {
            // The lambda runs only when the header is first seen, so each header is charged once:
            // its length plus 3. For example, a six-letter header costs 9, however many dates
            // follow it. The lambda changes a field as a side effect, so do not replace
            // computeIfAbsent with a lookup that could run it twice.
            Set<String> found = values.computeIfAbsent(name, ignored -> { characters += name.length() + 3L; return new LinkedHashSet<>(); });
            // Only a date that was not already in the set is charged, at its length plus 1.
            // Repeating a value adds nothing, so duplicates cannot push the count over the limit.
            if (found.add(date)) characters += date.length() + 1L;
            // The check runs after every add, so the add that crosses the limit throws. That date
            // and its header stay recorded in values, so callers should drop this object after the
            // exception.
            if (characters > MAX_EXPANDED_DATE_WORK) throw invalid();
        }
    }
}
