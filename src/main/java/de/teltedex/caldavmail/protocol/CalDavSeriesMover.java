/*
 * Moves a CalDAV calendar resource to another collection on the same server, guarded by both its
 * ETag and a SHA-256 hash of its body. fingerprint returns that hash, which move and copyAndDelete
 * then require together with the ETag. move sends a single MOVE request; copyAndDelete copies to a
 * name built from an operation id and deletes the source only after probing that the server
 * evaluates If conditions on the copy. Both reread source and destination first, so repeating a
 * call after a finished step returns the destination URL. All requests go through the shared
 * transport with Basic credentials and no-cache headers.
 */
package de.teltedex.caldavmail.protocol;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

public final class CalDavSeriesMover {
    /**
     * Content type for the copying PUT; the body bytes themselves are forwarded unchanged.
     */
    private static final MediaType CALENDAR = MediaType.get("text/calendar; charset=utf-8");

    private final DavHttpConnections.Session transport;

    public CalDavSeriesMover() {
        this(new OkHttpClient());
    }

    CalDavSeriesMover(OkHttpClient httpClient) {
        transport = new DavHttpConnections.Session(httpClient);
    }

    /**
     * Returns the 32-byte SHA-256 of the current source body, but only while the server's ETag is
     * still equivalent to the expected one; a missing source is a version conflict.
     */
    public byte[] fingerprint(ConnectionSettings settings, String sourceResourceUrl,
                              String expectedSourceEtag) throws Exception {
        requireStrongEtag(expectedSourceEtag);
        HttpUrl source = HttpUrl.get(sourceResourceUrl);
        // The source must share scheme, host and port with the configured calendar URL; paths are
        // not compared.
        requireSameOrigin(HttpUrl.get(settings.getCalendarUrl()), source);
        ResourceState sourceState = resourceState(settings, source);
        requireSourceRevision(sourceState, expectedSourceEtag);
        return sourceState.fingerprint();
    }

    public String move(ConnectionSettings settings, String sourceResourceUrl,
                       String destinationCollectionUrl, String expectedSourceEtag,
                       byte[] expectedSourceFingerprint) throws Exception {
        requireStrongEtag(expectedSourceEtag);
        // 32 bytes is the SHA-256 length that resourceState produces.
        if (expectedSourceFingerprint == null || expectedSourceFingerprint.length != 32)
            throw new IllegalArgumentException("Der Inhalt der Quellserie wurde nicht bestätigt.");
        HttpUrl source = HttpUrl.get(sourceResourceUrl);
        HttpUrl destinationCollection = HttpUrl.get(destinationCollectionUrl);
        requireSameOrigin(HttpUrl.get(settings.getCalendarUrl()), source);
        requireSameOrigin(source, destinationCollection);
        // The destination reuses the source's last path segment; a source ending in "/" has an
        // empty last segment and is refused.
        String fileName = source.pathSegments().get(source.pathSize() - 1);
        if (fileName.isBlank() || source.query() != null || destinationCollection.query() != null)
            throw new IllegalArgumentException("Ungültiger Pfad für den CalDAV-Serienwechsel.");
        // fragment(null) drops any fragment of the collection URL before the file name is
        // appended.
        HttpUrl destination = destinationCollection.newBuilder()
            .fragment(null)
            .addPathSegment(fileName)
            .build();
        if (source.equals(destination))
            throw new IllegalArgumentException("Quell- und Zieltermin sind identisch.");

        // A missing source plus a destination holding the expected bytes means an earlier move
        // completed, so the destination is returned without another MOVE.
        ResourceState currentSource = resourceState(settings, source);
        if (currentSource == null && matchesFingerprint(resourceState(settings, destination),
                expectedSourceFingerprint)) return destination.toString();
        requireSourceRevision(currentSource, expectedSourceEtag);
        if (!matchesFingerprint(currentSource, expectedSourceFingerprint)) throw versionConflict();
        // If-Match ties the MOVE to the checked revision, and Overwrite F makes the server refuse
        // instead of replacing an existing destination.
        Request request = request(settings, source).method("MOVE", null)
            .header("If-Match", CalDavEntityTag.forIfMatch(currentSource.etag()))
            .header("Destination", destination.toString())
            .header("Overwrite", "F")
            .build();
        int code;
        try (Response response = transport.execute(request)) { code = response.code(); }
        if (code == 201 || code == 204) return destination.toString();
        // Reported as MoveUnsupported so this case can be told apart from other failures.
        if (code == 405 || code == 501) throw new MoveUnsupported(code);
        // After 404 or 412 the resource may already have moved; if the source is now gone and the
        // destination matches the fingerprint, the move counts as done.
        if ((code == 404 || code == 412) && resourceState(settings, source) == null) {
            ResourceState currentDestination = resourceState(settings, destination);
            if (currentDestination != null && MessageDigest.isEqual(expectedSourceFingerprint,
                    currentDestination.fingerprint())) return destination.toString();
        }
        if (code == 412) throw versionConflict();
        throw new IllegalStateException("CalDAV-Terminserie konnte nicht verschoben werden (HTTP " + code + ").");
    }

    /**
     * Kopiert die Quellserie in den Zielkalender und löscht das Original nur, wenn ETag und
     * vollständiger Inhaltshash weiterhin übereinstimmen und der Server die If-Bedingung auf die
     * Zielkopie nachweislich auswertet. Andernfalls bleibt die Kopie erhalten.
     */
    public String copyAndDelete(ConnectionSettings settings, String sourceResourceUrl,
                                String destinationCollectionUrl, String expectedSourceEtag,
                                byte[] expectedSourceFingerprint, String operationId) throws Exception {
        requireStrongEtag(expectedSourceEtag);
        // The operation id becomes part of a path segment; the same id always gives the same
        // destination name, which lets a repeated call find its earlier copy.
        if (expectedSourceFingerprint == null || expectedSourceFingerprint.length != 32 ||
            !operationId.matches("[a-zA-Z0-9-]{1,80}"))
            throw new IllegalArgumentException("Ungültiger Nachweis für den CalDAV-Serienwechsel.");
        HttpUrl source = HttpUrl.get(sourceResourceUrl);
        HttpUrl destinationCollection = HttpUrl.get(destinationCollectionUrl);
        requireSameOrigin(HttpUrl.get(settings.getCalendarUrl()), source);
        requireSameOrigin(source, destinationCollection);
        if (source.query() != null || destinationCollection.query() != null)
            throw new IllegalArgumentException("Ungültiger Pfad für den CalDAV-Serienwechsel.");
        HttpUrl destination = destinationCollection.newBuilder().fragment(null)
            .addPathSegment("morga-move-" + operationId + ".ics").build();
        if (source.equals(destination))
            throw new IllegalArgumentException("Quell- und Zieltermin sind identisch.");

        // An existing destination means an earlier attempt already copied; otherwise copy and
        // reread. If the copy does not hash to the expected value, the source is left untouched.
        ResourceState copied = resourceState(settings, destination);
        if (copied == null) {
            copySource(settings, source, destination, expectedSourceEtag);
            copied = resourceState(settings, destination);
        }
        if (!matchesFingerprint(copied, expectedSourceFingerprint))
            throw new IllegalStateException("Die Kopie der Terminserie im Zielkalender konnte nicht bestätigt werden.");
        // The copy's ETag must pass the strong-tag check because it goes into the If header of the
        // delete.
        requireStrongEtag(copied.etag());
        ResourceState currentSource = resourceState(settings, source);
        if (currentSource == null)
            return destination.toString(); // Quelle bereits entfernt: Wiederholung nach abgeschlossenem Löschen
        // The source must still be the confirmed revision by both ETag and content before it may
        // be deleted.
        requireSourceRevision(currentSource, expectedSourceEtag);
        if (!matchesFingerprint(currentSource, expectedSourceFingerprint)) throw versionConflict();

        // If CalDavEntityTag.identity yields abc for the copy's ETag, the tag used in If headers
        // is "abc" with the quotes.
        String resultingETag = '"' + CalDavEntityTag.identity(copied.etag()) + '"';
        // Throws before any DELETE when the server does not evaluate the condition both ways,
        // leaving source and copy in place.
        requireDestinationCondition(settings, source, destination, resultingETag);
        // The delete is conditional twice: If-Match on the source revision and an If tagged list
        // requiring the destination to still carry the copy's ETag.
        Request delete = request(settings, source)
            .header("If-Match", CalDavEntityTag.forIfMatch(currentSource.etag()))
            .header("If", '<' + destination.toString() + "> ([" + resultingETag + "])")
            .delete().build();
        try (Response response = transport.execute(delete)) {
            int code = response.code();
            // 404 counts as success because the source is already gone and the copy was verified
            // above.
            if (code == 200 || code == 204 || code == 404) return destination.toString();
            if (code == 412) throw versionConflict();
            throw new IllegalStateException("Die Quellserie konnte nach dem Kopieren nicht entfernt werden (HTTP " + code + ").");
        }
    }

    /**
     * Streams the source body straight into the PUT without buffering it; the GET's ETag must
     * still match the expected one or a conflict is raised.
     */
    private void copySource(ConnectionSettings settings, HttpUrl source, HttpUrl destination,
                            String expectedSourceEtag) throws Exception {
        Request get = request(settings, source).header("Accept-Encoding", "identity").get().build();
        try (Response response = transport.execute(get)) {
            requireResource(response);
            if (!CalDavEntityTag.equivalent(expectedSourceEtag, response.header("ETag")))
                throw versionConflict();
            ResponseBody body = response.body();
            RequestBody requestBody = new RequestBody() {
                @Override public MediaType contentType() { return CALENDAR; }
                // OkHttp treats -1 as an unknown length.
                @Override public long contentLength() { return body.contentLength(); }
                // One-shot because the response body can be read only once, so OkHttp will not
                // resend this request body.
                @Override public boolean isOneShot() { return true; }
                @Override public void writeTo(BufferedSink sink) throws java.io.IOException {
                    sink.writeAll(body.source());
                }
            };
            Request put = request(settings, destination)
                .header("If-None-Match", "*").put(requestBody).build();
            try (Response copied = transport.execute(put)) {
                int code = copied.code();
                if (code != 200 && code != 201 && code != 204 && code != 412)
                    throw new IllegalStateException("Die Terminserie konnte nicht in den Zielkalender kopiert werden (HTTP " + code + ").");
            }
        }
    }

    /**
     * Sends two GETs of the source with an If header on the destination: the plain tag must give
     * 200 and the Not form must give 412. A server ignoring If would answer 200 both times and
     * raise CopyDeleteUnsupported.
     */
    private void requireDestinationCondition(ConnectionSettings settings, HttpUrl source, HttpUrl destination,
                                             String resultingETag) throws java.io.IOException {
        for (boolean negate : new boolean[] {false, true}) {
            String condition = '<' + destination.toString() + "> " +
                "(" + (negate ? "Not " : "") + "[" + resultingETag + "])";
            Request probe = request(settings, source).header("Accept-Encoding", "identity")
                .header("Pragma", "no-cache").header("If", condition).get().build();
            try (Response response = transport.execute(probe)) {
                // A 412 on the positive probe means the destination no longer has the copy's ETag.
                if (!negate && response.code() == 412) throw versionConflict();
                if (response.code() != (negate ? 412 : 200)) throw new CopyDeleteUnsupported();
            }
        }
    }

    private ResourceState resourceState(ConnectionSettings settings, HttpUrl resource)
            throws Exception {
        // Accept-Encoding identity asks for an uncoded body so the hash covers the resource bytes
        // rather than a compressed form.
        Request request = request(settings, resource).header("Accept-Encoding", "identity").get().build();
        try (Response response = transport.execute(request)) {
            // A missing resource yields null, which the callers use to detect already finished
            // steps.
            if (response.code() == 404) return null;
            requireResource(response);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = response.body().byteStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            // etag is the raw header value and is null when the server sends none.
            return new ResourceState(digest.digest(), response.header("ETag"));
        }
    }

    private static void requireResource(Response response) {
        // A 412 is reported as a version conflict; any other non-200 answer or a missing body
        // fails.
        if (response.code() == 412) throw versionConflict();
        if (response.code() != 200 || response.body() == null)
            throw new IllegalStateException("CalDAV-Terminserie konnte nicht geprüft werden (HTTP " + response.code() + ").");
    }

    private static void requireSourceRevision(ResourceState source, String expectedEtag) {
        if (source == null || !CalDavEntityTag.equivalent(expectedEtag, source.etag()))
            throw versionConflict();
    }

    private static boolean matchesFingerprint(ResourceState resource, byte[] fingerprint) {
        // A missing resource never matches; otherwise the full byte arrays are compared.
        return resource != null && MessageDigest.isEqual(fingerprint, resource.fingerprint());
    }

    /**
     * The conflict is an IllegalStateException whose cause is a
     * CalendarEventVersionChangedException.
     */
    private static IllegalStateException versionConflict() {
        return new IllegalStateException(
                "Die CalDAV-Terminserie hat sich seit der Prüfung geändert.",
                new CalendarEventVersionChangedException("", -1L, -1L));
    }

    public static final class MoveUnsupported extends IllegalStateException {
        MoveUnsupported(int code) {
            super("CalDAV-Server unterstützt MOVE nicht (HTTP " + code + ").");
        }
    }

    /**
     * Raised when the If probes fail; the copy was already written and is not removed.
     */
    public static final class CopyDeleteUnsupported extends IllegalStateException {
        CopyDeleteUnsupported() {
            super("Der CalDAV-Server bestätigt den Schutz der Zielkopie nicht. Die Quelle wird nicht gelöscht; die Kopie bleibt erhalten.");
        }
    }

    /**
     * fingerprint is the SHA-256 of the body as received; etag is the raw ETag header.
     */
    private record ResourceState(byte[] fingerprint, String etag) {}

    /**
     * Basic credentials are encoded as UTF-8; Cache-Control no-cache asks caches to revalidate, so
     * each read reflects the server's current state.
     */
    private static Request.Builder request(ConnectionSettings settings, HttpUrl resource) {
        return new Request.Builder().url(resource)
            .header("Cache-Control", "no-cache")
            .header("Authorization", Credentials.basic(
                settings.getCalendarUsername(), settings.getCalendarPassword(),
                StandardCharsets.UTF_8));
    }

    /**
     * Compares only scheme, host and port; paths and queries are ignored.
     */
    static void requireSameOrigin(HttpUrl expected, HttpUrl actual) {
        if (!expected.scheme().equals(actual.scheme()) || !expected.host().equals(actual.host()) ||
            expected.port() != actual.port())
            throw new IllegalArgumentException(
                "CalDAV-Terminserien können nur auf demselben Server verschoben werden.");
    }

    /**
     * Rejects any tag that CalDavEntityTag.identity maps to null.
     */
    private static void requireStrongEtag(String eTag) {
        if (CalDavEntityTag.identity(eTag) == null)
            throw new IllegalArgumentException(
                "Für den CalDAV-Serienwechsel fehlt die bestätigte Serverversion.");
    }
}
