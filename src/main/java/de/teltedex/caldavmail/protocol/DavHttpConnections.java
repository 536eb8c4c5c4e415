/*
 * Sends DAV requests through an OkHttp client that neither follows redirects nor retries by
 * default, except that GET requests may retry on connection failure. Session.execute picks the
 * client for each request. Afterwards afterRead swaps in a client with a new connection pool when
 * the response came over a non-persistent HTTP/1.0 connection. The volatile field makes that swap
 * visible to later calls on other threads.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

final class DavHttpConnections {

    static final class Session {
        private volatile OkHttpClient next;

        Session(final OkHttpClient baseClient) {
            next = baseClient.newBuilder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .retryOnConnectionFailure(false)
                    .build();
        }

        Response execute(final Request request) throws IOException {
            final OkHttpClient current = next;
            // Only GET gets a retry-enabled client; every other method is sent once without
            // automatic retry.
            final Response response = (request.method().equals("GET") ? forRead(current) : current)
                    .newCall(request)
                    .execute();
            // The base is current rather than the retry-enabled copy, so later non-GET requests
            // keep retries off.
            next = afterRead(current, response);
            return response;
        }
    }

    private DavHttpConnections() {
    }

    static OkHttpClient forRead(final OkHttpClient client) {
        return client.retryOnConnectionFailure()
                ? client
                : client.newBuilder().retryOnConnectionFailure(true).build();
    }

    static OkHttpClient afterRead(
            final OkHttpClient client,
            final Response response
    ) {
        final boolean keepAlive = response.headers("Connection").stream()
                .flatMap(value -> Arrays.stream(value.split(",")))
                .anyMatch(value -> value.trim().equalsIgnoreCase("keep-alive"));
        final boolean close = response.headers("Connection").stream()
                .flatMap(value -> Arrays.stream(value.split(",")))
                .anyMatch(value -> value.trim().equalsIgnoreCase("close"));
        // HTTP/1.0 counts as persistent only with a keep-alive token and no close token, so
        // "Connection: keep-alive, close" still yields a fresh pool.
        if (response.protocol() != Protocol.HTTP_1_0 || keepAlive && !close) {
            return client;
        }
        // Non-persistent HTTP/1.0 connections are not reused: later requests get a fresh pool.
        return client.newBuilder()
                .connectionPool(new ConnectionPool())
                .build();
    }
}
