package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stores calendar data that arrived as a file or in a mail on a CalDAV server.
 */
public final class CalDavMailFileImporter {

    /**
     * Marks every ORGANIZER and ATTENDEE with SCHEDULE-AGENT=CLIENT (RFC 6638), so a scheduling
     * server stores the imported event without mailing invitations of its own: the people in it
     * were already invited by whoever sent the file.
     */
    static String withoutServerScheduling(String input) {
        String unfolded = ICalendarInvitationParser.unfold(input);
        StringBuilder result = new StringBuilder(unfolded.length() + 64);
        for (String line : unfolded.split("\r\n", -1)) {
            String upper = line.toUpperCase(Locale.ROOT);
            int colon = ICalendarInvitationParser.valueSeparator(line);
            boolean party = (upper.startsWith("ORGANIZER") || upper.startsWith("ATTENDEE")) && colon > 0
                    && (upper.charAt(upper.startsWith("ORGANIZER") ? 9 : 8) == ';'
                    || upper.charAt(upper.startsWith("ORGANIZER") ? 9 : 8) == ':');
            if (party) {
                String key = line.substring(0, colon).replaceAll("(?i);SCHEDULE-AGENT=[^;:]*", "");
                line = key + ";SCHEDULE-AGENT=CLIENT" + line.substring(colon);
            }
            if (result.length() > 0) result.append("\r\n");
            result.append(line);
        }
        return result.toString();
    }

    private static final MediaType CALENDAR = MediaType.get("text/calendar; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(20)).readTimeout(Duration.ofSeconds(60)).build();

    /**
     * Stores a file of one event family as a new resource. When the collection already holds its
     * UID nothing is written: the stored events and their version come back so the caller can
     * offer a replacement with {@link #replaceFile}. A calendar file of several families (no
     * previewed UID) stores each family as a resource of its own, those the collection already
     * holds left as they are; what it stored comes back.
     */
    public ImportResult importFile(ConnectionSettings settings, String collectionUrl, String text,
            String expectedUid, Runnable checkCancelled) throws Exception {
        List<CalendarFileCodec.DocumentComponent> keys = expectedUid == null || expectedUid.isBlank()
                ? CalendarFileCodec.generatedExportComponents(text) : List.of();
        List<String> uids = keys.stream().map(CalendarFileCodec.DocumentComponent::uid).distinct().toList();
        if (uids.size() > 1) {
            ArrayList<CalendarEventInfo> stored = new ArrayList<>();
            for (String each : uids) {
                // The codec's export keeps the family's own text and the time zones it uses.
                String family = CalendarFileCodec.exportOriginalDocuments(List.of(new CalendarFileCodec.OriginalExportPart(
                        "import", text, keys.stream().filter(key -> key.uid().equals(each))
                        .map(key -> new CalendarFileCodec.OriginalExportSelection(key, "", null)).toList(), true)))
                        .icalendar();
                ImportResult result = importFile(settings, collectionUrl, family, each, checkCancelled);
                if (result.imported()) stored.addAll(result.events());
            }
            return new ImportResult(true, stored, "");
        }
        String uid = fileUid(text, expectedUid);
        checkCancelled.run();
        CalDavEventReader reader = new CalDavEventReader();
        List<CalendarEventInfo> existing = reader.findByUid(settings, collectionUrl, uid);
        if (!existing.isEmpty()) return new ImportResult(false, existing, existing.get(0).getEtag());
        checkCancelled.run();
        String folder = collectionUrl.endsWith("/") ? collectionUrl : collectionUrl + "/";
        HttpUrl target = HttpUrl.get(folder).resolve(UUID.randomUUID() + ".ics");
        // If-None-Match: * keeps a resource created meanwhile under that name.
        put(settings, target, CalendarFileCodec.forCalDavResource(withoutServerScheduling(text)), null);
        List<CalendarEventInfo> stored = reader.findByUid(settings, collectionUrl, uid);
        return new ImportResult(true, stored, stored.isEmpty() ? "" : stored.get(0).getEtag());
    }

    /**
     * Merges the file into the stored family of the same UID. The stored resource must still have
     * expectedVersion; any other version means it changed since the caller looked, and nothing is
     * written.
     */
    public ImportResult replaceFile(ConnectionSettings settings, String collectionUrl, String text,
            String expectedUid, String expectedVersion, Runnable checkCancelled) throws Exception {
        String uid = fileUid(text, expectedUid);
        CalDavEventReader reader = new CalDavEventReader();
        List<CalendarEventInfo> existing = reader.findByUid(settings, collectionUrl, uid);
        if (existing.isEmpty() || !existing.get(0).getEtag().equals(expectedVersion)) {
            throw new ImportChangedException();
        }
        HttpUrl target = HttpUrl.get(existing.get(0).getResourceUrl());
        checkCancelled.run();
        String current = get(settings, target, expectedVersion);
        String merged = CalendarFileCodec.mergeMailImport(current, text, uid);
        checkCancelled.run();
        put(settings, target, CalendarFileCodec.forCalDavResource(merged), expectedVersion);
        List<CalendarEventInfo> stored = reader.findByUid(settings, collectionUrl, uid);
        return new ImportResult(true, stored, stored.isEmpty() ? "" : stored.get(0).getEtag());
    }

    /** The file must hold exactly one UID, and the one the caller previewed when it names one. */
    private static String fileUid(String text, String expectedUid) throws Exception {
        List<CalendarFileCodec.FileEvent> events = CalendarFileCodec.readMailImport(text);
        String uid = events.get(0).event().getUid();
        if (expectedUid != null && !expectedUid.isBlank() && !expectedUid.equals(uid)) {
            throw new ImportChangedException();
        }
        return uid;
    }

    private String get(ConnectionSettings settings, HttpUrl url, String expectedVersion) throws Exception {
        Request request = new Request.Builder().url(url)
                .header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                        settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .get().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 404 || !expectedVersion.equals(response.header("ETag", ""))) {
                throw new ImportChangedException();
            }
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("CalDAV antwortet mit HTTP " + response.code() + ".");
            }
            return response.body().string();
        }
    }

    /** A null version creates (If-None-Match: *), any other replaces exactly that version. */
    private void put(ConnectionSettings settings, HttpUrl url, String body, String version) throws Exception {
        Request.Builder request = new Request.Builder().url(url)
                .header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                        settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .put(RequestBody.create(body, CALENDAR));
        if (version == null) request.header("If-None-Match", "*");
        else request.header("If-Match", version);
        try (Response response = client.newCall(request.build()).execute()) {
            if (response.code() == 412) throw new ImportChangedException();
            if (!response.isSuccessful()) {
                throw new IOException("CalDAV-Import antwortet mit HTTP " + response.code() + ".");
            }
        }
    }

    /**
     * Reads one stored original resource as the server holds it, with its version. The
     * interpretation time zone belongs to whoever reads the floating times in it; the text comes
     * back unchanged but for its line breaks, which read as the collection's inventory (XML) gives
     * them, so a readback compares equal to the same version listed there.
     */
    public CalDavEventReader.CalendarResourceInfo readOriginalResource(ConnectionSettings settings,
            String collectionUrl, String resourceUrl, String interpretationTimeZone,
            Runnable checkCancelled) throws Exception {
        HttpUrl url = resourceUrl(collectionUrl, resourceUrl);
        checkCancelled.run();
        Request request = authorized(settings, url).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 404) throw new OriginalResourceMissingException();
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("CalDAV antwortet mit HTTP " + response.code() + ".");
            }
            return new CalDavEventReader.CalendarResourceInfo(url.toString(),
                    response.header("ETag", ""), response.body().string().replaceAll("\r\n?", "\n"));
        }
    }

    /**
     * Creates an original resource that must not exist yet (If-None-Match: *) and reads it back.
     * beforeCreate runs first; when it fails nothing was sent, which
     * {@link OriginalCreateNotStartedException} tells the caller.
     */
    public CalDavEventReader.CalendarResourceInfo createOriginalResource(ConnectionSettings settings,
            String collectionUrl, String resourceUrl, String proposal, String interpretationTimeZone,
            Runnable checkCancelled, Runnable beforeCreate) throws Exception {
        HttpUrl url = resourceUrl(collectionUrl, resourceUrl);
        checkCancelled.run();
        try {
            beforeCreate.run();
        } catch (RuntimeException error) {
            throw new OriginalCreateNotStartedException(error);
        }
        put(settings, url, proposal, null);
        return readOriginalResource(settings, collectionUrl, url.toString(), interpretationTimeZone, checkCancelled);
    }

    /**
     * Replaces exactly the expected version of an original resource and reads it back. The
     * replacement is stored as the caller prepared it (its scheduling parameters included, a
     * participation reply's as well), since the caller checks that the readback preserves it.
     */
    public CalDavEventReader.CalendarResourceInfo replaceOriginalResource(ConnectionSettings settings,
            String collectionUrl, CalDavEventReader.CalendarResourceInfo expected, String replacement,
            String interpretationTimeZone, Runnable checkCancelled, boolean participationReply)
            throws Exception {
        HttpUrl url = resourceUrl(collectionUrl, expected.href());
        checkCancelled.run();
        put(settings, url, replacement, expected.etag());
        return readOriginalResource(settings, collectionUrl, url.toString(), interpretationTimeZone, checkCancelled);
    }

    /**
     * Deletes exactly the expected version of an original resource. beforeDelete runs first; when
     * it fails nothing was sent ({@link OriginalDeleteNotStartedException}).
     */
    public void deleteOriginalResource(ConnectionSettings settings, String collectionUrl,
            CalDavEventReader.CalendarResourceInfo expected, String interpretationTimeZone,
            Runnable checkCancelled, Runnable beforeDelete) throws Exception {
        HttpUrl url = resourceUrl(collectionUrl, expected.href());
        checkCancelled.run();
        try {
            beforeDelete.run();
        } catch (RuntimeException error) {
            throw new OriginalDeleteNotStartedException(error);
        }
        Request request = authorized(settings, url).header("If-Match", expected.etag()).delete().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() == 412 || response.code() == 404) throw new ImportChangedException();
            if (!response.isSuccessful()) {
                throw new IOException("CalDAV-Löschen antwortet mit HTTP " + response.code() + ".");
            }
        }
    }

    /**
     * True when the collection's server announces RFC 6638 automatic scheduling in its DAV
     * header, so replies stored there reach the organizer without a mail from the app.
     */
    public boolean supportsAutoScheduling(ConnectionSettings settings, String collectionUrl,
            Runnable checkCancelled) throws Exception {
        checkCancelled.run();
        Request request = authorized(settings, HttpUrl.get(collectionUrl))
                .method("OPTIONS", null).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) return false;
            for (String header : response.headers("DAV")) {
                if (header.toLowerCase(Locale.ROOT).contains("calendar-auto-schedule")) return true;
            }
            return false;
        }
    }

    /** A resource URL from the server or relative to the collection, on the collection's host. */
    private static HttpUrl resourceUrl(String collectionUrl, String resourceUrl) {
        HttpUrl collection = HttpUrl.get(collectionUrl);
        HttpUrl url = collection.resolve(resourceUrl);
        if (url == null) throw new IllegalArgumentException("Ungültige Kalenderressource.");
        CalDavSeriesMover.requireSameOrigin(collection, url);
        return url;
    }

    private static Request.Builder authorized(ConnectionSettings settings, HttpUrl url) {
        return new Request.Builder().url(url).header("Authorization", Credentials.basic(
                settings.getCalendarUsername(), settings.getCalendarPassword(), StandardCharsets.UTF_8));
    }

    /** What an import stored, or found stored under the file's UID when imported is false. */
    public static final class ImportResult {
        private final boolean imported;
        private final List<CalendarEventInfo> events;
        private final String existingVersion;

        ImportResult(boolean imported, List<CalendarEventInfo> events, String existingVersion) {
            this.imported = imported;
            this.events = List.copyOf(events);
            this.existingVersion = existingVersion;
        }

        public boolean imported() { return imported; }

        public List<CalendarEventInfo> events() { return events; }

        public String existingVersion() { return existingVersion; }
    }

    /** The stored family changed after the caller read it; nothing was written. */
    public static final class ImportChangedException extends IOException {
        ImportChangedException() {
            super("Der Kalendereintrag wurde inzwischen auf dem Server geändert.");
        }
    }

    /** The original resource is not (or no longer) on the server. */
    public static final class OriginalResourceMissingException extends IOException {
        OriginalResourceMissingException() {
            super("Das Kalenderoriginal ist auf dem Server nicht vorhanden.");
        }
    }

    /** beforeCreate failed, so no create request was sent; the cause is the hook's failure. */
    public static final class OriginalCreateNotStartedException extends IOException {
        OriginalCreateNotStartedException(Throwable cause) {
            super("Das Kalenderoriginal wurde nicht angelegt.", cause);
        }
    }

    /** beforeDelete failed, so no delete request was sent; the cause is the hook's failure. */
    public static final class OriginalDeleteNotStartedException extends IOException {
        OriginalDeleteNotStartedException(Throwable cause) {
            super("Das Kalenderoriginal wurde nicht gelöscht.", cause);
        }
    }
}
