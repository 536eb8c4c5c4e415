/*
 * Finds existing calendar resources that an incoming REQUEST invitation for one standalone event
 * or one recurrence override can be bound to, and later merges the invitation into the chosen
 * resource. candidates loads nearby or same-titled events, filters them with matchesProposal and
 * gives each kept resource a SHA-256 confirmation token. merge recomputes that token from the
 * current ETag, raw invitation and stored identity and throws on any difference, then rewrites
 * UID, organizer and sequence and replaces or appends the matching component. A remembered
 * assignment carries a SeriesLink and is rebuilt from the stored resource before it takes the same
 * bound merge.
 */
package de.teltedex.caldavmail.protocol;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A blank targetOrganizer or a negative targetSequence marks an assignment without bound metadata,
 * which changes both the token that merge expects and the filter it applies; a non-null seriesLink
 * routes merge through mergeRemembered instead.
 */
public record CalendarOccurrenceAssignment(
        String resourceUrl,
        String targetUid,
        String title,
        long startEpochMillis,
        long endEpochMillis,
        String confirmation,
        String targetOrganizer,
        int targetSequence,
        SeriesLink seriesLink) {

    /**
     * Leaves seriesLink null, so merge treats the value as a directly confirmed candidate.
     */
    public CalendarOccurrenceAssignment(String resourceUrl, String targetUid, String title,
            long startEpochMillis, long endEpochMillis, String confirmation,
            String targetOrganizer, int targetSequence) {
        this(resourceUrl, targetUid, title, startEpochMillis, endEpochMillis, confirmation,
                targetOrganizer, targetSequence, null);
    }

    public CalendarOccurrenceAssignment(String resourceUrl, String targetUid, String title,
            long startEpochMillis, long endEpochMillis, String confirmation) {
        // Blank organizer and sequence -1 make hasBoundMetadata false, so merge checks the shorter
        // five-part token and refuses a target whose UID equals the invitation's.
        this(resourceUrl, targetUid, title, startEpochMillis, endEpochMillis, confirmation, "", -1);
    }

    /** Creates an assignment that only links a stored series resource to an invitation's identity. */
    public static CalendarOccurrenceAssignment remembered(String resourceUrl, String targetUid,
            String targetOrganizer, String invitationUid, String invitationOrganizer) {
        // Title, times and confirmation stay empty because mergeRemembered rebuilds them from the
        // stored resource and a fresh token before binding.
        return new CalendarOccurrenceAssignment(resourceUrl, targetUid, "", 0, 0, "",
                targetOrganizer, -1, new SeriesLink(invitationUid, invitationOrganizer));
    }

    private boolean hasBoundMetadata() {
        // Both parts are needed: the candidate path always fills them from the stored event, the
        // legacy constructor sets neither.
        return !targetOrganizer.isBlank() && targetSequence >= 0;
    }

    static List<CalendarOccurrenceAssignment> candidates(ConnectionSettings settings,
            CalendarInvitation incoming) throws Exception {
        // Recurring, non-REQUEST or multi-component invitations yield no candidates at all.
        if (!eligible(incoming)) return Collections.emptyList();
        long anchor = anchor(incoming);
        LinkedHashMap<String, CalendarOccurrenceAssignment> result = new LinkedHashMap<>();
        var reader = new CalDavEventReader();
        // A standalone invitation is searched by cleaned summary; an override loads every event
        // within two days either side of its anchor, a window of 345,600,000 ms in total.
        var events = incoming.getRecurrenceId().isBlank()
                ? reader.findStandaloneBySummary(settings, settings.getCalendarUrl(),
                        searchTitle(incoming.getSummary()))
                : reader.load(settings, settings.getCalendarUrl(),
                        anchor - Duration.ofDays(2).toMillis(), anchor + Duration.ofDays(2).toMillis());
        for (CalendarEventInfo event : events) {
            // The stored copy of the invitation itself, same UID and same organizer, is never
            // offered as a target.
            if (event.getUid().equals(incoming.getUid())
                    && event.getOrganizer().equalsIgnoreCase(incoming.getOrganizer())) continue;
            if (!matchesProposal(event, incoming, settings.getEmailAddress())) continue;
            // An event outside the configured collection throws and aborts the whole search rather
            // than being skipped.
            requireResource(settings.getCalendarUrl(), event.getResourceUrl());
            String etag = CalDavEntityTag.forIfMatch(event.getEtag());
            // Without a usable ETag no token can be built, so such events are dropped.
            if (etag.isBlank()) continue;
            CalendarOccurrenceAssignment value = new CalendarOccurrenceAssignment(event.getResourceUrl(),
                    event.getUid(), event.getTitle(), event.getStartEpochMillis(), event.getEndEpochMillis(),
                    token(settings, incoming, event.getResourceUrl(), event.getUid(), etag,
                            event.getOrganizer(), event.getSequence()), event.getOrganizer(),
                    event.getSequence());
            // putIfAbsent keeps only the first matching component per resource URL, so one
            // resource yields at most one candidate, in reader order.
            result.putIfAbsent(value.resourceUrl(), value);
        }
        return List.copyOf(result.values());
    }

    static boolean eligible(CalendarInvitation incoming) {
        // Any RRULE, RDATE or EXDATE disqualifies the invitation; the last clause then requires
        // exactly one component for a standalone invitation or a RECURRENCE-ID without RANGE for
        // an override.
        return "REQUEST".equals(incoming.getMethod())
                && incoming.getRecurrenceRule().isBlank()
                && CalendarMailScanner.eventPropertyLine(incoming.getRawCalendar(), "RDATE").isBlank()
                && CalendarMailScanner.eventPropertyLine(incoming.getRawCalendar(), "EXDATE").isBlank()
                && (incoming.getRecurrenceId().isBlank()
                ? hasOneAdministrableOccurrence(incoming.getRawCalendar())
                : singleLocalOccurrence(incoming));
    }

    private static boolean hasOneAdministrableOccurrence(String calendar) {
        try {
            // A calendar that cannot be parsed counts as ineligible instead of propagating the
            // error.
            return CalendarFileCodec.originalDocumentComponents(calendar).size() == 1;
        } catch (Exception exception) {
            return false;
        }
    }

    private static boolean singleLocalOccurrence(CalendarInvitation incoming) {
        String property = CalendarMailScanner.eventPropertyLine(incoming.getRawCalendar(), "RECURRENCE-ID");
        int separator = ICalendarInvitationParser.valueSeparator(property);
        // A RECURRENCE-ID line without a value separator cannot be checked for RANGE and is
        // rejected.
        if (separator < 0) return false;
        String parameter = ICalendarInvitationParser.parameter(property.substring(0, separator), "RANGE");
        return parameter.isBlank();
    }

    static long anchor(CalendarInvitation incoming) throws Exception {
        // Standalone invitations anchor on their start; overrides on their RECURRENCE-ID, read in
        // its own TZID (resolved against the invitation's time zones) or else the invitation's
        // zone.
        if (incoming.getRecurrenceId().isBlank()) return incoming.getStartEpochMillis();
        String tzid = CalendarMailDavService.recurrenceTimeZone(incoming);
        return CalendarMailDavService.occurrenceEpoch(incoming.getRecurrenceId(),
                tzid.isBlank() ? incoming.getTimeZoneId()
                        : ICalendarInvitationParser.zone(tzid, incoming.getRawCalendar()).getId());
    }

    static String searchTitle(String summary) {
        // Strips any run of reply, forward or cancel prefixes, case-insensitively, then collapses
        // whitespace: "AW: WG: Team  Sync" loses "AW: WG: " and becomes "Team Sync".
        return summary.trim()
                .replaceFirst("(?i)^(?:(?:abgesagt|absage|cancelled|canceled|wg|fw|fwd|aw|re)\\s*:\\s*)+", "")
                .replaceAll("\\s+", " ").trim();
    }

    private static boolean sameTitle(String left, String right) {
        String firstTitle = searchTitle(left);
        // At least three letters or digits are required in the cleaned left title, so "Re: ok"
        // (two letters) never matches anything.
        long letters = firstTitle.codePoints().filter(Character::isLetterOrDigit).count();
        return letters >= 3 && firstTitle.equalsIgnoreCase(searchTitle(right));
    }

    static boolean standalone(CalendarInvitation value) {
        // A calendar counts as standalone only with no RECURRENCE-ID, RRULE, RDATE or EXDATE.
        return value.getRecurrenceId().isBlank()
                && value.getRecurrenceRule().isBlank()
                && CalendarMailScanner.eventPropertyLine(value.getRawCalendar(), "RDATE").isBlank()
                && CalendarMailScanner.eventPropertyLine(value.getRawCalendar(), "EXDATE").isBlank();
    }

    private static boolean standalone(CalendarEventInfo value) {
        // Same test for a stored event, reading RDATE and EXDATE from its own raw component.
        return value.getRecurrenceId().isBlank()
                && value.getRecurrenceRule().isBlank()
                && CalendarMailScanner.eventPropertyLine(value.rawCalendar(), "RDATE").isBlank()
                && CalendarMailScanner.eventPropertyLine(value.rawCalendar(), "EXDATE").isBlank();
    }

    static boolean matchesProposal(CalendarEventInfo event, CalendarInvitation incoming, String address) throws Exception {
        // Cancelled or organizer-less events, events where the user's address is not an attendee
        // on both sides, and different occurrences are rejected first.
        if (event.isCancelled() || event.getOrganizer().isBlank()
                || incoming.getAttendees().stream().noneMatch(value -> value.equalsIgnoreCase(address))
                || event.getAttendees().stream().noneMatch(value -> value.equalsIgnoreCase(address))
                || !sameOccurrence(event, incoming)) {
            return false;
        }
        boolean independentOccurrence = !event.getUid().equals(incoming.getUid());
        // For the same UID an older incoming SEQUENCE never overrides the stored revision.
        if (!independentOccurrence && incoming.getSequence() < event.getSequence()) return false;
        // A different-UID event is rejected when the invitation is a first-sequence standalone
        // from another organizer whose time differs and does not overlap; touching ranges count as
        // disjoint, so 10:00–11:00 against 11:00–12:00 is rejected.
        if (independentOccurrence
                && incoming.getRecurrenceId().isBlank()
                && incoming.getSequence() == 0
                && !event.getOrganizer().equalsIgnoreCase(incoming.getOrganizer())
                && event.getStartEpochMillis() != incoming.getStartEpochMillis()
                && (event.getEndEpochMillis() <= incoming.getStartEpochMillis()
                || incoming.getEndEpochMillis() <= event.getStartEpochMillis())) {
            return false;
        }
        // An override can match on identity alone; otherwise, and for every standalone invitation,
        // the cleaned titles must agree.
        return (!incoming.getRecurrenceId().isBlank() && matches(event, incoming, address))
                || sameTitle(event.getTitle(), incoming.getSummary());
    }

    private static boolean matches(CalendarEventInfo event, CalendarInvitation incoming, String address) throws Exception {
        // Stricter than matchesProposal for overrides: the organizer must be the same, and the
        // sequence rule applies even across different UIDs.
        return !event.isCancelled()
                && incoming.getSequence() >= event.getSequence()
                && event.getOrganizer().equalsIgnoreCase(incoming.getOrganizer())
                && !event.getOrganizer().isBlank()
                && incoming.getAttendees().stream().anyMatch(value -> value.equalsIgnoreCase(address))
                && event.getAttendees().stream().anyMatch(value -> value.equalsIgnoreCase(address))
                && sameOccurrence(event, incoming);
    }

    static boolean containsOccurrence(ConnectionSettings settings, CalendarInvitation incoming, String raw,
            String href) throws Exception {
        // Only an occurrence carrying the invitation's own UID counts, so a bound target with
        // another UID does not satisfy this check.
        return occurrences(settings, incoming, raw, href).stream()
                .anyMatch(event -> event.getUid().equals(incoming.getUid()) && sameOccurrence(event, incoming));
    }

    private static boolean sameOccurrence(CalendarEventInfo event, CalendarInvitation incoming) {
        if (incoming.getRecurrenceId().isBlank()) {
            // Standalone pairs are compared only by shape and all-day flag, not by time; times are
            // left to matchesProposal and the title check.
            return standalone(incoming) && standalone(event) && incoming.isAllDay() == event.isAllDay();
        }
        try {
            String incomingZone = CalendarMailDavService.recurrenceTimeZone(incoming);
            // An all-day RECURRENCE-ID in plain eight-character date form is read in the stored
            // event's zone, so both dates are compared in the same zone; otherwise the incoming
            // TZID or invitation zone applies.
            String storedZone = incoming.isAllDay() && incoming.getRecurrenceId().length() == 8
                    ? event.getTimeZoneId()
                    : incomingZone.isBlank() ? incoming.getTimeZoneId()
                            : ICalendarInvitationParser.zone(incomingZone, incoming.getRawCalendar()).getId();
            return event.isAllDay() == incoming.isAllDay() && !event.getRecurrenceId().isBlank()
                    && CalendarMailDavService.sameRecurrence(event.getRecurrenceId(),
                            event.getTimeZoneId(), incoming.getRecurrenceId(), storedZone);
        } catch (Exception exception) {
            // Any failure to parse or resolve a zone counts as a different occurrence.
            return false;
        }
    }

    private static List<CalendarEventInfo> occurrences(ConnectionSettings settings, CalendarInvitation incoming,
            String raw, String href) throws Exception {
        // For a standalone invitation the resource must hold exactly one standalone component,
        // else the list is empty.
        if (incoming.getRecurrenceId().isBlank()) {
            var files = CalendarFileCodec.read(raw);
            return files.size() == 1 && standalone(files.get(0).event())
                    ? List.of(files.get(0).event()) : List.of();
        }
        long anchor = anchor(incoming);
        // The raw resource is wrapped in a one-response multistatus so the reader's parser and its
        // two-day window can expand it like a server reply; escaping keeps the calendar text and
        // href as element content.
        String response = "<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:response>"
                + "<d:href>" + xml(href) + "</d:href><d:propstat><d:prop><c:calendar-data>"
                + xml(raw) + "</c:calendar-data></d:prop></d:propstat></d:response></d:multistatus>";
        return CalDavEventReader.parse(response, settings.getCalendarUrl(),
                anchor - Duration.ofDays(2).toMillis(), anchor + Duration.ofDays(2).toMillis());
    }

    static String merge(ConnectionSettings settings, CalendarInvitation incoming,
            CalendarOccurrenceAssignment target, String raw, String etag,
            InvitationResponseStatus status) throws Exception {
        // The collection check runs before either merge path touches the resource.
        requireResource(settings.getCalendarUrl(), target.resourceUrl());
        if (target.seriesLink() != null) return mergeRemembered(settings, incoming, target, raw, etag, status);
        return mergeBound(settings, incoming, target, raw, etag, status, false);
    }

    private static String mergeRemembered(ConnectionSettings settings, CalendarInvitation incoming,
            CalendarOccurrenceAssignment target, String raw, String etag,
            InvitationResponseStatus status) throws Exception {
        var link = target.seriesLink();
        // The link only applies to an eligible override whose UID and organizer equal the
        // remembered ones and to an ETag with a parsable identity.
        if (incoming.getRecurrenceId().isBlank() || !eligible(incoming)
                || CalDavEntityTag.identity(etag) == null
                || !link.invitationUid().equals(incoming.getUid())
                || !link.invitationOrganizer().equalsIgnoreCase(incoming.getOrganizer()))
            throw new IllegalArgumentException(
                    "Die gespeicherte Serienzuordnung passt nicht zu dieser Einladung.");
        // The stored occurrence must still carry the remembered target UID and organizer and match
        // the invitation's identity; zero or several hits both throw.
        var matches = occurrences(settings, incoming, raw, target.resourceUrl()).stream()
                .filter(event -> event.getUid().equals(target.targetUid()))
                .filter(event -> event.getOrganizer().equalsIgnoreCase(target.targetOrganizer()))
                .filter(event -> matchesConfirmedIdentity(event, incoming, settings.getEmailAddress()))
                .toList();
        if (matches.size() != 1) {
            throw new IllegalArgumentException(
                    "Das gespeicherte Serienvorkommen konnte nicht eindeutig bestätigt werden.");
        }
        CalendarEventInfo event = matches.get(0);
        // A fresh token over the current ETag, organizer and sequence lets mergeBound's token
        // check pass, while its filter and the DTSTAMP check still guard the content.
        CalendarOccurrenceAssignment reconstructed = new CalendarOccurrenceAssignment(
                target.resourceUrl(), target.targetUid(), event.getTitle(), event.getStartEpochMillis(),
                event.getEndEpochMillis(),
                token(settings, incoming, target.resourceUrl(), target.targetUid(), etag,
                        event.getOrganizer(), event.getSequence()),
                event.getOrganizer(), event.getSequence());
        return mergeBound(settings, incoming, reconstructed, raw, etag, status, true);
    }

    private static boolean matchesConfirmedIdentity(CalendarEventInfo event, CalendarInvitation incoming,
            String address) {
        // Like matchesProposal without the title and disjoint-time rules; the sequence check only
        // applies when the UIDs are equal.
        return !event.isCancelled()
                && !event.getOrganizer().isBlank()
                && sameOccurrence(event, incoming)
                && incoming.getAttendees().stream().anyMatch(address::equalsIgnoreCase)
                && event.getAttendees().stream().anyMatch(address::equalsIgnoreCase)
                && (!event.getUid().equals(incoming.getUid())
                || incoming.getSequence() >= event.getSequence());
    }

    private static String mergeBound(ConnectionSettings settings, CalendarInvitation incoming,
            CalendarOccurrenceAssignment target, String raw, String etag,
            InvitationResponseStatus status, boolean repairedMetadata) throws Exception {
        // An unbound target with the invitation's own UID is refused, as is an ETag without
        // identity.
        if (!eligible(incoming)
                || (!target.hasBoundMetadata() && target.targetUid().equals(incoming.getUid()))
                || etag.isBlank() || CalDavEntityTag.identity(etag) == null) {
            throw new IllegalArgumentException("Die Einladung oder der Kalendertermin hat sich geändert. Bitte ordne den Einzeltermin erneut zu.");
        }

        // Bound targets must match the seven-part token, unbound ones the five-part token, so a
        // change in raw invitation, href, UID, ETag, organizer or sequence throws.
        String expected = target.hasBoundMetadata()
                ? token(settings, incoming, target.resourceUrl(), target.targetUid(), etag,
                target.targetOrganizer(), target.targetSequence())
                : token(settings, incoming, target.resourceUrl(), target.targetUid(), etag);
        if (!expected.equals(target.confirmation())) {
            throw new IllegalArgumentException("Die Einladung oder der Kalendertermin hat sich geändert. Bitte ordne den Einzeltermin erneut zu.");
        }

        // Every component of the resource must still carry the target UID; an empty resource also
        // fails.
        var components = CalendarFileCodec.read(raw);
        if (components.isEmpty() || components.stream()
                .anyMatch(file -> !file.event().getUid().equals(target.targetUid()))) {
            throw new IllegalArgumentException("Die gewählte Ressource gehört nicht mehr zur bestätigten Serie.");
        }
        // Bound targets must additionally match the organizer, sequence, title, start and end
        // recorded in the assignment exactly; any exception inside the filter drops the event.
        var occurrences = occurrences(settings, incoming, raw, target.resourceUrl()).stream()
                .filter(event -> {
                    try {
                        if (!target.hasBoundMetadata()) {
                            return matches(event, incoming, settings.getEmailAddress());
                        }
                        boolean proposal = repairedMetadata
                                ? matchesConfirmedIdentity(event, incoming, settings.getEmailAddress())
                                : matchesProposal(event, incoming, settings.getEmailAddress());
                        return proposal
                                && event.getOrganizer().equalsIgnoreCase(target.targetOrganizer())
                                && event.getSequence() == target.targetSequence()
                                && event.getTitle().equals(target.title())
                                && event.getStartEpochMillis() == target.startEpochMillis()
                                && event.getEndEpochMillis() == target.endEpochMillis();
                    } catch (Exception exception) {
                        return false;
                    }
                })
                .toList();
        if (occurrences.size() != 1) {
            throw new IllegalArgumentException("Das bestätigte Serienvorkommen lässt sich nicht mehr eindeutig zuordnen.");
        }
        // Only the remembered path compares DTSTAMP, because its token was just recomputed and
        // cannot detect an older invitation.
        if (repairedMetadata) {
            requireCurrentIncomingRevision(occurrences.get(0).rawCalendar(), incoming.getRawCalendar());
        }

        // The user's reply status is written into a copy of the invitation, which then takes the
        // target's UID.
        String response = InvitationResponseComposer.receivedInvitationCalendar(
                incoming.getRawCalendar(), settings.getEmailAddress(), status);
        String bound = replaceSingleOccurrenceUid(response, target.targetUid());
        if (target.hasBoundMetadata()) {
            // With the same UID the invitation's sequence is kept; otherwise it becomes one above
            // the highest sequence of the master and the matching override, so master 3 and
            // override 5 give 6, and addExact throws instead of wrapping.
            int sequence = incoming.getSequence();
            if (!target.targetUid().equals(incoming.getUid())) {
                sequence = Math.addExact(components.stream()
                        .filter(file -> file.event().getRecurrenceId().isBlank()
                                || sameOccurrence(file.event(), incoming))
                        .mapToInt(file -> file.event().getSequence())
                        .max().getAsInt(), 1);
            }
            bound = rewriteIdentityProperties(bound, target.targetOrganizer(), sequence);
        }
        // A standalone invitation may only replace a resource that is itself one standalone
        // component.
        if (incoming.getRecurrenceId().isBlank()
                && (components.size() != 1 || !standalone(components.get(0).event()))) {
            throw new IllegalArgumentException("Kein eigenstaendiger Einzeltermin.");
        }
        if (target.hasBoundMetadata()) {
            var identities = CalendarFileCodec.originalDocumentComponents(raw);
            // identities.get(index) is taken as the identity of components.get(index); for an
            // override only the stored component for the same occurrence is replaced.
            for (int index = 0; index < components.size(); index++) {
                CalendarEventInfo event = components.get(index).event();
                if (!incoming.getRecurrenceId().isBlank()
                        && (event.getRecurrenceId().isBlank() || !sameOccurrence(event, incoming))) continue;
                // The stored RECURRENCE-ID line is reused so the replacement keeps the stored form
                // of the occurrence key.
                String upload = incoming.getRecurrenceId().isBlank() ? bound
                        : withRecurrence(bound, CalendarMailScanner.eventPropertyLine(
                                event.rawCalendar(), "RECURRENCE-ID"));
                return CalendarFileCodec.replaceOriginalRequest(raw, identities.get(index), upload);
            }
            // With no stored override yet, a new one is appended to the master component that has
            // the target UID.
            CalendarFileCodec.DocumentComponent master = identities.stream()
                    .filter(identity -> identity.uid().equals(target.targetUid()))
                    .filter(identity -> identity.recurrenceId().isBlank()).findFirst().get();
            // All-day overrides keep the date value; timed ones use the anchor formatted in UTC as
            // yyyyMMdd'T'HHmmss'Z'.
            String recurrenceId = incoming.isAllDay()
                    ? "RECURRENCE-ID;VALUE=DATE:" + incoming.getRecurrenceId()
                    : "RECURRENCE-ID:" + DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT)
                    .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(anchor(incoming)));
            return CalendarFileCodec.appendOriginalRequest(raw, master, withRecurrence(bound, recurrenceId));
        }
        // Unbound assignments are merged without rewriting organizer or sequence.
        return CalendarFileCodec.mergeInvitationOccurrence(raw, bound);
    }

    static String token(ConnectionSettings settings, CalendarInvitation incoming, String href,
            String uid, String etag) throws Exception {
        // Each part is followed by a zero byte so boundaries stay distinct: "ab" then "c" hashes
        // differently from "a" then "bc". The address is lowercased and the ETag reduced to its
        // identity; the result is 64 hex characters.
        var digest = MessageDigest.getInstance("SHA-256");
        for (String part : List.of(settings.getCalendarUrl(),
                settings.getEmailAddress().toLowerCase(Locale.ROOT), incoming.getRawCalendar(),
                href, uid, CalDavEntityTag.identity(etag))) {
            digest.update(part.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static String token(ConnectionSettings settings, CalendarInvitation incoming, String href,
            String uid, String etag, String organizer, int sequence) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        // Chains the five-part hex token with the lowercased organizer and decimal sequence, so a
        // change in either gives a different confirmation.
        digest.update(token(settings, incoming, href, uid, etag).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        for (String part : List.of(organizer.toLowerCase(Locale.ROOT), Integer.toString(sequence))) {
            digest.update(part.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static boolean organizerMismatch(String raw, CalendarInvitation incoming) throws Exception {
        // True when a standalone invitation's UID already exists in the resource under a different
        // organizer.
        return standalone(incoming) && CalendarFileCodec.read(raw).stream()
                .anyMatch(file -> file.event().getUid().equals(incoming.getUid())
                        && !file.event().getOrganizer().equalsIgnoreCase(incoming.getOrganizer()));
    }

    /** Rejects an incoming calendar whose DTSTAMP is missing or older than the stored one. */
    static void requireCurrentIncomingRevision(String upstream, String incoming) {
        // Both stamps must be UTC in fixed-width basic form, so string order equals time order;
        // equal stamps pass.
        String incomingStamp = CalendarMailScanner.property(incoming, "DTSTAMP");
        String upstreamStamp = CalendarMailScanner.property(upstream, "DTSTAMP");
        if (!incomingStamp.matches("[0-9]{8}T[0-9]{6}Z")
                || !upstreamStamp.matches("[0-9]{8}T[0-9]{6}Z")
                || incomingStamp.compareTo(upstreamStamp) < 0) {
            throw new IllegalArgumentException(
                    "Die Version der gespeicherten Serienzuordnung muss erneut geprüft werden.");
        }
    }

    private static String withRecurrence(String response, String recurrenceId) {
        // Both the new line and an existing RECURRENCE-ID line are required; replace swaps every
        // exact copy of the existing line followed by CRLF.
        if (recurrenceId.isBlank()) {
            throw new IllegalArgumentException("Keine eindeutige Serienkennung.");
        }
        String existing = CalendarMailScanner.eventPropertyLine(response, "RECURRENCE-ID");
        if (existing.isBlank()) throw new IllegalArgumentException("Keine eindeutige Serienkennung.");
        return response.replace(existing + "\r\n", recurrenceId + "\r\n");
    }

    /**
     * depth counts BEGIN and END lines, so depth 2 means properties of a component directly inside
     * the calendar; the output is unfolded.
     */
    private static String rewriteIdentityProperties(String calendar, String organizer, int sequence) {
        var result = new StringBuilder();
        int depth = 0;
        boolean sequenceWritten = false;
        for (String line : ICalendarInvitationParser.unfold(calendar).split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
            // The tenth character must end the name, so longer property names are left alone;
            // parameters are kept and only the value becomes the mailto address.
            if (depth == 2 && line.regionMatches(true, 0, "ORGANIZER", 0, 9)
                    && (line.charAt(9) == ':' || line.charAt(9) == ';')) {
                int separator = ICalendarInvitationParser.valueSeparator(line);
                line = line.substring(0, separator + 1) + "mailto:" + organizer;
            }
            if (depth == 2 && line.regionMatches(true, 0, "SEQUENCE:", 0, 9)) {
                line = "SEQUENCE:" + sequence;
                sequenceWritten = true;
            }
            // A component without SEQUENCE gets one inserted just before its END:VEVENT.
            if (depth == 2 && line.equalsIgnoreCase("END:VEVENT") && !sequenceWritten) {
                result.append("SEQUENCE:").append(sequence).append("\r\n");
            }
            result.append(line).append("\r\n");
            if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
        }
        return result.toString();
    }

    static void requireResource(String collection, String resource) {
        // Both URIs are normalized first, and the collection path gets exactly one trailing slash:
        // for collection path /cal, /cal/a.ics passes while /calendar/a.ics fails the prefix test.
        URI base = URI.create(collection).normalize();
        URI target = URI.create(resource).normalize();
        String basePath = base.getPath().replaceAll("/+$", "") + "/";
        if (!base.getScheme().equalsIgnoreCase(target.getScheme())
                || !base.getRawAuthority().equalsIgnoreCase(target.getRawAuthority())
                || target.getUserInfo() != null || target.getFragment() != null
                || target.getQuery() != null || !target.getPath().startsWith(basePath)
                || Arrays.stream(target.getPath().split("/")).anyMatch(segment -> Set.of(".", "..").contains(segment)))
            throw new IllegalArgumentException("Die ausgewählte Ressource liegt außerhalb des gewählten Kalenders.");
    }

    private static String replaceSingleOccurrenceUid(String calendar, String newUid) {
        var result = new StringBuilder();
        int depth = 0;
        int eventCount = 0;
        int uidCount = 0;
        for (String line : ICalendarInvitationParser.unfold(calendar).split("\r\n")) {
            // depth restarts at 1 on each VEVENT, so UID lines in nested components such as alarms
            // are not rewritten.
            if (line.equalsIgnoreCase("BEGIN:VEVENT")) {
                depth = 1;
                eventCount++;
            } else if (depth > 0 && line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                depth++;
            }
            if (depth == 1 && line.regionMatches(true, 0, "UID:", 0, 4)) {
                // The new UID is escaped as iCalendar text: backslash, semicolon and comma gain a
                // backslash, CR is dropped and LF becomes \n.
                line = "UID:" + newUid.replace("\\", "\\\\").replace("\r", "")
                        .replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,");
                uidCount++;
            }
            result.append(line).append("\r\n");
            if (depth > 0 && line.regionMatches(true, 0, "END:", 0, 4)) depth--;
        }
        // Exactly one VEVENT with exactly one UID is accepted; anything else throws.
        if (eventCount != 1 || uidCount != 1)
            throw new IllegalArgumentException("Keine eindeutige Einzeltermineinladung.");
        return result.toString();
    }

    private static String xml(String value) {
        // Ampersand goes first so the entities added afterwards are not escaped twice; quotes are
        // left as they are because the value is only used as element text.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The invitation identity a remembered assignment was made for; mergeRemembered compares the
     * UID exactly and the organizer ignoring case.
     */
    public record SeriesLink(String invitationUid, String invitationOrganizer) { }
}
