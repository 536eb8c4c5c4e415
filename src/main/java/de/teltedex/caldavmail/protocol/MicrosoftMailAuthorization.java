/*
 * Runs the OAuth device-code sign-in and refresh-token renewal for IMAP and SMTP access against a
 * configurable token endpoint. begin() posts to the devicecode path, checks the returned
 * verification page and yields a DeviceCode that holds the secret code and deadlines on the
 * injected millisecond clock. Callers then call poll() repeatedly with that DeviceCode; each call
 * enforces the interval and expiry, posts to the token path and adjusts the backoff, and once a
 * terminal status is recorded every later poll returns it without a request. refresh() trades a
 * stored refresh token for new Tokens and throws ReauthorizationRequired when the grant is
 * refused.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public final class MicrosoftMailAuthorization {
    private static final String DEVICE_GRANT =
        "urn:ietf:params:oauth:grant-type:device_code";
    /**
     * Sent both when starting and when refreshing; tokens() rejects any reply without a refresh
     * token, so the offline_access scope matters here.
     */
    private static final String SCOPES =
        "https://outlook.office.com/IMAP.AccessAsUser.All " +
            "https://outlook.office.com/SMTP.Send offline_access";
    /**
     * Hosts are compared exactly after lowercasing, so subdomains not listed here are rejected.
     */
    private static final Set<String> VERIFICATION_HOSTS = Set.of(
        "microsoft.com", "www.microsoft.com", "login.microsoftonline.com");

    private final String clientId;
    private final HttpUrl endpoint;
    private final LongSupplier clockMillis;
    /**
     * Redirects are disabled and each call is capped at 20 seconds in total.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(Duration.ofSeconds(20))
        .build();

    /**
     * Milliseconds derived from nanoTime are monotonic, so expiry and poll deadlines are
     * unaffected by wall-clock changes.
     */
    public MicrosoftMailAuthorization(String clientId) {
        // The system property morga.microsoftLoginUrl points it at the stand-in in stubs/ (tests, start).
        this(clientId,
            HttpUrl.get(System.getProperty("morga.microsoftLoginUrl", "https://login.microsoftonline.com/common" +
                "/oauth2/v2.0/")),
            () -> System.nanoTime() / 1_000_000L);
    }

    /**
     * The regex demands the 8-4-4-4-12 hex layout, and the UUID round trip normalizes case, so
     * "ABCDEF01-…" is sent as "abcdef01-…".
     */
    MicrosoftMailAuthorization(String clientId, HttpUrl endpoint,
            LongSupplier clockMillis) {
        if (clientId == null || !clientId.matches(
                "[0-9A-Fa-f]{8}(?:-[0-9A-Fa-f]{4}){3}-[0-9A-Fa-f]{12}")) {
            throw new IllegalArgumentException(
                "Microsoft-Entra-Client-ID fehlt oder ist ungültig.");
        }
        this.clientId = UUID.fromString(clientId).toString();
        this.endpoint = endpoint;
        this.clockMillis = clockMillis;
    }

    public DeviceCode begin() throws IOException {
        // Taken before the request, so network latency counts against the code's lifetime and
        // deadlines err early.
        long startedAt = clockMillis.getAsLong();
        OAuthJsonTransport.Reply response = post("devicecode",
            form().add("scope", SCOPES));
        if (!response.successful()) {
            throw new IOException(
                "Die Microsoft-Anmeldung konnte nicht gestartet werden.");
        }
        JsonObject json = response.body();
        URI verification;
        try {
            verification = URI.create(required(json, "verification_uri"));
        } catch (IllegalArgumentException error) {
            throw new IOException("Ungültige Microsoft-Anmeldeseite.");
        }
        // Rejects non-https pages, missing or unlisted hosts, embedded user info and any explicit
        // port other than 443.
        if (!"https".equals(verification.getScheme()) ||
            verification.getHost() == null ||
            !VERIFICATION_HOSTS.contains(
                verification.getHost().toLowerCase(Locale.ROOT)) ||
            verification.getUserInfo() != null ||
            (verification.getPort() != -1 &&
                verification.getPort() != 443)) {
            throw new IOException("Ungültige Microsoft-Anmeldeseite.");
        }
        // Seconds become milliseconds; with expires_in 900 and no interval, expiry is startedAt +
        // 900000 and the first poll is allowed at startedAt + 5000.
        return new DeviceCode(this,
            required(json, "device_code"),
            required(json, "user_code"),
            verification,
            startedAt,
            positiveSeconds(json, "expires_in") * 1_000L,
            1_000L * interval(json));
    }

    public PollResult poll(DeviceCode device) throws IOException {
        // Identity comparison: a DeviceCode created by another instance is refused.
        if (device == null || device.owner != this) {
            throw new IllegalArgumentException(
                "Fremde Microsoft-Anmeldung.");
        }
        // Serializes polls on one device so two callers cannot post the same code at once or race
        // on the interval and next-poll fields.
        synchronized (device) {
            if (device.terminalStatus != null) {
                return new PollResult(device.terminalStatus, 0L, null);
            }
            long now = clockMillis.getAsLong();
            if (now >= device.expiresAt) {
                return close(device, PollStatus.EXPIRED);
            }
            // Polling too early makes no request and reports the remaining wait.
            if (now < device.nextPollAt) {
                return waiting(device, now);
            }
            OAuthJsonTransport.Reply response;
            try {
                response = post("token", form()
                    .add("grant_type", DEVICE_GRANT)
                    .add("device_code", device.privateCode));
            } catch (IOException error) {
                // Doubles the interval but never past the time left, and never below the current
                // interval: with 5000 ms interval and 60000 ms left it becomes 10000; with 3000 ms
                // left it stays 5000. The error is rethrown and the device stays pollable.
                device.intervalMillis = Math.min(
                    device.intervalMillis * 2L,
                    Math.max(device.intervalMillis,
                        device.expiresAt - now));
                device.nextPollAt = clockMillis.getAsLong() +
                    device.intervalMillis;
                throw error;
            }
            // Read after the reply, so the next wait counts from when the response arrived.
            long completedAt = clockMillis.getAsLong();
            if (response.successful()) {
                // The device is closed on success so the code is never redeemed twice; AUTHORIZED
                // is returned by this call only, and later polls get CLOSED.
                device.terminalStatus = PollStatus.CLOSED;
                return new PollResult(PollStatus.AUTHORIZED, 0L,
                    tokens(response.body(), null));
            }
            // text() yields "" for a missing or non-string error, so the string checks below
            // simply fall through.
            String error = text(response.body(), "error");
            if ("authorization_declined".equals(error) ||
                "access_denied".equals(error)) {
                return close(device, PollStatus.DECLINED);
            }
            // A pending reply that arrives after the deadline also ends as EXPIRED.
            if ("expired_token".equals(error) ||
                completedAt >= device.expiresAt) {
                return close(device, PollStatus.EXPIRED);
            }
            // The 5-second increase persists for every later poll of this device.
            if ("slow_down".equals(error) || response.status() == 429) {
                device.intervalMillis += 5_000L;
            }
            // Waits whichever is longer: interval 10000 and retryAfterMillis 30000 give a
            // 30-second wait.
            device.nextPollAt = completedAt + Math.max(
                device.intervalMillis, response.retryAfterMillis());
            if ("authorization_pending".equals(error) ||
                "slow_down".equals(error) ||
                "temporarily_unavailable".equals(error) ||
                response.status() == 429 ||
                response.status() >= 500) {
                return waiting(device, completedAt);
            }
            // Any other error ends the flow for good before the exception is thrown.
            device.terminalStatus = PollStatus.CLOSED;
            throw new IOException(
                "Microsoft hat die Anmeldung abgelehnt.");
        }
    }

    public Tokens refresh(String refreshToken) throws IOException {
        // A missing or blank token fails without any request.
        if (refreshToken == null || refreshToken.isBlank()) {
            throw new ReauthorizationRequired();
        }
        OAuthJsonTransport.Reply response = post("token", form()
            .add("grant_type", "refresh_token")
            .add("refresh_token", refreshToken)
            .add("scope", SCOPES));
        if (response.successful()) {
            return tokens(response.body(), refreshToken);
        }
        String error = text(response.body(), "error");
        // Only these two errors demand a new sign-in; ReauthorizationRequired extends IOException,
        // so callers can catch it apart from transient failures.
        if ("invalid_grant".equals(error) ||
            "interaction_required".equals(error)) {
            throw new ReauthorizationRequired();
        }
        throw new IOException(
            "Microsoft konnte die Anmeldung nicht erneuern.");
    }

    /**
     * Every request carries the normalized client ID.
     */
    private FormBody.Builder form() {
        return new FormBody.Builder().add("client_id", clientId);
    }

    private OAuthJsonTransport.Reply post(String method,
            FormBody.Builder body) throws IOException {
        return OAuthJsonTransport.post(http,
            endpoint.newBuilder().addPathSegment(method).build(), body,
            "Microsoft");
    }

    /**
     * Caps the reported wait at expiry: next poll in 8000 ms but expiry in 3000 ms yields 3000.
     */
    private static PollResult waiting(DeviceCode device, long now) {
        return new PollResult(PollStatus.WAITING,
            Math.min(device.nextPollAt, device.expiresAt) - now, null);
    }

    private static PollResult close(DeviceCode device,
            PollStatus status) {
        device.terminalStatus = status;
        return new PollResult(status, 0L, null);
    }

    /**
     * previousRefresh is kept when the reply has no new refresh token; the device flow passes
     * null, so a refresh token is mandatory there.
     */
    private static Tokens tokens(JsonObject json,
            String previousRefresh) throws IOException {
        if (!"Bearer".equalsIgnoreCase(required(json, "token_type"))) {
            throw new IOException(
                "Ungültiger Microsoft-Token-Typ.");
        }
        String refresh = text(json, "refresh_token");
        if (refresh.isBlank()) {
            refresh = previousRefresh;
        }
        if (refresh == null || refresh.isBlank()) {
            throw new IOException(
                "Microsoft hat keine dauerhafte Anmeldung ausgestellt.");
        }
        return new Tokens(required(json, "access_token"), refresh,
            positiveSeconds(json, "expires_in"));
    }

    /**
     * Numbers, objects, arrays and JSON null all read as "".
     */
    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() &&
            value.getAsJsonPrimitive().isString()
            ? value.getAsString() : "";
    }

    private static String required(JsonObject json, String key)
            throws IOException {
        String value = text(json, key);
        if (value.isBlank()) {
            throw new IOException(
                "Microsoft-Anmeldeantwort ist unvollständig.");
        }
        return value;
    }

    /**
     * The pattern allows 1 to 999999999 without leading zeros, so getAsInt cannot overflow and the
     * later multiplication by 1000 fits a long; a JSON number or a numeric string both pass.
     */
    private static int positiveSeconds(JsonObject json, String key)
            throws IOException {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive() ||
            !value.getAsString().matches("[1-9][0-9]{0,8}")) {
            throw new IOException(
                "Ungültige Laufzeit in der Microsoft-Anmeldeantwort.");
        }
        return value.getAsInt();
    }

    /**
     * A missing interval defaults to 5 seconds, but one that is present and invalid is an error.
     */
    private static int interval(JsonObject json) throws IOException {
        return json.has("interval") ? positiveSeconds(json, "interval")
            : 5;
    }

    public enum PollStatus { WAITING, AUTHORIZED, DECLINED, EXPIRED,
        CLOSED }

    /**
     * Mutable polling state guarded by its own monitor in poll(); the secret device code is never
     * exposed, only the user code and page.
     */
    public static final class DeviceCode {
        private final MicrosoftMailAuthorization owner;
        private final String privateCode;
        private final String userCode;
        private final URI verificationUri;
        private final long expiresAt;
        /**
         * Starts at the granted interval and only ever grows, through slow_down, 429 or transport
         * errors.
         */
        private long intervalMillis;
        private long nextPollAt;
        /**
         * Null while the device can still be polled; set once and never cleared.
         */
        private PollStatus terminalStatus;

        private DeviceCode(MicrosoftMailAuthorization owner,
                String privateCode, String userCode,
                URI verificationUri, long startedAt,
                long lifetimeMillis, long intervalMillis) {
            this.owner = owner;
            this.privateCode = privateCode;
            this.userCode = userCode;
            this.verificationUri = verificationUri;
            this.expiresAt = startedAt + lifetimeMillis;
            this.intervalMillis = intervalMillis;
            this.nextPollAt = startedAt + intervalMillis;
        }

        public String userCode() {
            return userCode;
        }

        public URI verificationUri() {
            return verificationUri;
        }
    }

    /**
     * retryAfterMillis is nonzero only for WAITING, and tokens is non-null only for AUTHORIZED.
     */
    public record PollResult(PollStatus status, long retryAfterMillis,
            Tokens tokens) {
    }

    public static final class Tokens {
        private final String accessToken;
        private final String refreshToken;
        /**
         * Lifetime relative to the reply, not an absolute time.
         */
        private final long expiresInSeconds;

        private Tokens(String accessToken, String refreshToken,
                long expiresInSeconds) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresInSeconds = expiresInSeconds;
        }

        public String accessToken() {
            return accessToken;
        }

        public String refreshToken() {
            return refreshToken;
        }

        public long expiresInSeconds() {
            return expiresInSeconds;
        }
    }

    public static final class ReauthorizationRequired
            extends IOException {
        /**
         * The private constructor means only this class creates the exception.
         */
        private ReauthorizationRequired() {
            super("Bitte erneut bei Microsoft anmelden.");
        }
    }
}
