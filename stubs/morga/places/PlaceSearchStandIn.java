// Stand-in for the place search host (https://places.example/resources/search_place.php), which
// nothing here may reach: a small HTTP server on 127.0.0.1 answering the client's GET ?q= with the
// JSON rows PlaceTimeZoneSearchClient reads, for the few places it knows. The app is pointed at it
// through the system property morga.placeSearchUrl (PlaceTimeZoneSearchClient's default endpoint).
package morga.places;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class PlaceSearchStandIn implements AutoCloseable {
    private static final String[] PLACES = {
            "{\"geonameid\":2950159,\"name\":\"Berlin\",\"region\":\"Berlin\",\"country\":\"Germany\","
                    + "\"country_code\":\"DE\",\"latitude\":52.52437,\"longitude\":13.41053,\"timezone\":\"Europe/Berlin\"}",
            "{\"geonameid\":5128581,\"name\":\"New York City\",\"region\":\"New York\",\"country\":\"United States\","
                    + "\"country_code\":\"US\",\"latitude\":40.71427,\"longitude\":-74.00597,\"timezone\":\"America/New_York\"}",
            "{\"geonameid\":1850147,\"name\":\"Tokyo\",\"region\":\"Tokyo\",\"country\":\"Japan\","
                    + "\"country_code\":\"JP\",\"latitude\":35.6895,\"longitude\":139.69171,\"timezone\":\"Asia/Tokyo\"}",
    };
    private final HttpServer server;

    public PlaceSearchStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/resources/search_place.php", exchange -> {
            String raw = exchange.getRequestURI().getRawQuery();
            String query = raw == null || !raw.startsWith("q=") ? ""
                    : URLDecoder.decode(raw.substring(2), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            StringBuilder json = new StringBuilder("[");
            for (String place : PLACES) {
                if (!place.toLowerCase(Locale.ROOT).contains("\"name\":\"" + query)) continue;
                if (json.length() > 1) json.append(',');
                json.append(place);
            }
            byte[] body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address morga.placeSearchUrl takes. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/resources/search_place.php";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
