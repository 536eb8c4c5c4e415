/*
 * Looks up places by text through an HTTP search endpoint and turns its JSON array reply into
 * checked Place records. search trims and bounds the query, sends one GET without following
 * redirects, reads at most 512 KiB of body and passes the text to decode, which validates each row
 * and merges repeated ids. Every failure, whether network, HTTP status, size, JSON shape or field
 * range, surfaces as the same IOException from failed(), so callers cannot tell the causes apart.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class PlaceTimeZoneSearchClient {
    /**
     * Cap on the response body, 524,288 bytes; a larger body rejects the whole search.
     */
    private static final int MAX_BYTES = 512 * 1024;
    private final OkHttpClient http;
    private final HttpUrl endpoint;

    public PlaceTimeZoneSearchClient() {
        // The system property morga.placeSearchUrl points it at the stand-in in stubs/ (tests, start).
        this(HttpUrl.get(System.getProperty("morga.placeSearchUrl", "https://places.example/resources/search_place.php")));
    }

    /**
     * Redirects are off, so a request only ever reaches the given endpoint; the call timeout
     * bounds the whole exchange, connect and read included.
     */
    PlaceTimeZoneSearchClient(HttpUrl endpoint) {
        this.endpoint = endpoint;
        this.http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    public List<Place> search(String query) throws IOException {
        String normalized = query.trim();
        // Counts code points, not chars, so an emoji counts once; under 3 returns an empty list
        // with no request, over 100 throws.
        int length = normalized.codePointCount(0, normalized.length());
        if (length < 3) return List.of();
        if (length > 100 || normalized.codePoints().anyMatch(Character::isISOControl)) throw failed();
        Request request = new Request.Builder()
                .url(endpoint.newBuilder().addQueryParameter("q", normalized).build())
                .header("Accept", "application/json")
                .get()
                .build();
        try (Response response = http.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw failed();
            var collected = new ByteArrayOutputStream();
            var input = response.body().byteStream();
            var buffer = new byte[8 * 1024];
            // Reads at most one byte past the limit so an oversized body is detected.
            while (collected.size() <= MAX_BYTES) {
                // Each read is capped at the room left plus one byte, e.g. with 524,280 collected
                // at most 9 more are read, so the total never exceeds MAX_BYTES + 1.
                int read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES + 1 - collected.size()));
                if (read < 0) break;
                collected.write(buffer, 0, read);
            }
            byte[] bytes = collected.toByteArray();
            if (bytes.length > MAX_BYTES) throw failed();
            return decode(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
            throw failed();
        }
    }

    static List<Place> decode(String jsonArray) throws IOException {
        try {
            JsonElement root = JsonParser.parseString(jsonArray);
            // More than 15 rows rejects the whole reply rather than truncating it.
            if (!root.isJsonArray() || root.getAsJsonArray().size() > 15) throw failed();
            var places = new LinkedHashMap<Long, Place>();
            for (JsonElement element : root.getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                // Accepts the id as a JSON number or string; BigDecimal plus longValueExact lets
                // "42" or 42.0 through but makes 42.5 or a value beyond long range throw, which
                // becomes failed().
                long id = new BigDecimal(row.get("geonameid").getAsString()).longValueExact();
                String name = text(row, "name", 200, false);
                String region = text(row, "region", 200, true);
                String country = text(row, "country", 200, true);
                String countryCode = text(row, "country_code", 2, false);
                double latitude = row.get("latitude").getAsDouble();
                double longitude = row.get("longitude").getAsDouble();
                String timeZoneId = text(row, "timezone", 128, true);
                // Coordinate bounds are inclusive; the earlier length limit of 2 plus this pattern
                // requires exactly two uppercase ASCII letters.
                if (id <= 0 || !countryCode.matches("[A-Z]{2}") || !Double.isFinite(latitude)
                        || !Double.isFinite(longitude) || latitude < -90 || latitude > 90
                        || longitude < -180 || longitude > 180) throw failed();
                var candidate = new Place(id, name, region, country, countryCode, latitude, longitude, timeZoneId);
                // Keeps first-seen order; an exact repeat of a row is dropped, while the same id
                // with different fields rejects the reply.
                var existing = places.putIfAbsent(id, candidate);
                if (existing != null && !existing.equals(candidate)) throw failed();
            }
            return List.copyOf(places.values());
        } catch (RuntimeException ignored) {
            throw failed();
        }
    }

    /**
     * Optional keys that are absent or JSON null yield ""; present values must be JSON strings,
     * are trimmed, and are measured in UTF-16 chars against maxLength.
     */
    private static String text(JsonObject row, String key, int maxLength, boolean optional) throws IOException {
        JsonElement element = row.get(key);
        if (optional && (element == null || element.isJsonNull())) return "";
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) throw failed();
        String text = element.getAsString().trim();
        if ((!optional && text.isEmpty()) || text.length() > maxLength
                || text.codePoints().anyMatch(Character::isISOControl)) throw failed();
        return text;
    }

    private static IOException failed() {
        return new IOException("places.search_failed");
    }

    public record Place(long id, String name, String region, String country, String countryCode,
                        double latitude, double longitude, String timeZoneId) {}
}
