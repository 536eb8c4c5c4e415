/*
 * Creates, edits and deletes calendar events on a CalDAV server by sending ICS text over HTTP with
 * OkHttp. The save and editOccurrence paths first GET an existing resource, confirm that its ETag
 * still matches the one the caller holds, rewrite the fetched ICS through CalendarFileCodec, and
 * then PUT it back with If-Match. New resources get an If-None-Match PUT instead. compose builds
 * the VCALENDAR text that save uses for the whole event, and callers can also use it directly.
 * Before any request, each write path checks the target URL against the calendar URL with
 * CalDavSeriesMover.requireSameOrigin and disables redirect following.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Writes, edits and deletes calendar events as ICS resources over CalDAV. */
public final class CalDavEventWriter {

    /**
     * Content type sent with every PUT body.
     */
    private static final MediaType CALENDAR = MediaType.get("text/calendar; charset=utf-8");
    /**
     * Formats instants as UTC basic date-time; for example, epoch millisecond 0 becomes
     * 19700101T000000Z.
     */
    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);
    /**
     * Has no zone of its own, so it must be given zoned values; compose passes each instant
     * already converted with atZone.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT);

    /**
     * Base client; every request path derives a new client from it with newBuilder, so this
     * instance's own settings are never altered.
     */
    private final OkHttpClient client;

    public CalDavEventWriter() {
        this(new OkHttpClient());
    }

    /**
     * Package-private, so code in this package can supply the client whose settings every derived
     * client inherits.
     */
    CalDavEventWriter(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Replaces exactly one occurrence inside a recurring VEVENT. The supplied ETag guards the
     * series against changes made since it was read.
     */
    public OccurrenceWrite editOccurrence(
            ConnectionSettings settings, String resourceUrl, String expectedEtag, String uid,
            String recurrenceId, String expectedDeviceZone, long expectedOccurrenceStartMillis,
            long expectedOccurrenceEndMillis, Long replacementStartMillis,
            Long replacementEndMillis) throws Exception {
        // Rejects the call before any network traffic when the caller's ETag has no usable
        // identity, because the series could not be guarded against concurrent changes.
        if (CalDavEntityTag.identity(expectedEtag) == null) {
            throw new IllegalArgumentException(
                    "Für die Terminserie fehlt eine gültige ETag-Version.");
        }
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, so a bad resource URL
        // fails here.
        HttpUrl seriesUrl = HttpUrl.get(resourceUrl);
        CalDavSeriesMover.requireSameOrigin(HttpUrl.get(settings.getCalendarUrl()), seriesUrl);
        // With redirects and connection retries off, a redirect shows up as a non-success code,
        // and a conditional PUT is never resent on its own.
        OkHttpClient noRedirects = client.newBuilder().followRedirects(false)
                .followSslRedirects(false).retryOnConnectionFailure(false).build();
        // One header value is reused for the read, the write and the verification read.
        String authorization = Credentials.basic(settings.getCalendarUsername(),
                settings.getCalendarPassword(), StandardCharsets.UTF_8);
        OkHttpClient readClient;
        String currentEtag;
        String currentCalendar;
        // Identity encoding and no-cache ask for the server's current bytes, which are then edited
        // and compared.
        try (Response getResponse = DavHttpConnections.forRead(noRedirects).newCall(
                new Request.Builder().url(seriesUrl).header("Authorization", authorization)
                        .header("Accept-Encoding", "identity").header("Cache-Control", "no-cache")
                        .get().build()).execute()) {
            currentEtag = CalDavEntityTag.forIfMatch(getResponse.header("ETag"));
            // A non-200 code, a missing body or a changed ETag all abort; the cause is a
            // version-change exception only when versionConflict judges it a conflict, otherwise
            // null.
            if (getResponse.code() != 200 || getResponse.body() == null
                    || !CalDavEntityTag.equivalent(expectedEtag, currentEtag)) {
                throw new IllegalStateException(
                        "Die CalDAV-Serie konnte nicht in der erwarteten Version gelesen werden "
                                + "(HTTP " + getResponse.code() + ").",
                        versionConflict(getResponse, expectedEtag, uid, -1));
            }
            currentCalendar = getResponse.body().string();
            // The client returned by afterRead, rather than noRedirects, carries out the PUT and
            // the verification GET.
            readClient = DavHttpConnections.afterRead(noRedirects, getResponse);
        }
        CalendarFileCodec.OccurrenceEdit edited = CalendarFileCodec.editOccurrence(
                currentCalendar, uid, recurrenceId, expectedDeviceZone,
                expectedOccurrenceStartMillis, expectedOccurrenceEndMillis,
                replacementStartMillis, replacementEndMillis);
        String responseEtag;
        try (Response putResponse = readClient.newCall(new Request.Builder().url(seriesUrl)
                .header("Authorization", authorization).header("If-Match", currentEtag)
                .put(RequestBody.create(edited.calendar(), CALENDAR)).build()).execute()) {
            // Only 200 and 204 count as success here; unlike save, 201 is not accepted.
            if (putResponse.code() != 200 && putResponse.code() != 204) {
                throw new IllegalStateException(
                        "Der CalDAV-Serientermin konnte nicht gespeichert werden (HTTP "
                                + putResponse.code() + ").", versionConflict(putResponse, null, uid, -1));
            }
            // A missing ETag header yields the empty string rather than null.
            responseEtag = putResponse.header("ETag", "");
        }
        // A server ETag that differs from the pre-write one is taken directly as the new revision;
        // for example, expected "a" and response "b" return the If-Match form of "b".
        if (CalDavEntityTag.identity(responseEtag) != null
                && !CalDavEntityTag.equivalent(expectedEtag, responseEtag)) {
            return new OccurrenceWrite(
                    CalDavEntityTag.forIfMatch(responseEtag), edited.sequence());
        }
        // Some servers accept the PUT without returning the new ETag. Read the resulting
        // representation before the next write so we never reuse the pre-write version.
        try (Response verifyResponse = readClient.newCall(new Request.Builder().url(seriesUrl)
                .header("Authorization", authorization).header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache").get().build()).execute()) {
            // The re-read ETag is adopted only if the unfolded body equals the ICS just written,
            // so a representation changed by someone else is never mistaken for ours; otherwise
            // the PUT header value stays.
            if (verifyResponse.code() == 200 && verifyResponse.body() != null
                    && ICalendarInvitationParser.unfold(verifyResponse.body().string()).equals(
                            ICalendarInvitationParser.unfold(edited.calendar()))) {
                responseEtag = verifyResponse.header("ETag", "");
            }
        } catch (IOException ignored) {
            // The ETag from the PUT response is kept.
        }
        // newRevision returns empty when the ETag still equals the pre-write one, which the record
        // documents as an unknown revision.
        return new OccurrenceWrite(newRevision(responseEtag, expectedEtag), edited.sequence());
    }

    /**
     * Yields the empty string when the two tags are equivalent, so an unchanged tag is never
     * handed back as a new revision; otherwise it returns the If-Match form of the response tag.
     */
    private static String newRevision(String responseEtag, String previousEtag) {
        return CalDavEntityTag.equivalent(previousEtag, responseEtag)
                ? "" : CalDavEntityTag.forIfMatch(responseEtag);
    }

    /**
     * Returns the exception to attach as a cause, or null. A 412 counts as a conflict. For a 200
     * with a body and a precondition tag, the outcome instead depends on whether the response ETag
     * differs from that tag.
     */
    private static CalendarEventVersionChangedException versionConflict(
            Response response, String preconditionEtag, String uid, int expectedSequence) {
        boolean conflict = response.code() == 412;
        if (preconditionEtag != null && response.code() == 200 && response.body() != null) {
            String currentEtag = response.header("ETag");
            conflict = !CalDavEntityTag.equivalent(preconditionEtag, currentEtag);
        }
        // A sequence of -1 from editOccurrence and the fixed -1L are passed through as given.
        return conflict ? new CalendarEventVersionChangedException(uid, expectedSequence, -1L) : null;
    }

    /** Creates a new event with the given title, location and time range. */
    public CalendarEventInfo create(ConnectionSettings settings, String calendarUrl,
            String title, String location, long startEpochMillis, long endEpochMillis)
            throws Exception {
        // Blank UID and resource URL send save down the creation path. The account email becomes
        // the organizer, the sequence starts at 0, the reminder is null and the event is not
        // all-day.
        return save(settings, calendarUrl, new CalendarEventPayload(
                "", title, "", location, startEpochMillis, endEpochMillis, "",
                settings.getEmailAddress(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyMap(), 0, "", null, Collections.emptyList(),
                "", "", false));
    }

    public CalendarEventInfo save(
            ConnectionSettings settings, String calendarUrl, CalendarEventPayload payload)
            throws Exception {
        // An empty recurrence ID means the whole event is written, not an occurrence override.
        return save(settings, calendarUrl, payload, "");
    }

    public CalendarEventInfo save(
            ConnectionSettings settings, String calendarUrl, CalendarEventPayload payload,
            String overrideRecurrenceId) throws Exception {
        // A non-blank recurrence ID selects occurrence mode, which edits one instance inside an
        // existing series resource.
        boolean occurrence = overrideRecurrenceId != null && !overrideRecurrenceId.isBlank();
        boolean creating = payload.getUid().isBlank();
        // UID and resource URL are tested separately, so a payload with a UID but no URL is
        // written as a new resource that keeps that UID.
        boolean newResource = payload.getResourceUrl().isBlank();
        // An occurrence override can only be written into an existing series.
        if (occurrence && newResource) {
            throw new IllegalArgumentException("Die ursprüngliche CalDAV-Serie des Vorkommens fehlt.");
        }
        // Updating an existing resource needs both its UID and an ETag with an identity for the
        // conditional GET and PUT.
        if (!newResource && (creating
                || CalDavEntityTag.identity(payload.getEtag()) == null)) {
            throw new IllegalArgumentException(
                    "Für den vorhandenen Termin fehlen UID oder sichere ETag-Version.");
        }
        String uid = creating
                ? UUID.randomUUID() + "@morga" : payload.getUid();
        // The sequence increments on every edit; an event read with sequence 3 is written with 4,
        // while new events start at 0.
        CalendarEventPayload event = new CalendarEventPayload(
                uid, payload.getTitle(), payload.getDescription(), payload.getLocation(),
                payload.getStartEpochMillis(), payload.getEndEpochMillis(),
                payload.getTimeZoneId(),
                payload.getOrganizer().isBlank() ? settings.getEmailAddress() : payload.getOrganizer(),
                payload.getAttendees(), payload.getOptionalAttendees(), payload.getAttendeeStatuses(),
                creating ? 0 : payload.getSequence() + 1,
                // The selected occurrence is stored as an override without repeating the series rule.
                occurrence ? "" : payload.getRecurrenceRule(),
                payload.getReminderMinutes(), payload.getAttachments(), payload.getResourceUrl(),
                payload.getEtag(), payload.isAllDay(), payload.getShowAs(),
                payload.getBufferBeforeMinutes(), payload.getBufferAfterMinutes());
        // Serves as the PUT body only for a new resource; an existing one is replaced below by the
        // codec's edit of the fetched ICS.
        String entireEventIcs = compose(event, "");
        String baseUrl = calendarUrl.endsWith("/") ? calendarUrl : calendarUrl + "/";
        String eventUrl = event.getResourceUrl().isBlank()
                ? baseUrl + URLEncoder.encode(uid, StandardCharsets.UTF_8)
                .replace("+", "%20") + ".ics"
                : event.getResourceUrl();
        OkHttpClient noRedirects = client.newBuilder().followRedirects(false)
                .followSslRedirects(false).retryOnConnectionFailure(false).build();
        // Checked after the URL is derived and before any request, so a resource URL from the
        // payload is covered too.
        CalDavSeriesMover.requireSameOrigin(HttpUrl.get(calendarUrl), HttpUrl.get(eventUrl));
        String currentEtag = "";
        CalendarInvitation selectedOccurrence = null;
        String ics = entireEventIcs;
        if (!newResource) {
            try (Response getResponse = DavHttpConnections.forRead(noRedirects).newCall(
                    new Request.Builder().url(eventUrl).header("Authorization",
                            Credentials.basic(settings.getCalendarUsername(),
                                    settings.getCalendarPassword(), StandardCharsets.UTF_8))
                            .header("Accept-Encoding", "identity")
                            .header("Cache-Control", "no-cache").get().build()).execute()) {
                currentEtag = CalDavEntityTag.forIfMatch(getResponse.header("ETag"));
                // The caller's ETag must still match the server's before anything is written;
                // otherwise the payload's sequence goes into the conflict exception.
                if (getResponse.code() != 200 || getResponse.body() == null
                        || !CalDavEntityTag.equivalent(event.getEtag(), currentEtag)) {
                    throw new IllegalStateException(
                            "Der CalDAV-Termin konnte nicht in der erwarteten Version gelesen werden "
                                    + "(HTTP " + getResponse.code() + ").",
                            versionConflict(getResponse, event.getEtag(), uid, payload.getSequence()));
                }
                String currentCalendar = getResponse.body().string();
                // The client from afterRead replaces noRedirects, so the PUT below uses it.
                noRedirects = DavHttpConnections.afterRead(noRedirects, getResponse);
                if (occurrence) {
                    CalendarFileCodec.SelectedOccurrenceEdit edited =
                            CalendarFileCodec.editSelectedOccurrence(
                                    currentCalendar, event, overrideRecurrenceId);
                    ics = edited.calendar();
                    selectedOccurrence = edited.event();
                } else {
                    // The master is merged into the fetched calendar instead of overwriting it, so
                    // content written by compose alone is not all that remains.
                    ics = CalendarFileCodec.editMaster(currentCalendar, event);
                }
            }
        }
        // For whole-event writes, the returned event is the master VEVENT parsed back from the
        // written ICS: matching UID and blank recurrence ID. If none is found, get() throws
        // NoSuchElementException.
        CalendarInvitation savedEvent = selectedOccurrence != null
                ? selectedOccurrence
                : ICalendarInvitationParser.parseAll(ics, true).stream()
                .filter(candidate -> candidate.getUid().equals(uid)
                        && candidate.getRecurrenceId().isBlank())
                .findFirst().get();
        Request.Builder put = new Request.Builder().url(eventUrl).header("Authorization",
                Credentials.basic(settings.getCalendarUsername(), settings.getCalendarPassword(),
                        StandardCharsets.UTF_8))
                .put(RequestBody.create(ics, CALENDAR));
        // If-None-Match "*" makes the PUT fail when a resource already exists at the derived URL,
        // so an existing event is never silently overwritten.
        if (newResource) {
            put.header("If-None-Match", "*");
        } else {
            put.header("If-Match", currentEtag);
        }
        String responseEtag;
        try (Response putResponse = noRedirects.newCall(put.build()).execute()) {
            if (putResponse.code() != 200 && putResponse.code() != 201
                    && putResponse.code() != 204) {
                // The version-change cause is attached only for a 412 on an existing resource; for
                // new resources, and for other codes, the cause is null.
                throw new IllegalStateException("CalDAV-Termin konnte nicht gespeichert werden (HTTP "
                        + putResponse.code() + ").", newResource || putResponse.code() != 412
                        ? null
                        : new CalendarEventVersionChangedException(
                                uid, payload.getSequence(), -1L));
            }
            responseEtag = putResponse.header("ETag", "");
        }
        // For a new resource, currentEtag is empty, so any returned ETag that is not equivalent to
        // empty becomes the revision.
        CalendarEventInfo stored = new CalendarEventInfo(
                savedEvent, eventUrl, newRevision(responseEtag, currentEtag));
        // Occurrence results carry the override's recurrence ID alongside the stored times.
        return occurrence
                ? new CalendarEventInfo(stored, stored.getStartEpochMillis(),
                        stored.getEndEpochMillis(), overrideRecurrenceId)
                : stored;
    }

    public void delete(ConnectionSettings settings, String eventUrl, String expectedEtag)
            throws Exception {
        if (eventUrl == null || eventUrl.isBlank()) {
            throw new IllegalArgumentException("Die CalDAV-Ressource des Termins fehlt.");
        }
        CalDavSeriesMover.requireSameOrigin(
                HttpUrl.get(settings.getCalendarUrl()), HttpUrl.get(eventUrl));
        Request.Builder request = new Request.Builder().url(eventUrl).header("Authorization",
                Credentials.basic(settings.getCalendarUsername(), settings.getCalendarPassword(),
                        StandardCharsets.UTF_8)).delete();
        // Without an expected ETag the DELETE is unconditional.
        if (expectedEtag != null && !expectedEtag.isBlank()) {
            request.header("If-Match", expectedEtag);
        }
        try (Response response = client.newBuilder().followRedirects(false)
                .followSslRedirects(false).build().newCall(request.build()).execute()) {
            // A 404 counts as success, so deleting a resource that is already gone does not fail.
            if (response.code() != 200 && response.code() != 204 && response.code() != 404) {
                throw new IllegalStateException(
                        "CalDAV-Termin konnte nicht gelöscht werden (HTTP " + response.code() + ").");
            }
        }
    }

    public String compose(CalendarEventPayload event, String method) {
        // Without a comment, the whole event is covered.
        return compose(event, method, "");
    }

    public String compose(CalendarEventPayload event, String method, String comment) {
        return compose(event, method, comment, true);
    }

    /** Builds a VCALENDAR with one VEVENT; entireEvent marks a cancellation as covering the whole event. */
    String compose(CalendarEventPayload event, String method,
            String comment, boolean entireEvent) {
        // The method is compared ignoring case, so "cancel" also counts as a cancellation.
        boolean cancellation = "CANCEL".equalsIgnoreCase(method);
        StringBuilder ics = new StringBuilder();
        line(ics, "BEGIN:VCALENDAR");
        line(ics, "VERSION:2.0");
        line(ics, "PRODID:-//MOrga//Calendar//DE");
        line(ics, "CALSCALE:GREGORIAN");
        // METHOD is written only for scheduling messages, trimmed and uppercased; stored resources
        // from save carry none.
        if (method != null && !method.isBlank()) {
            line(ics, "METHOD:" + method.trim().toUpperCase(Locale.ROOT));
        }
        line(ics, "BEGIN:VEVENT");
        line(ics, "UID:" + escape(event.getUid()));
        // DTSTAMP is the current time, so two calls with the same payload produce different text.
        line(ics, "DTSTAMP:" + UTC.format(Instant.now()));
        line(ics, "SEQUENCE:" + event.getSequence());
        // All-day dates are taken in the event's zone, or in the system zone when none is set;
        // epoch 0 in UTC gives DTSTART;VALUE=DATE:19700101.
        if (event.isAllDay()) {
            ZoneId eventZone = event.getTimeZoneId().isBlank()
                    ? ZoneId.systemDefault() : zone(event.getTimeZoneId());
            line(ics, "DTSTART;VALUE=DATE:" + DATE.format(
                    Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(eventZone)));
            line(ics, "DTEND;VALUE=DATE:" + DATE.format(
                    Instant.ofEpochMilli(event.getEndEpochMillis()).atZone(eventZone)));
        } else {
            line(ics, "DTSTART:" + UTC.format(Instant.ofEpochMilli(event.getStartEpochMillis())));
            line(ics, "DTEND:" + UTC.format(Instant.ofEpochMilli(event.getEndEpochMillis())));
        }
        line(ics, "SUMMARY:" + escape(event.getTitle()));
        if (!event.getDescription().isBlank()) {
            line(ics, "DESCRIPTION:" + escape(event.getDescription()));
        }
        if (comment != null && !comment.isBlank()) {
            line(ics, "COMMENT:" + escape(comment.trim()));
        }
        if (!event.getLocation().isBlank()) {
            line(ics, "LOCATION:" + escape(event.getLocation()));
        }
        if (!event.getOrganizer().isBlank()) {
            line(ics, "ORGANIZER:mailto:" + event.getOrganizer().trim());
        }
        for (String attendee : event.getAttendees()) {
            if (!attendee.isBlank()) {
                // Optional membership and status keys are matched ignoring case. A status is used
                // only if it is exactly ACCEPTED, TENTATIVE or DECLINED, so "accepted" in lower
                // case yields NEEDS-ACTION.
                String role = event.getOptionalAttendees().stream().anyMatch(
                        optional -> optional.equalsIgnoreCase(attendee))
                        ? "OPT-PARTICIPANT" : "REQ-PARTICIPANT";
                String status = event.getAttendeeStatuses().entrySet().stream().filter(
                        entry -> entry.getKey().equalsIgnoreCase(attendee))
                        .map(Map.Entry::getValue)
                        .filter(value -> value.equals("ACCEPTED") || value.equals("TENTATIVE")
                                || value.equals("DECLINED"))
                        .findFirst().orElse("NEEDS-ACTION");
                line(ics, "ATTENDEE;ROLE=" + role + ";PARTSTAT=" + status
                        + ";RSVP=TRUE:mailto:" + attendee.trim());
            }
        }
        // A cancellation limited to part of the event omits STATUS:CANCELLED.
        if (cancellation && entireEvent) line(ics, "STATUS:CANCELLED");
        if (!cancellation) {
            // Buffer properties are emitted only for method-less output such as the stored
            // resource, never for scheduling messages.
            if (method == null || method.isBlank()) {
                if (event.getBufferBeforeMinutes() != null) {
                    line(ics, CalendarTimeBufferProperties.line(
                            "X-MORGA-BUFFER-BEFORE",
                            event.getBufferBeforeMinutes()));
                }
                if (event.getBufferAfterMinutes() != null) {
                    line(ics, CalendarTimeBufferProperties.line(
                            "X-MORGA-BUFFER-AFTER",
                            event.getBufferAfterMinutes()));
                }
            }
            // TRANSP and the Microsoft busy status express the event's show-as state.
            CalendarShowAs showAs = event.getShowAs();
            // FREE maps to TRANSPARENT, and every other show-as value maps to OPAQUE.
            line(ics, "TRANSP:" + (showAs == CalendarShowAs.FREE ? "TRANSPARENT" : "OPAQUE"));
            line(ics, "X-MICROSOFT-CDO-BUSYSTATUS:" + showAs.name());
            if (showAs == CalendarShowAs.TENTATIVE) {
                line(ics, "STATUS:TENTATIVE");
            }
        }
        if (!event.getRecurrenceRule().isBlank()) {
            // The rule is uppercased, so a lowercase rule such as freq=weekly is written as
            // FREQ=WEEKLY.
            line(ics, "RRULE:" + event.getRecurrenceRule().trim().toUpperCase(Locale.ROOT));
        }
        for (CalendarAttachmentData attachment : event.getAttachments()) {
            // Attachments without data are skipped rather than written empty.
            if (!attachment.getBase64Data().isBlank()) {
                line(ics, "ATTACH;ENCODING=BASE64;VALUE=BINARY;FMTTYPE="
                        + safeParameter(attachment.getMimeType()) + ";FILENAME="
                        + quotedParameter(attachment.getFileName())
                        + ":" + attachment.getBase64Data());
            }
        }
        if (!cancellation && event.getReminderMinutes() != null) {
            line(ics, "BEGIN:VALARM");
            line(ics, "ACTION:DISPLAY");
            line(ics, "DESCRIPTION:" + escape(event.getTitle()));
            // Negative reminder minutes are clamped, so -5 gives TRIGGER:-PT0M and 15 gives
            // TRIGGER:-PT15M.
            int reminder = Math.max(0, event.getReminderMinutes());
            line(ics, "TRIGGER:-PT" + reminder + "M");
            line(ics, "END:VALARM");
        }
        line(ics, "END:VEVENT");
        line(ics, "END:VCALENDAR");
        return ics.toString();
    }
    /**
     * Backslashes are doubled first so the escapes added later are not doubled again; CR is
     * dropped and LF becomes \n, so "a,b;c" becomes a\,b\;c.
     */
    static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n")
                .replace(",", "\\,").replace(";", "\\;");
    }

    private static ZoneId zone(String timeZoneId) {
        try {
            return ZoneId.of(timeZoneId);
        } catch (Exception ignored) {
            // Unknown zone ids fall back to the device zone.
            return ZoneId.systemDefault();
        }
    }


    private static void line(StringBuilder ics, String value) {
        // Every ICS line ends with CRLF.
        ics.append(value).append("\r\n");
    }

    /**
     * A blank type falls back to application/octet-stream; otherwise every character outside the
     * allowed set is removed, so "text/html; x" becomes text/htmlx.
     */
    private static String safeParameter(String value) {
        return value == null || value.isBlank()
                ? "application/octet-stream"
                : value.replaceAll("[^A-Za-z0-9!#$&^_.+/-]", "");
    }

    /**
     * Caret escaping is applied with ^ doubled before quotes become ^', so the carets this
     * introduces are not doubled again; a"b becomes "a^'b", and blank names get a fixed default.
     */
    private static String quotedParameter(String value) {
        String safe = value == null || value.isBlank()
                ? "Anhang"
                : value.replace("\\", "_").replace("\r", "").replace("\n", "")
                        .replace("^", "^^").replace("\"", "^'");
        return "\"" + safe + "\"";
    }
    /**
     * @param etag     new revision of the series, or empty if it is unknown
     * @param sequence sequence value written for the edited occurrence
     */
    public record OccurrenceWrite(String etag, int sequence) { }
}
