/*
 * Finds IMAP and SMTP settings for an email address by fetching autoconfiguration XML over HTTPS
 * and reducing the first usable document to a Profile. discover tries candidate URLs for the
 * address domain, then for domains derived from the MX host. For each URL, fetch follows a short
 * redirect chain within one 3-second budget and hands the body to parse. parse picks a provider
 * listing the expected domain and pairs incoming and outgoing servers that share a username, using
 * servers to keep only TLS or STARTTLS entries with cleartext-password authentication, a valid
 * host and port, and known placeholders.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.net.IDN;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Best-effort Thunderbird autoconfiguration. On any unverifiable element, reject the result. */
public final class MailAutoconfiguration {
    /**
     * Caps both the buffered response body and the string handed to parse at 64 KiB.
     */
    private static final int MAX_BYTES = 64 * 1024;
    /**
     * Matches exactly the three placeholders expandUsername substitutes; servers rejects any other
     * %-sequence before expansion.
     */
    private static final Pattern ACCOUNT_PLACEHOLDER =
            Pattern.compile("%EMAIL(?:ADDRESS|LOCALPART|DOMAIN)%");
    private static final String CONFIG_PATH = "/mail/config-v1.1.xml";
    /**
     * Lookup base; ispdbUrl appends the domain as one path segment, e.g. ".../v1.1/example.org".
     */
    private static final HttpUrl ISPDB =
            HttpUrl.get("https://autoconfig.thunderbird.net/v1.1/");
    /**
     * Automatic redirects are off so fetch can check every hop itself; the call timeout is further
     * shortened per hop by fetch.
     */
    private static final OkHttpClient HTTP =
            new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                    .callTimeout(Duration.ofSeconds(3)).build();

    private MailAutoconfiguration() {}

    public static Profile discover(String address, String preferredMxHost) {
        return discover(address, preferredMxHost, HTTP);
    }

    /**
     * Tries the address domain's autoconfig host, its well-known path and the ISPDB entry in that
     * order, returning the first non-null profile; a malformed address yields null before any
     * request.
     */
    static Profile discover(String address, String preferredMxHost, OkHttpClient http) {
        var domain = domainOf(address);
        if (domain == null) return null;
        for (var url : List.of(
                HttpUrl.get("https://autoconfig." + domain + CONFIG_PATH),
                HttpUrl.get("https://" + domain + "/.well-known/autoconfig/mail/config-v1.1.xml"),
                ispdbUrl(domain))) {
            // Here the provider must list the address domain itself, since it is passed as both
            // the substitution domain and the required provider domain.
            var profile = fetch(url, address, domain, domain, http);
            if (profile != null) return profile;
        }
        // Fall back to configurations published for the domains of the MX host.
        for (var mxDomain : mxLookupDomains(preferredMxHost, domain)) {
            // Placeholders still expand with the address domain, while the provider document must
            // list the MX-derived domain.
            var profile = fetch(
                    HttpUrl.get("https://autoconfig." + mxDomain + CONFIG_PATH), address, domain, mxDomain, http);
            if (profile == null) profile = fetch(ispdbUrl(mxDomain), address, domain, mxDomain, http);
            if (profile != null) return profile;
        }
        return null;
    }

    private static HttpUrl ispdbUrl(String domain) {
        return ISPDB.newBuilder().addPathSegment(domain).build();
    }

    /**
     * Yields at most two domains: the MX host's registrable domain plus one label above it. For
     * "mx1.mail.example.com" the base is "example.com", prefixLength is 20 - 11 = 9, and
     * lastIndexOf('.', 7) finds index 3, giving ["mail.example.com", "example.com"].
     */
    private static List<String> mxLookupDomains(String preferredMxHost, String addressDomain) {
        if (preferredMxHost == null) return List.of();
        var mxHost = normalizeDnsHost(preferredMxHost);
        if (mxHost == null) return List.of();
        var base = HttpUrl.get("https://" + mxHost).topPrivateDomain();
        if (base == null) return List.of();
        var domains = new ArrayList<String>(2);
        var prefixLength = mxHost.length() - base.length();
        if (prefixLength > 0) {
            var dot = mxHost.lastIndexOf('.', prefixLength - 2);
            domains.add(mxHost.substring(dot + 1));
        }
        domains.add(base);
        // Drops the address domain, whose autoconfig host and ISPDB entry discover has already
        // tried.
        domains.remove(addressDomain);
        return domains;
    }

    /**
     * Makes at most five requests (the first plus four redirects), all sharing one 3-second
     * deadline. A non-HTTPS URL, embedded credentials or a repeated URL ends the chain with null.
     */
    private static Profile fetch(
            HttpUrl url, String address, String addressDomain, String profileDomain, OkHttpClient http) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        var visited = new HashSet<HttpUrl>();
        for (int redirect = 0; redirect <= 4; redirect++) {
            if (url == null || !url.isHttps()
                    || !url.username().isEmpty() || !url.password().isEmpty() || !visited.add(url))
                return null;
            long remainingNanos = deadline - System.nanoTime();
            if (remainingNanos <= 0) return null;
            var request = new Request.Builder()
                    .url(url).header("Accept", "application/xml, text/xml").build();
            var call = http.newCall(request);
            // Gives each hop only the time left, so a slow redirect chain cannot exceed the
            // overall deadline.
            call.timeout().timeout(remainingNanos, TimeUnit.NANOSECONDS);
            try (var response = call.execute()) {
                if (List.of(301, 302, 303, 307, 308).contains(response.code())) {
                    var location = response.header("Location");
                    // Location is resolved against the current URL; a missing or unresolvable
                    // value becomes null and fails the checks at the top of the next iteration.
                    url = location == null ? null : url.resolve(location);
                } else {
                    if (!response.isSuccessful()) return null;
                    // peekBody buffers at most MAX_BYTES + 1 bytes, so a length above MAX_BYTES
                    // means the body exceeded the cap and is rejected without parsing.
                    try (var body = response.peekBody(MAX_BYTES + 1L)) {
                        return body.contentLength() > MAX_BYTES
                                ? null : parse(body.string(), address, addressDomain, profileDomain);
                    }
                }
            } catch (IOException ignored) {
                // Timeouts and connection failures count as no configuration, letting the caller
                // try the next candidate.
                return null;
            }
        }
        return null;
    }

    /**
     * Entry point for raw XML; the address domain serves as both substitution and required
     * provider domain.
     */
    static Profile parse(String xml, String address) {
        var domain = domainOf(address);
        return domain == null ? null : parse(xml, address, domain, domain);
    }

    private static Profile parse(String xml, String address, String addressDomain, String profileDomain) {
        // Any document with a DOCTYPE is refused before parsing, so no DTD or internal entity is
        // ever processed.
        if (xml.length() > MAX_BYTES || xml.contains("<!DOCTYPE")) return null;
        try {
            var factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            var builder = factory.newDocumentBuilder();
            // Provider documents are remote input; never resolve external entities.
            builder.setEntityResolver((publicId, systemId) -> {
                throw new SAXException("External XML entity");
            });
            // DefaultHandler ignores warnings and recoverable errors but throws on fatal ones,
            // which the catch below turns into null.
            builder.setErrorHandler(new DefaultHandler());
            var document = builder.parse(new InputSource(new StringReader(xml)));
            var root = document.getDocumentElement();
            if (!"clientConfig".equals(root.getTagName()) || !"1.1".equals(root.getAttribute("version")))
                return null;
            // Providers are checked in document order; one that does not list profileDomain, or
            // has no IMAP/SMTP pair with equal usernames, is skipped.
            for (var provider : children(root, "emailProvider")) {
                if (children(provider, "domain").stream()
                        .noneMatch(node -> profileDomain.equals(normalizeDnsHost(node.getTextContent())))) continue;
                var display = text(provider, "displayNameShort");
                if (display.isBlank()) display = text(provider, "displayName");
                // Falls back to the domain when the name is blank, over 100 characters or contains
                // control characters.
                if (display.isBlank() || display.length() > 100 || display.codePoints().anyMatch(Character::isISOControl))
                    display = profileDomain;
                var imap = servers(provider, "incomingServer", "imap", address, addressDomain);
                var smtp = servers(provider, "outgoingServer", "smtp", address, addressDomain);
                // Returns the first IMAP/SMTP pair in document order whose expanded usernames are
                // equal.
                for (var i : imap) for (var s : smtp) if (i.username().equals(s.username()))
                    return new Profile(display, i.host(), i.port(), s.host(), s.port(),
                            i.username(), i.tlsMode(), s.tlsMode());
            }
        } catch (IOException | SAXException | ParserConfigurationException ignored) {
            // Treat malformed provider output as an absent configuration.
        }
        return null;
    }

    /**
     * Collects validated servers of the given element name and type attribute; domain is the
     * address domain used for substitution. An entry missing any requirement is skipped rather
     * than failing the provider.
     */
    private static List<Server> servers(Element provider, String elementName, String type,
                                        String address, String domain) {
        var result = new ArrayList<Server>();
        for (var server : children(provider, elementName)) {
            if (!type.equals(server.getAttribute("type"))) continue;
            MailTlsMode tlsMode = switch (text(server, "socketType")) {
                case "SSL" -> MailTlsMode.TLS;
                case "STARTTLS" -> MailTlsMode.STARTTLS;
                default -> null;
            };
            if (tlsMode == null) continue;
            // At least one authentication child must read "password-cleartext"; other methods
            // alone disqualify the server.
            if (children(server, "authentication").stream().noneMatch(node ->
                    "password-cleartext".equals(node.getTextContent().trim()))) continue;
            var host = normalizeDnsHost(text(server, "hostname").replace("%EMAILDOMAIN%", domain));
            var usernameTemplate = text(server, "username");
            // Only %EMAILDOMAIN% is substituted into the hostname; a username template with any
            // leftover '%', e.g. "%USER%", is skipped.
            if (host == null || usernameTemplate.replace("%EMAILADDRESS%", "")
                    .replace("%EMAILLOCALPART%", "").replace("%EMAILDOMAIN%", "")
                    .contains("%")) continue;
            var username = expandUsername(usernameTemplate, address, domain);
            if (username.isBlank() || username.length() > 320
                    || username.codePoints().anyMatch(Character::isISOControl)) continue;
            var portText = text(server, "port");
            // Up to five digits, then range-checked, so "0" and "99999" are both rejected.
            if (!portText.matches("[0-9]{1,5}")) continue;
            int port = Integer.parseInt(portText);
            if (port <= 0 || port > 65535) continue;
            result.add(new Server(host, port, username, tlsMode));
        }
        return result;
    }

    private static String expandUsername(String template, String address, String domain) {
        var matcher = ACCOUNT_PLACEHOLDER.matcher(template);
        var expanded = new StringBuffer();
        while (matcher.find()) {
            var replacement = switch (matcher.group()) {
                case "%EMAILADDRESS%" -> address;
                case "%EMAILLOCALPART%" -> address.substring(0, address.lastIndexOf('@'));
                default -> domain;
            };
            matcher.appendReplacement(expanded, Matcher.quoteReplacement(replacement));
        }
        return matcher.appendTail(expanded).toString();
    }

    private static String domainOf(String address) {
        int separator = address.lastIndexOf('@');
        if (separator < 1 || separator != address.indexOf('@')) return null;
        return normalizeDnsHost(address.substring(separator + 1));
    }

    /**
     * Trims, drops one trailing dot, converts to ASCII with STD3 rules and lowercases, so
     * "Mail.Example.ORG." becomes "mail.example.org". The pattern needs two or more labels with
     * the last starting with a letter, which rejects single labels and numeric IPv4 literals; IDN
     * failures return null.
     */
    static String normalizeDnsHost(String value) {
        try {
            var host = value.trim();
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            host = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
            return host.length() <= 253 && host.matches("[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z][a-z0-9-]*")
                    ? host : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Direct child elements only, so same-named elements nested deeper are not matched.
     */
    private static List<Element> children(Element parent, String name) {
        var result = new ArrayList<Element>();
        for (var child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element element && name.equals(element.getTagName())) result.add(element);
        return result;
    }

    /**
     * Trimmed text of the first matching child, or "" when there is none.
     */
    private static String text(Element parent, String name) {
        return children(parent, name).stream().findFirst()
                .map(node -> node.getTextContent().trim()).orElse("");
    }

    public record Profile(
            String name, String imapHost, int imapPort, String smtpHost, int smtpPort,
            String username, MailTlsMode imapTlsMode, MailTlsMode smtpTlsMode) {}

    /**
     * One incoming or outgoing entry that passed validation, with its username already expanded.
     */
    private record Server(String host, int port, String username, MailTlsMode tlsMode) {}
}
