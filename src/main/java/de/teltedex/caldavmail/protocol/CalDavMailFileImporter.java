package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
     * offer a replacement with {@link #replaceFile}.
     */
    public ImportResult importFile(ConnectionSettings settings, String collectionUrl, String text,
            String expectedUid, Runnable checkCancelled) throws Exception {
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
}
