// Stand-in for Microsoft's OAuth device-code endpoints (login.microsoftonline.com/.../oauth2/v2.0/
// devicecode and token), which nothing here may reach: a small HTTP server on 127.0.0.1 that the
// app's MicrosoftMailAuthorization is pointed at through its endpoint constructor. It grants
// nothing by itself: every token request answers "authorization_pending" until a test's own call
// to grant() stands for the user confirming the code in the browser.
package microsoft.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class MicrosoftLoginStandIn implements AutoCloseable {
    private final HttpServer server;
    private volatile String grantedAccessToken;

    public MicrosoftLoginStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/common/oauth2/v2.0/devicecode", exchange -> reply(exchange, 200,
                "{\"device_code\":\"stand-in-device\",\"user_code\":\"STAND-IN\","
                        + "\"verification_uri\":\"https://microsoft.com/devicelogin\","
                        + "\"expires_in\":900,\"interval\":1}"));
        server.createContext("/common/oauth2/v2.0/token", exchange -> {
            String token = grantedAccessToken;
            if (token == null) {
                reply(exchange, 400, "{\"error\":\"authorization_pending\"}");
            } else {
                reply(exchange, 200, "{\"token_type\":\"Bearer\",\"access_token\":\"" + token
                        + "\",\"refresh_token\":\"stand-in-refresh\",\"expires_in\":3600}");
            }
        });
        server.start();
    }

    /** The base URL the authorization's endpoint constructor takes. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/common/oauth2/v2.0/";
    }

    /** Test hook: the user confirmed the code; later token requests get this access token. */
    public void grant(String accessToken) {
        grantedAccessToken = accessToken;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
