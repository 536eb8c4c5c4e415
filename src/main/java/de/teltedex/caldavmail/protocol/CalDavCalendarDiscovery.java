/*
 * Discovers CalDAV calendars and principal identity over PROPFIND with basic authentication.
 * discover() first asks the typed URL at depth 0 and keeps it if it is itself an event calendar.
 * It then finds calendar homes from that response, or else from its current-user-principal, and
 * lists each home at depth 1. A map keyed by URL keeps the first listing of each calendar in
 * discovery order. Every response must be a 207 DAV:multistatus without a DOCTYPE, and properties
 * are read only from 2xx propstats and only from direct child elements.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Lists the calendars of a CalDAV server from the URL the user typed: the URL itself when it is a
 * calendar, then the calendar-home-set named there or by its current-user-principal, and the URL
 * as a home when neither names one. Also reads the principal identity behind a calendar.
 */
public final class CalDavCalendarDiscovery {
    /**
     * Every PROPFIND body is built from these namespaces and asks for the same property set,
     * whatever the depth, so one response serves both calendar listing and link lookup.
     */
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    private static final String DAV = "DAV:";
    private static final String CAL = "urn:ietf:params:xml:ns:caldav";
    private static final String PROPERTIES = "<d:resourcetype/><d:displayname/>"
            + "<d:current-user-privilege-set/><c:supported-calendar-component-set/>"
            + "<d:current-user-principal/><c:calendar-home-set/><c:calendar-user-address-set/>";

    /**
     * One client is shared by all calls of this instance.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(20)).readTimeout(Duration.ofSeconds(45)).build();

    /** One calendar collection of the server; only collections that hold events are listed. */
    public static final class Calendar {
        /**
         * The URL is absolute, resolved against the URL that was asked.
         */
        private final String url;
        private final String displayName;
        private final boolean writable;

        Calendar(String url, String displayName, boolean writable) {
            this.url = url;
            this.displayName = displayName;
            this.writable = writable;
        }

        public String getUrl() { return url; }

        public String getDisplayName() { return displayName; }

        public boolean isWritable() { return writable; }
    }

    /**
     * A blank calendar URL is rejected with an IOException. HttpUrl.get throws
     * IllegalArgumentException for any other unparseable URL.
     */
    public List<Calendar> discover(ConnectionSettings settings) throws Exception {
        if (settings.getCalendarUrl().isBlank()) {
            throw new IOException("Die CalDAV-Server-URL fehlt.");
        }
        Map<String, Calendar> result = new LinkedHashMap<>();
        HttpUrl entryUrl = HttpUrl.get(settings.getCalendarUrl().trim());
        Document entry = propfind(settings, entryUrl, "0");
        // Adding the calendars first means a typed calendar URL keeps its own name and flags even
        // if a home listing repeats it.
        addCalendars(entryUrl, entry, result);
        List<HttpUrl> homes = links(entryUrl, entry, CAL, "calendar-home-set");
        if (homes.isEmpty()) {
            // The principal is asked only when the typed URL names no home of its own.
            for (HttpUrl principal : links(entryUrl, entry, DAV, "current-user-principal")) {
                // Principals are tried in order, and the first one that names any home ends the
                // search.
                homes = links(principal, propfind(settings, principal, "0"), CAL, "calendar-home-set");
                if (!homes.isEmpty()) break;
            }
        }
        // A typed URL that is neither a calendar nor names a home is listed as a home itself.
        if (homes.isEmpty() && result.isEmpty()) homes = List.of(entryUrl);
        // Depth 1 returns the home and its children, and addCalendars keeps only the responses
        // that are event calendars.
        for (HttpUrl home : homes) {
            addCalendars(home, propfind(settings, home, "1"), result);
        }
        // The result is empty when no response qualifies.
        return new ArrayList<>(result.values());
    }

    /**
     * The settings' calendar URL is the collection; its access flags are read there, the
     * addresses at its current-user-principal. Without a principal the collection stands for it.
     */
    public CalDavPrincipalIdentity principalIdentity(ConnectionSettings settings) throws Exception {
        // The collection is asked at depth 0 once, and that response serves both the principal
        // link and the access flags.
        HttpUrl collection = HttpUrl.get(settings.getCalendarUrl().trim());
        Document document = propfind(settings, collection, "0");
        HttpUrl principal = CalDavPrincipalIdentity.currentPrincipal(collection, document);
        // Here addresses are read from the collection itself, and a server without addresses there
        // gives whatever CalDavPrincipalIdentity.addresses derives from that response.
        if (principal == null) principal = collection;
        CalDavPrincipalIdentity identity = CalDavPrincipalIdentity.addresses(principal,
                propfind(settings, principal, "0"));
        return identity.withCollectionAccess(CalDavPrincipalIdentity.collectionWritable(collection, document),
                CalDavPrincipalIdentity.collectionIsCalendar(collection, document));
    }

    /**
     * The password goes in a basic Authorization header encoded as UTF-8, so non-ASCII credentials
     * keep their bytes.
     */
    private Document propfind(ConnectionSettings settings, HttpUrl url, String depth) throws Exception {
        String body = "<d:propfind xmlns:d=\"" + DAV + "\" xmlns:c=\"" + CAL + "\"><d:prop>" + PROPERTIES
                + "</d:prop></d:propfind>";
        Request request = new Request.Builder().url(url)
                .header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                        settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .header("Depth", depth)
                .method("PROPFIND", RequestBody.create(body, XML))
                .build();
        // try-with-resources closes the response even when the status check throws.
        try (Response response = client.newCall(request).execute()) {
            int status = response.code();
            if (status == 401 || status == 403) throw new IOException("CalDAV-Anmeldung abgelehnt.");
            // Only 207 Multi-Status is accepted, so a plain 200 or a redirect also fails with the
            // URL hint.
            if (status != 207 || response.body() == null) {
                throw new IOException("CalDAV antwortet mit HTTP " + status + ". Bitte Kalender-URL prüfen.");
            }
            return xml(response.body().string());
        }
    }

    /** Only responses with DAV:collection and caldav:calendar that may hold VEVENTs are kept. */
    private static void addCalendars(HttpUrl base, Document document, Map<String, Calendar> result) {
        for (Element response : children(document.getDocumentElement(), DAV, "response")) {
            Element href = child(response, DAV, "href");
            Element type = property(response, DAV, "resourcetype");
            // Only resourcetype containing caldav:calendar counts, and DAV:collection is not
            // checked separately.
            if (href == null || type == null || child(type, CAL, "calendar") == null) continue;
            Element components = property(response, CAL, "supported-calendar-component-set");
            // A response without a component set is kept, while one that lists components but no
            // VEVENT is skipped.
            if (components != null && !holdsEvents(components)) continue;
            // Relative hrefs such as "/dav/work/" resolve against the asked URL's scheme and host.
            // An href that cannot resolve is skipped.
            HttpUrl url = base.resolve(href.getTextContent().trim());
            if (url == null) continue;
            Element display = property(response, DAV, "displayname");
            String name = display == null ? "" : display.getTextContent().trim();
            Element privileges = property(response, DAV, "current-user-privilege-set");
            // A missing privilege set counts as writable, as for address books.
            boolean writable = privileges == null
                    || privileges.getElementsByTagNameNS(DAV, "write").getLength() > 0
                    || privileges.getElementsByTagNameNS(DAV, "write-content").getLength() > 0
                    || privileges.getElementsByTagNameNS(DAV, "all").getLength() > 0;
            // A blank name falls back to the second-last path segment. For "/dav/home/work/" the
            // segments are dav, home, work and "" (size 4), so index 2 gives "work".
            result.putIfAbsent(url.toString(), new Calendar(url.toString(),
                    name.isBlank() ? url.pathSegments().get(Math.max(0, url.pathSize() - 2)) : name, writable));
        }
    }

    /**
     * Component names compare ignoring case, so "vevent" also counts.
     */
    private static boolean holdsEvents(Element components) {
        for (Element component : children(components, CAL, "comp")) {
            if ("VEVENT".equalsIgnoreCase(component.getAttribute("name"))) return true;
        }
        return false;
    }

    /** Links of the response that describes the asked URL itself, in first-seen order. */
    private static List<HttpUrl> links(HttpUrl base, Document document, String namespace, String name) {
        // The set drops duplicate links and keeps first-seen order.
        LinkedHashSet<HttpUrl> links = new LinkedHashSet<>();
        for (Element response : children(document.getDocumentElement(), DAV, "response")) {
            Element href = child(response, DAV, "href");
            Element value = property(response, namespace, name);
            if (href == null || value == null) continue;
            HttpUrl self = base.resolve(href.getTextContent().trim());
            // At depth 1 the child responses also carry properties, and this check keeps only the
            // one that describes the asked URL. For base "/dav/" the response "/dav" counts, but
            // "/dav/work/" does not.
            if (self == null || !sameCollection(base, self)) continue;
            for (Element link : children(value, DAV, "href")) {
                HttpUrl resolved = base.resolve(link.getTextContent().trim());
                if (resolved != null) links.add(resolved);
            }
        }
        return new ArrayList<>(links);
    }

    /**
     * Hosts compare ignoring case and one trailing slash is ignored, while the scheme is not
     * compared.
     */
    private static boolean sameCollection(HttpUrl a, HttpUrl b) {
        return a.host().equalsIgnoreCase(b.host()) && a.port() == b.port()
                && a.encodedPath().replaceFirst("/$", "").equals(b.encodedPath().replaceFirst("/$", ""));
    }

    /** The property from the response's first 2xx propstat that has it, or null. */
    private static Element property(Element response, String namespace, String name) {
        for (Element propstat : children(response, DAV, "propstat")) {
            Element status = child(propstat, DAV, "status");
            // A status such as "HTTP/1.1 200 OK" passes. "HTTP/1.1 404 Not Found" is skipped, so
            // properties the server reports as missing read as null.
            if (status == null || !status.getTextContent().trim().matches("HTTP/\\S+ 2\\d\\d(?:\\s.*)?")) continue;
            Element prop = child(propstat, DAV, "prop");
            Element value = prop == null ? null : child(prop, namespace, name);
            if (value != null) return value;
        }
        return null;
    }

    private static Element child(Element parent, String namespace, String name) {
        List<Element> found = children(parent, namespace, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String namespace, String name) {
        ArrayList<Element> result = new ArrayList<>();
        // Only direct children are scanned. An element without a namespace has a null namespace
        // URI and never matches.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && namespace.equals(element.getNamespaceURI())
                    && name.equals(element.getLocalName())) result.add(element);
        }
        return result;
    }

    /** DOCTYPE and entities are refused, as in the other DAV readers. */
    private static Document xml(String xml) throws Exception {
        // The check runs on the raw text before parsing, in any letter case, so no DOCTYPE reaches
        // the parser.
        if (xml.toUpperCase(java.util.Locale.ROOT).contains("<!DOCTYPE")) {
            throw new IOException("Unsichere XML-Deklaration.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required, because children() matches on namespace URI and local
        // name, which are null without it.
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Any other root element, even well-formed DAV XML, is refused as an incomplete answer.
        if (!DAV.equals(document.getDocumentElement().getNamespaceURI())
                || !"multistatus".equals(document.getDocumentElement().getLocalName())) {
            throw new IOException("Keine vollständige DAV-Multistatus-Antwort.");
        }
        return document;
    }
}
