/*
 * Compares an iCalendar text with a later readback of it, and inspects the scheduling status
 * recorded on the organizer. parse builds a tree of components and hashes each one without regard
 * to the order of its properties, parameters, parameter values and children, so equivalent only
 * has to compare the two root digests. preserves matches events and time zones by identity and
 * allows certain changes: new timestamps, added X- properties, changed SCHEDULE-STATUS on
 * ORGANIZER and ATTENDEE when it is well formed, and new X- components. organizerDeliveryFailed
 * looks for an organizer status code of class 3 or higher on events the actor attends. Malformed
 * input throws IllegalArgumentException, and the two comparison methods turn that into false.
 */
package de.teltedex.caldavmail.protocol;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class CalendarOriginalReadback {
    /**
     * Parameters compared without regard to case: parse uppercases each of their values, so
     * ROLE=chair and ROLE=CHAIR produce the same digest.
     */
    private static final Set<String> ENUM_PARAMS =
            Set.of("VALUE", "ENCODING", "CUTYPE", "FBTYPE", "PARTSTAT", "RANGE",
                    "RELATED", "RELTYPE", "ROLE", "RSVP");
    /**
     * Properties whose whole value parse uppercases before hashing, so a readback that changes
     * only their letter case still matches.
     */
    private static final Set<String> ENUM_VALUES =
            Set.of("VERSION", "CALSCALE", "METHOD", "TRANSP", "ACTION", "CLASS", "STATUS");
    /**
     * Timestamp properties that may take a new value inside an event, as long as each side holds
     * exactly one well-formed UTC stamp with the same parameters.
     */
    private static final Set<String> STAMPS =
            Set.of("DTSTAMP", "LAST-MODIFIED", "CREATED");
    /**
     * Strict resolution makes an impossible day of month, or an hour of 24, fail to parse instead
     * of rolling over.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").withResolverStyle(ResolverStyle.STRICT);

    private CalendarOriginalReadback() {
    }

    public static boolean equivalent(String before, String after) {
        try {
            // Any exception, including null or malformed text on either side, gives false instead
            // of propagating.
            return parse(before).digest.equals(parse(after).digest);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean organizerDeliveryFailed(
            String input,
            String actor) throws Exception {
        // Checked before parsing, so a blank actor is rejected even when the calendar is well
        // formed.
        if (actor == null || actor.isBlank()) {
            throw invalid();
        }
        // Only direct children of VCALENDAR are scanned. An event counts only when one of its
        // ATTENDEE values matches the actor, ignoring case and a mailto: prefix.
        for (Node event : parse(input).children) {
            if (!event.kind.equals("VEVENT")
                    || event.properties.getOrDefault("ATTENDEE", List.of()).stream()
                            .noneMatch(p -> mailbox(p.value).equalsIgnoreCase(actor))) {
                continue;
            }
            // single throws unless there is exactly one ORGANIZER with a non-empty value. Events
            // that the actor organizes are skipped.
            Property organizer = single(event, "ORGANIZER");
            if (mailbox(organizer.value).equalsIgnoreCase(actor)) {
                continue;
            }
            List<Parameter> agents = organizer.parameters.stream()
                    .filter(p -> p.name.equals("SCHEDULE-AGENT")).toList();
            // A repeated SCHEDULE-AGENT parameter, or one whose value is a list, is malformed. A
            // missing parameter is treated like SERVER.
            if (agents.size() > 1
                    || !agents.isEmpty() && agents.get(0).values.size() != 1) {
                throw invalid();
            }
            if (!agents.isEmpty()
                    && !agents.get(0).values.get(0).equalsIgnoreCase("SERVER")) {
                continue;
            }
            // Validating first ensures that every code below is non-empty and starts with a digit
            // from 1 to 5, so charAt(0) cannot fail.
            if (!validSchedulingMetadata(List.of(organizer))) {
                throw invalid();
            }
            for (Parameter parameter : organizer.parameters) {
                if (parameter.name.equals("SCHEDULE-STATUS")) {
                    for (String value : parameter.values) {
                        // A quoted parameter value keeps its commas through parse, so each value
                        // is split again. For example, a status of "2.0,3.7" returns true because
                        // 3.7 starts with 3.
                        for (String code : value.split(",")) {
                            if (code.charAt(0) >= '3') {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static String mailbox(String value) {
        // Removes a leading mailto: in any letter case plus surrounding whitespace, so a prefixed
        // value and a bare value compare equal.
        return value.replaceFirst("(?i)^mailto:", "").trim();
    }

    /**
     * The check is one-sided: everything in before must reappear in after, but after may also add
     * X- properties, timestamps inside events, and components of an X- kind that did not exist
     * before.
     */
    public static boolean preserves(String before, String after) {
        try {
            Node expected = parse(before);
            Node actual = parse(after);
            // Calendar-level properties get the exact multiset comparison, with no allowance for
            // timestamps or scheduling status.
            if (!propertiesPreserved(expected, actual, false)) {
                return false;
            }
            // Keys hash the kind, the UID or TZID, and the RECURRENCE-ID digest, so each
            // overridden instance of a recurring event is matched on its own. A duplicate key
            // throws, which gives false.
            Map<String, Node> left = identified(expected);
            Map<String, Node> right = identified(actual);
            if (!left.keySet().equals(right.keySet())) {
                return false;
            }
            for (Map.Entry<String, Node> entry : left.entrySet()) {
                Node leftNode = entry.getValue();
                Node rightNode = right.get(entry.getKey());
                if (leftNode.kind.equals("VTIMEZONE")) {
                    // Time zones must have equal digests, meaning they are identical after parse's
                    // normalization.
                    if (!leftNode.digest.equals(rightNode.digest)) {
                        return false;
                    }
                } else if (!propertiesPreserved(leftNode, rightNode, true)
                        || !childCounts(leftNode).equals(childCounts(rightNode))) {
                    return false;
                }
            }
            // Opaque components are the top-level children other than events and time zones. They
            // are counted by digest, so duplicates must keep their count.
            Map<String, Integer> opaque = childCounts(expected, true);
            Map<String, Integer> received = childCounts(actual, true);
            Set<String> originalKinds =
                    expected.children.stream().map(c -> c.kind).collect(java.util.stream.Collectors.toCollection(HashSet::new));
            for (Map.Entry<String, Integer> entry : opaque.entrySet()) {
                if (!Objects.equals(received.get(entry.getKey()), entry.getValue())) {
                    return false;
                }
            }
            // A component not found among the original opaque digests passes only if its kind
            // starts with X- and no original child had that kind. For example, adding an X-FOO
            // component is accepted, but an extra or altered VTODO is not.
            for (Node node : actual.children) {
                if (node.kind.equals("VEVENT") || node.kind.equals("VTIMEZONE")) {
                    continue;
                }
                if (!opaque.containsKey(node.digest)
                        && (originalKinds.contains(node.kind)
                                || !node.kind.startsWith("X-"))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each component's digest is computed when its END line pops it off the stack; by then, all of
     * its children have already been finished and hashed.
     */
    private static Node parse(String text) throws Exception {
        // 64 MiB limit on both characters and UTF-8 bytes
        if (text == null || text.length() > 67108864
                || !StandardCharsets.UTF_8.newEncoder().canEncode(text)
                || text.getBytes(StandardCharsets.UTF_8).length
                        > 67108864) {
            throw invalid();
        }
        // A leading byte-order mark is dropped so that it does not become part of the first
        // property name.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        Node root = null;
        ArrayDeque<Node> stack = new ArrayDeque<>();
        try (BufferedReader reader =
                new BufferedReader(new StringReader(ICalendarInvitationParser.unfold(text)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                int colon = ICalendarInvitationParser.valueSeparator(line);
                // Zero would mean an empty name, so a leading colon is rejected as well as a
                // missing separator.
                if (colon <= 0) {
                    throw invalid();
                }
                String header = line.substring(0, colon);
                String value = line.substring(colon + 1);
                for (int index = 0; index < value.length(); ++index) {
                    // Control characters other than tab anywhere in a value make the whole text
                    // invalid.
                    if (value.charAt(index) < 0x20 && value.charAt(index) != '\t') {
                        throw invalid();
                    }
                }
                var fields = split(header, ';');
                String name = token(fields.get(0));
                if (name.equals("BEGIN")) {
                    // BEGIN and END take no parameters. The first BEGIN must open VCALENDAR, and a
                    // second top-level BEGIN is rejected.
                    if (fields.size() != 1) {
                        throw invalid();
                    }
                    Node node = new Node(token(value));
                    if (stack.isEmpty()) {
                        if (root != null || !node.kind.equals("VCALENDAR")) {
                            throw invalid();
                        }
                        root = node;
                    } else {
                        stack.peek().children.add(node);
                    }
                    stack.push(node);
                } else if (name.equals("END")) {
                    // END must name the innermost open component, so crossed nesting such as
                    // BEGIN:VEVENT followed directly by END:VCALENDAR fails.
                    if (fields.size() != 1 || stack.isEmpty()
                            || !stack.peek().kind.equals(token(value))) {
                        throw invalid();
                    }
                    stack.pop().finish();
                } else {
                    // A property before the root opens, or after it closes, is rejected.
                    if (stack.isEmpty()) {
                        throw invalid();
                    }
                    ArrayList<Parameter> parameters = new ArrayList<>();
                    for (String field : fields.subList(1, fields.size())) {
                        int equals = field.indexOf('=');
                        if (equals <= 0) {
                            throw invalid();
                        }
                        String key = token(field.substring(0, equals));
                        ArrayList<String> values = new ArrayList<>();
                        for (String raw : split(field.substring(equals + 1), ',')) {
                            // Quotes are allowed only around a whole value. Removing them makes
                            // quoted and unquoted spellings of the same value hash alike.
                            if (raw.startsWith("\"")) {
                                if (raw.length() < 2 || !raw.endsWith("\"")) {
                                    throw invalid();
                                }
                                raw = raw.substring(1, raw.length() - 1);
                            }
                            if (raw.indexOf('"') >= 0) {
                                throw invalid();
                            }
                            values.add(ENUM_PARAMS.contains(key) ? raw.toUpperCase(Locale.ROOT) : raw);
                        }
                        // Values are sorted, and then parameters are sorted by digest, so the
                        // property digest does not depend on the order they were written in.
                        Collections.sort(values);
                        parameters.add(new Parameter(key, List.copyOf(values)));
                    }
                    parameters.sort(Comparator.comparing(Parameter::digest));
                    Property property = new Property(name, List.copyOf(parameters),
                            ENUM_VALUES.contains(name) ? value.toUpperCase(Locale.ROOT) : value);
                    // Repeated property names gather in one list under the name. Order within the
                    // list does not matter, because every use either counts digests or sorts them.
                    stack.peek().properties
                            .computeIfAbsent(name, ignored -> new ArrayList<>()).add(property);
                }
            }
        }
        // The text must end with the root closed and at least one VEVENT directly inside it.
        if (root == null || !stack.isEmpty()
                || root.children.stream().noneMatch(c -> c.kind.equals("VEVENT"))) {
            throw invalid();
        }
        return root;
    }

    /**
     * Names, component kinds and parameter keys may contain only letters, digits and hyphens, and
     * are uppercased, so begin:vevent equals BEGIN:VEVENT.
     */
    private static String token(String value) {
        if (!value.matches("[A-Za-z0-9-]+")) {
            throw invalid();
        }
        return value.toUpperCase(Locale.ROOT);
    }

    /**
     * Cuts at each position that ICalendarInvitationParser.delimiter reports. The result always
     * has at least one element; text with no separator, including empty text, comes back whole.
     */
    private static List<String> split(String text, char separator) {
        ArrayList<String> result = new ArrayList<>();
        int start = 0;
        for (int delimiter; (delimiter = ICalendarInvitationParser.delimiter(text, separator, start)) >= 0;
                start = delimiter + 1) {
            result.add(text.substring(start, delimiter));
        }
        result.add(text.substring(start));
        return result;
    }

    /**
     * Only events and time zones get identities. Other components are compared only by digest in
     * preserves.
     */
    private static Map<String, Node> identified(Node root) {
        HashMap<String, Node> result = new HashMap<>();
        for (Node child : root.children) {
            if (!child.kind.equals("VEVENT") && !child.kind.equals("VTIMEZONE")) {
                continue;
            }
            String id = single(child, child.kind.equals("VEVENT") ? "UID" : "TZID").value;
            List<Property> recurrence =
                    child.properties.getOrDefault("RECURRENCE-ID", List.of());
            if (recurrence.size() > 1) {
                throw invalid();
            }
            String key = hash(child.kind, id,
                    recurrence.isEmpty() ? "" : recurrence.get(0).digest());
            if (result.put(key, child) != null) {
                throw invalid();
            }
        }
        return result;
    }

    /**
     * Throws unless there is exactly one property of that name and its value is non-empty.
     */
    private static Property single(Node node, String name) {
        List<Property> list = node.properties.get(name);
        if (list == null || list.size() != 1 || list.get(0).value.isEmpty()) {
            throw invalid();
        }
        return list.get(0);
    }

    private static Map<String, Integer> childCounts(Node node) {
        return childCounts(node, false);
    }

    /**
     * Builds a multiset of child digests, so order is ignored but repeated identical children must
     * appear the same number of times.
     */
    private static Map<String, Integer> childCounts(Node node, boolean opaqueOnly) {
        HashMap<String, Integer> result = new HashMap<>();
        for (Node child : node.children) {
            if (opaqueOnly && Set.of("VEVENT", "VTIMEZONE").contains(child.kind)) {
                continue;
            }
            result.merge(child.digest, 1, Integer::sum);
        }
        return result;
    }

    private static boolean propertiesPreserved(Node before, Node after, boolean event) {
        for (Map.Entry<String, List<Property>> entry : before.properties.entrySet()) {
            List<Property> actual = after.properties.get(entry.getKey());
            if (actual == null) {
                return false;
            }
            // Inside events, these timestamps may change value. Both sides must have exactly one
            // well-formed stamp with identical parameters.
            if (event && STAMPS.contains(entry.getKey())) {
                if (entry.getValue().size() != 1 || actual.size() != 1
                        || !entry.getValue().get(0).parameters.equals(actual.get(0).parameters)
                        || !validStamp(entry.getValue().get(0).value)
                        || !validStamp(actual.get(0).value)) {
                    return false;
                }
                continue;
            }
            // SCHEDULE-STATUS is ignored on ORGANIZER and ATTENDEE only when it is well formed on
            // both sides; otherwise the full digests, including status, must match.
            boolean organizerDeliveryConfirmed =
                    event
                            && Set.of("ORGANIZER", "ATTENDEE").contains(entry.getKey())
                            && validSchedulingMetadata(entry.getValue())
                            && validSchedulingMetadata(actual);
            if (!counts(entry.getValue(), organizerDeliveryConfirmed)
                    .equals(counts(actual, organizerDeliveryConfirmed))) {
                return false;
            }
        }
        // A property name new in after is accepted if it starts with X-, or if it is an event
        // timestamp holding exactly one valid stamp.
        for (Map.Entry<String, List<Property>> entry : after.properties.entrySet()) {
            if (!before.properties.containsKey(entry.getKey())
                    && !entry.getKey().startsWith("X-")
                    && (!event || !STAMPS.contains(entry.getKey())
                            || entry.getValue().size() != 1 || !validStamp(entry.getValue().get(0).value))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Integer> counts(
            List<Property> values,
            boolean stripOrganizerStatus) {
        HashMap<String, Integer> result = new HashMap<>();
        values.forEach(v -> result.merge(v.digest(stripOrganizerStatus), 1, Integer::sum));
        return result;
    }

    /**
     * Allows at most one SCHEDULE-STATUS parameter per property. Splitting with -1 keeps trailing
     * empty pieces, so "2.0," fails. An empty list is valid.
     */
    private static boolean validSchedulingMetadata(List<Property> properties) {
        for (Property property : properties) {
            List<Parameter> status = property.parameters.stream()
                    .filter(p -> p.name.equals("SCHEDULE-STATUS")).toList();
            if (status.size() > 1) {
                return false;
            }
            for (Parameter parameter : status) {
                for (String value : parameter.values) {
                    for (String code : value.split(",", -1)) {
                        if (!code.matches("[1-5]\\.[0-9]+(?:\\.[0-9]+)?")) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean validStamp(String value) {
        try {
            // The regex fixes the exact shape before parsing. Year 0000 fails the year check.
            return value.matches("[0-9]{8}T[0-9]{6}Z")
                    && LocalDateTime.parse(value, STAMP).getYear() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Each field is preceded by its UTF-8 byte length, so ("ab","c") and ("a","bc") hash
     * differently. The hex text drops leading zeros, so digests differ in length, but they are
     * only compared for equality.
     */
    private static String hash(String... fields) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String field : fields) {
                byte[] value = field.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value.length).array());
                digest.update(value);
            }
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid complete calendar readback");
    }

    private static final class Node {
        final String kind;
        final Map<String, List<Property>> properties = new TreeMap<>();
        final List<Node> children = new ArrayList<>();
        /**
         * Null until finish runs, which happens when parse reaches this component's END line.
         */
        String digest;

        Node(String kind) {
            this.kind = kind;
        }

        void finish() {
            ArrayList<String> parts = new ArrayList<>();
            parts.add(kind);
            properties.values().forEach(values -> values.forEach(p -> parts.add("P" + p.digest())));
            children.forEach(c -> parts.add("C" + c.digest));
            // The kind stays first and the property and child entries are sorted. The P and C
            // prefixes keep a property digest from being confused with an equal child digest.
            Collections.sort(parts.subList(1, parts.size()));
            digest = hash(parts.toArray(String[]::new));
        }
    }

    private record Parameter(String name, List<String> values) {
        String digest() {
            // The values are hashed as one nested field, which keeps a parameter with values a,b
            // distinct from two separate parameters.
            return hash(name, hash(values.toArray(String[]::new)));
        }
    }

    private record Property(String name, List<Parameter> parameters, String value) {
        String digest() {
            return digest(false);
        }

        /**
         * With stripOrganizerStatus set, every SCHEDULE-STATUS parameter is left out, so two
         * properties that differ only in delivery status get the same digest.
         */
        String digest(boolean stripOrganizerStatus) {
            return hash(
                    name,
                    hash(parameters.stream()
                            .filter(p -> !stripOrganizerStatus
                                    || !p.name.equals("SCHEDULE-STATUS"))
                            .map(Parameter::digest)
                            .toArray(String[]::new)),
                    value);
        }
    }
}
