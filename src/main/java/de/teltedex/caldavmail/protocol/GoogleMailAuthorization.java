/*
 * Runs Google's OAuth 2.0 authorization-code flow with PKCE for the full mail scope, then
 * exchanges and refreshes tokens. begin checks a loopback redirect, makes a random verifier and
 * state, builds the consent URL and returns an Attempt holding them with a ten-minute deadline.
 * complete matches the callback against that Attempt, closes it, and posts the code and verifier
 * to the token endpoint; refresh posts a stored refresh token instead. Both replies go through
 * tokens, which checks type, scope, tokens and lifetime before building Tokens. An Attempt works
 * only with the instance that created it.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public final class GoogleMailAuthorization {
    public static final String MAIL_SCOPE = "https://mail.google.com/";

    /**
     * Redirects are not followed, so a form carrying the client secret is sent only to the
     * configured token endpoint; callTimeout caps each whole call at 20 seconds.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .callTimeout(Duration.ofSeconds(20)).build();
    private final String clientId;
    private final String clientSecret;
    private final HttpUrl authorizationEndpoint;
    private final HttpUrl tokenEndpoint;
    /**
     * Used only for Attempt deadlines; its values are compared with each other, never with
     * wall-clock time.
     */
    private final LongSupplier clockMillis;

    public GoogleMailAuthorization(String clientId, String clientSecret) {
        this(clientId, clientSecret,
                HttpUrl.get("https://accounts.google.com/o/oauth2/v2/auth"),
                HttpUrl.get("https://oauth2.googleapis.com/token"),
                // monotonic clock in milliseconds, unaffected by wall-clock changes
                () -> System.nanoTime() / 1_000_000L);
    }

    /**
     * Lets tests inject endpoints and clock. The client id must be at most 256 characters of
     * letters, digits, dot, underscore or hyphen ending in .apps.googleusercontent.com; the secret
     * must be non-blank and at most 4096 characters. Endpoints and clock are not null-checked.
     */
    GoogleMailAuthorization(
            String clientId, String clientSecret, HttpUrl authorizationEndpoint,
            HttpUrl tokenEndpoint, LongSupplier clockMillis) {
        if (clientId == null || clientId.length() > 256
                || !clientId.matches("[A-Za-z0-9._-]+\\.apps\\.googleusercontent\\.com")) {
            throw new IllegalArgumentException("Google-Desktop-Client-ID fehlt oder ist ungültig.");
        }
        if (clientSecret == null || clientSecret.isBlank() || clientSecret.length() > 4096) {
            throw new IllegalArgumentException("Google-Desktop-Client-Konfiguration fehlt.");
        }
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.clockMillis = clockMillis;
    }

    public Attempt begin(URI redirect, String loginHint) {
        if (redirect == null || !"http".equals(redirect.getScheme())
                || !"127.0.0.1".equals(redirect.getHost())
                || redirect.getPort() < 1 || redirect.getPort() > 65535
                || redirect.getUserInfo() != null || redirect.getRawQuery() != null
                || redirect.getRawFragment() != null
                || redirect.getRawPath() == null
                || !redirect.getRawPath().matches("/[A-Za-z0-9_-]{16,128}")) {
            throw new IllegalArgumentException("Ungültiger lokaler Google-Anmelderückweg.");
        }
        // Each value is 32 random bytes, so 43 base64url characters without padding, which sits
        // inside PKCE's 43 to 128 character range for the verifier.
        String verifier = randomValue();
        String state = randomValue();
        // PKCE S256 challenge derived from the verifier
        String challenge;
        try {
            // SHA-256 of the ASCII verifier, base64url without padding gives another 43
            // characters; the token endpoint recomputes it from the code_verifier sent in
            // complete.
            challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(
                            verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        HttpUrl.Builder url = authorizationEndpoint.newBuilder()
                .addQueryParameter("client_id", clientId)
                .addQueryParameter("redirect_uri", redirect.toString())
                .addQueryParameter("response_type", "code")
                .addQueryParameter("scope", MAIL_SCOPE)
                .addQueryParameter("access_type", "offline")
                .addQueryParameter("prompt", "consent")
                .addQueryParameter("state", state)
                .addQueryParameter("code_challenge", challenge)
                .addQueryParameter("code_challenge_method", "S256");
        // A null or blank hint is left out; otherwise it is sent trimmed.
        if (loginHint != null && !loginHint.isBlank()) {
            url.addQueryParameter("login_hint", loginHint.trim());
        }
        // The deadline is 600,000 ms, ten minutes after now on the injected clock.
        return new Attempt(this, verifier, state, redirect,
                clockMillis.getAsLong() + 600_000L, url.build().uri());
    }

    public Tokens complete(Attempt attempt, URI callback) throws IOException {
        // Ownership is checked by identity, so an Attempt from another instance is refused even
        // with the same client id.
        if (attempt == null || attempt.owner != this) {
            throw new IllegalArgumentException("Fremde Google-Anmeldung.");
        }
        FormBody.Builder exchange;
        // Checks and closing happen under the Attempt's lock, so two concurrent callbacks cannot
        // both pass the closed test; the lock is reentrant, so the synchronized isExpired call
        // inside is fine.
        synchronized (attempt) {
            if (attempt.closed || attempt.isExpired()) {
                throw new IOException("Die Google-Anmeldung ist beendet oder abgelaufen.");
            }
            // The callback must repeat the redirect's scheme, host, port and raw path exactly,
            // stay within 16,384 characters and carry no fragment or user info.
            if (callback == null || callback.toString().length() > 16_384
                    || callback.getRawFragment() != null
                    || !attempt.redirect.getScheme().equals(callback.getScheme())
                    || !attempt.redirect.getHost().equals(callback.getHost())
                    || attempt.redirect.getPort() != callback.getPort()
                    || !attempt.redirect.getRawPath().equals(callback.getRawPath())
                    || callback.getUserInfo() != null) {
                throw new InvalidCallback();
            }
            HttpUrl query = HttpUrl.get(callback);
            // Exactly one state is required, compared with MessageDigest.isEqual; a missing state
            // becomes "" and fails against the 43-character stored value. InvalidCallback leaves
            // the Attempt open, so a later correct callback can still succeed.
            if (query.queryParameterValues("state").size() != 1 || !MessageDigest.isEqual(
                    attempt.state.getBytes(StandardCharsets.UTF_8),
                    Objects.toString(query.queryParameter("state"), "")
                            .getBytes(StandardCharsets.UTF_8))) {
                throw new InvalidCallback();
            }
            String code = query.queryParameter("code");
            // Checked only after state matched, so only a callback carrying this Attempt's state
            // can end it with an error.
            if (query.queryParameter("error") != null) {
                attempt.closed = true;
                throw new IOException("Die Google-Anmeldung wurde nicht freigegeben.");
            }
            // Exactly one code, non-blank, at most 4096 characters, with no control characters.
            if (query.queryParameterValues("code").size() != 1 || code == null
                    || code.isBlank() || code.length() > 4096
                    || code.chars().anyMatch(Character::isISOControl)) {
                throw new InvalidCallback();
            }
            // Closed before the POST, so even a failed exchange requires a fresh begin.
            attempt.closed = true;
            exchange = form()
                    .add("grant_type", "authorization_code")
                    .add("code", code)
                    .add("redirect_uri", attempt.redirect.toString())
                    .add("code_verifier", attempt.verifier);
        }
        // The network call runs after the lock is released, so isExpired or close on this Attempt
        // do not wait for it.
        OAuthJsonTransport.Reply reply = post(exchange);
        if (!reply.successful()) {
            throw new IOException("Google konnte die Anmeldung nicht abschließen.");
        }
        // No previous refresh token is passed, so an initial exchange must return one itself or
        // tokens fails.
        return tokens(reply.body(), null);
    }

    /**
     * A null or blank token fails at once without a request. Only the error codes invalid_grant
     * and invalid_token become ReauthorizationRequired; any other failure is a plain IOException.
     */
    public Tokens refresh(String refreshToken) throws IOException {
        if (refreshToken == null || refreshToken.isBlank()) {
            throw new ReauthorizationRequired();
        }
        OAuthJsonTransport.Reply reply = post(form()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken));
        if (reply.successful()) {
            return tokens(reply.body(), refreshToken);
        }
        if (Set.of("invalid_grant", "invalid_token").contains(text(reply.body(), "error"))) {
            throw new ReauthorizationRequired();
        }
        throw new IOException("Google konnte die Anmeldung nicht erneuern.");
    }

    private FormBody.Builder form() {
        return new FormBody.Builder().add("client_id", clientId)
                .add("client_secret", clientSecret);
    }

    private OAuthJsonTransport.Reply post(FormBody.Builder form) throws IOException {
        return OAuthJsonTransport.post(http, tokenEndpoint, form, "Google");
    }

    /**
     * Order of checks: token_type must be Bearer in any case; a scope field, if present, must list
     * MAIL_SCOPE among its whitespace-separated entries; a blank refresh_token falls back to
     * previousRefresh. expires_in must be one to nine digits without a leading zero: 3599 passes,
     * while 0, -1, 3599.0 or a ten-digit value fail, so getAsInt cannot overflow.
     */
    private static Tokens tokens(JsonObject json, String previousRefresh) throws IOException {
        if (!"Bearer".equalsIgnoreCase(text(json, "token_type"))) {
            throw new IOException("Ungültiger Google-Token-Typ.");
        }
        if (json.has("scope") && !Arrays.asList(text(json, "scope").split("\\s+"))
                .contains(MAIL_SCOPE)) {
            throw new ReauthorizationRequired();
        }
        String access = text(json, "access_token");
        String refresh = text(json, "refresh_token");
        if (refresh.isBlank()) refresh = previousRefresh;
        if (access.isBlank() || access.chars().anyMatch(Character::isISOControl)) {
            throw new IOException("Ungültige Google-Anmeldeantwort.");
        }
        if (refresh == null || refresh.isBlank()) {
            throw new IOException("Google hat keine dauerhafte Anmeldung ausgestellt.");
        }
        JsonElement expiry = json.get("expires_in");
        if (expiry == null || !expiry.isJsonPrimitive()
                || !expiry.getAsString().matches("[1-9][0-9]{0,8}")) {
            throw new IOException("Ungültige Laufzeit in der Google-Anmeldeantwort.");
        }
        return new Tokens(access, refresh, expiry.getAsInt());
    }

    /**
     * Returns "" for an absent field, a JSON null, an object or array, or a non-string primitive,
     * so a numeric token_type or error reads as "".
     */
    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    /**
     * Draws 32 bytes from a new SecureRandom on each call and encodes them as unpadded base64url.
     */
    private static String randomValue() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Holds one pending login's verifier, state, redirect and deadline; toString hides them.
     * closed is read and written only under this object's monitor, and close makes any later
     * complete fail.
     */
    public static final class Attempt implements AutoCloseable {
        private final GoogleMailAuthorization owner;
        private final String verifier;
        private final String state;
        private final URI redirect;
        private final long expiresAt;
        private final URI authorizationUri;
        private boolean closed;

        private Attempt(GoogleMailAuthorization owner, String verifier, String state,
                URI redirect, long expiresAt, URI authorizationUri) {
            this.owner = owner;
            this.verifier = verifier;
            this.state = state;
            this.redirect = redirect;
            this.expiresAt = expiresAt;
            this.authorizationUri = authorizationUri;
        }

        public URI authorizationUri() { return authorizationUri; }
        public URI redirectUri() { return redirect; }
        /**
         * Counts as expired from the exact deadline millisecond onward.
         */
        public synchronized boolean isExpired() {
            return owner.clockMillis.getAsLong() >= expiresAt;
        }
        @Override public synchronized void close() { closed = true; }
        @Override public String toString() { return "GoogleAuthorizationAttempt([redacted])"; }
    }

    /**
     * Result of an exchange or refresh; expiresInSeconds is the server's positive lifetime,
     * relative to when the reply arrived, and toString hides the tokens.
     */
    public static final class Tokens {
        private final String accessToken;
        private final String refreshToken;
        private final int expiresInSeconds;
        private Tokens(String accessToken, String refreshToken, int expiresInSeconds) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresInSeconds = expiresInSeconds;
        }
        public String accessToken() { return accessToken; }
        public String refreshToken() { return refreshToken; }
        public int expiresInSeconds() { return expiresInSeconds; }
        @Override public String toString() { return "GoogleMailTokens([redacted])"; }
    }

    /**
     * Signals that the stored grant cannot be used: a missing or rejected refresh token, or a
     * reply lacking the mail scope; a caller can catch it separately and start over with begin.
     */
    public static final class ReauthorizationRequired extends IOException {
        private ReauthorizationRequired() {
            super("Bitte erneut bei Google anmelden.");
        }
    }

    /**
     * Thrown when a callback does not match its Attempt; the Attempt stays open.
     */
    public static final class InvalidCallback extends IOException {
        private InvalidCallback() {
            super("Ungültige oder fremde Google-Anmeldeantwort.");
        }
    }
}
