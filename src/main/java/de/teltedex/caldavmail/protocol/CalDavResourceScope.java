/*
 * Canonicalizes CalDAV collection URLs and confines member URLs to them. collection refuses
 * userinfo and fragments and forces a trailing slash, and checked accepts a candidate only with
 * the collection's scheme, host and port, no userinfo or fragment, and an encoded path strictly
 * below the collection path. newDeviceMember additionally requires HTTPS and a lowercase hex UUID.
 */
package de.teltedex.caldavmail.protocol;

import okhttp3.HttpUrl;

/** Kanonische, im Ursprung und in der Pfadpräfixgrenze gebundene CalDAV-Ressourcenidentität. */
public final class CalDavResourceScope {
    private CalDavResourceScope() {}

    public static String collectionIdentity(String url) {
        return collection(url).toString();
    }

    public static String newDeviceMember(String url, String uuid) {
        // Uppercase hex and braces are refused, so each uuid yields a single spelling of the
        // member name.
        if (!uuid.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
            throw new IllegalArgumentException("dav.resource.identity");
        HttpUrl base = collection(url);
        if (!base.isHttps()) throw new IllegalArgumentException("dav.resource.https");
        HttpUrl member = base.newBuilder()
            .addPathSegment("morga-device-" + uuid + ".ics")
            .build();
        return checked(base, member).toString();
    }

    public static String memberIdentity(String collectionUrl, String hrefUrl) {
        // HttpUrl.get throws for relative hrefs; resolveMember resolves those against the
        // collection instead.
        return checked(collection(collectionUrl), HttpUrl.get(hrefUrl)).toString();
    }

    static HttpUrl collection(String url) {
        HttpUrl parsed = HttpUrl.get(url);
        if (!parsed.username().isEmpty() || !parsed.password().isEmpty() || parsed.fragment() != null)
            throw new IllegalArgumentException("dav.resource.scope");
        return parsed.encodedPath().endsWith("/") ? parsed
            : parsed.newBuilder().encodedPath(parsed.encodedPath() + "/").build();
    }

    static HttpUrl resolveMember(String collectionUrl, String href) {
        HttpUrl base = collection(collectionUrl);
        HttpUrl resolved = base.resolve(href);
        return checked(base, resolved);
    }

    private static HttpUrl checked(HttpUrl base, HttpUrl candidate) {
        if (candidate == null || !candidate.scheme().equals(base.scheme()) ||
            !candidate.host().equals(base.host()) || candidate.port() != base.port() ||
            !candidate.username().isEmpty() || !candidate.password().isEmpty() ||
            candidate.fragment() != null || !candidate.encodedPath().startsWith(base.encodedPath()) ||
            candidate.encodedPath().equals(base.encodedPath()))
            throw new IllegalArgumentException("dav.resource.scope");
        return candidate;
    }
}
