/*
 * Posts a form to an OAuth token endpoint through OkHttp and returns a Reply of status, parsed
 * JSON object and Retry-After delay. Bodies over 128 KiB are refused, and unparsable bodies are an
 * error only on successful responses.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class OAuthJsonTransport {
    private static final int MAX_RESPONSE_BYTES = 128 * 1024;

    /**
     * successful covers 2xx; toString prints neither body nor delay, keeping them out of logs.
     */
    record Reply(int status, JsonObject body, long retryAfterMillis) {
        boolean successful() { return status >= 200 && status < 300; }

        @Override
        public String toString() {
            return "OAuthReply(status=" + status + ",[redacted])";
        }
    }

    static Reply post(
            OkHttpClient http,
            HttpUrl tokenEndpoint,
            FormBody.Builder form,
            String providerName
    ) throws IOException {
        Request request = new Request.Builder()
                .url(tokenEndpoint)
                .post(form.build())
                .build();
        try (Response response = http.newCall(request).execute()) {
            // peekBody reads at most 131,073 bytes and the peeked body's length is what it read,
            // so a body over 128 KiB exceeds the limit and is refused.
            ResponseBody responseBody =
                    response.peekBody(MAX_RESPONSE_BYTES + 1L);
            if (responseBody.contentLength() > MAX_RESPONSE_BYTES) {
                throw new IOException(
                        providerName + "-Anmeldeantwort ist zu groß."
                );
            }
            // Stays an empty object when an error response isn't a JSON object, so body is never
            // null.
            JsonObject body = new JsonObject();
            try {
                body = JsonParser.parseString(responseBody.string())
                        .getAsJsonObject();
            } catch (RuntimeException error) {
                if (response.isSuccessful()) {
                    throw new IOException(
                            "Ungültige " + providerName + "-Anmeldeantwort."
                    );
                }
            }
            String retryAfter = response.header("Retry-After", "");
            // Only whole seconds of up to nine digits count: "120" gives 120,000 ms; a date value
            // or missing header gives 0.
            long retryAfterMillis = retryAfter.matches("[0-9]{1,9}")
                    ? Long.parseLong(retryAfter) * 1_000L
                    : 0L;
            return new Reply(response.code(), body, retryAfterMillis);
        }
    }
}
