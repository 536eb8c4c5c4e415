/*
 * Speaks CardDAV over HTTP. It finds address books from a starting URL, reads every contact of a
 * book or only the changes since a sync token, and writes or deletes single vCards under ETag
 * preconditions. Every request goes through one OkHttpClient that does not follow redirects, and
 * each target URL is first checked against the origin or book URL: it must use the same scheme,
 * host and port, and a contact must sit directly inside its book. Replies must be namespace-aware
 * DAV multistatus XML. Small DOM helpers pick direct children and 2xx propstat values out of them.
 * Incremental sync falls back to a full query when the server rejects the token or the report.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** CardDAV-Kommunikation mit Discovery, Adressbuch-Report und bedingten Kontaktschreibvorgängen. */
public final class CardDavClient {
    /**
     * Content type for the PROPFIND and REPORT bodies built below.
     */
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    /**
     * Namespace URIs are compared with getNamespaceURI on parsed elements and bound to the d: and
     * c: prefixes in request bodies.
     */
    private static final String DAV = "DAV:";
    private static final String CARD = "urn:ietf:params:xml:ns:carddav";
    /**
     * Asked of a home's children; this is all addBooks needs to spot books, names, write rights
     * and vCard versions.
     */
    private static final String BOOK_PROPERTIES = "<d:resourcetype/><d:displayname/>"
            + "<d:current-user-privilege-set/><c:supported-address-data/>";
    /**
     * Adds the principal and home-set links so discover can reach the books from any starting URL.
     */
    private static final String ENTRY_PROPERTIES = "<d:resourcetype/><d:displayname/>"
            + "<d:current-user-privilege-set/><c:supported-address-data/>"
            + "<d:current-user-principal/><c:addressbook-home-set/>";

    /**
     * Redirects are off so discoverProperties can check each hop itself; for all other requests a
     * 3xx ends in checkStatus as a failure.
     */
    private final OkHttpClient client;
    /**
     * When true, checkTarget also accepts plain http targets; the public constructor passes false.
     */
    private final boolean allowHttp;

    CardDavClient(boolean allowHttp) {
        client = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(Duration.ofSeconds(20))
                .readTimeout(Duration.ofSeconds(45))
                .build();
        this.allowHttp = allowHttp;
    }

    public CardDavClient() {
        this(false);
    }

    /**
     * The first PROPFIND goes to the origin with Depth 0. If the server refuses it, a Depth 1
     * PROPFIND lists the origin's children. Books seen there are kept, then home sets are looked
     * up, taken from the principal if the origin has none, and each home is listed. The map is
     * keyed by URL, so books keep the order they were found in and duplicates are dropped.
     */
    public List<Book> discover(String origin, String user, String pass) throws Exception {
        Map<String, Book> result = new LinkedHashMap<>();
        // Set when the Depth 1 fallback already listed the origin's children, so the home loop
        // must not list the origin again.
        boolean directBookProbe = false;
        DiscoveryReply entry;
        try {
            entry = discoverProperties(origin, origin, user, pass, "0", ENTRY_PROPERTIES);
        } catch (DiscoveryFailed e) {
            // Only these statuses hint that Depth 0 on the origin is refused; any other failure
            // ends discovery.
            if (!List.of(400, 405, 501).contains(e.status)) throw e;
            directBookProbe = true;
            entry = discoverProperties(origin, origin, user, pass, "1", ENTRY_PROPERTIES);
        }
        addBooks(entry, result);
        List<String> homes = discoveryLinks(entry, CARD, "addressbook-home-set");
        if (homes.isEmpty()) {
            for (String principal : discoveryLinks(entry, DAV, "current-user-principal")) {
                // The entry reply already covered this URL, so asking it again would give nothing
                // new.
                if (sameCollection(entry.url(), principal)) continue;
                // The first principal that names a home set wins; later principals are not asked.
                DiscoveryReply principalReply = discoverProperties(origin, principal, user, pass, "0",
                        ENTRY_PROPERTIES);
                homes = discoveryLinks(principalReply, CARD, "addressbook-home-set");
                if (!homes.isEmpty()) break;
            }
        }
        // With no home, no principal home and no book, the origin itself is listed with Depth 1 as
        // a last try. After the Depth 1 probe this is skipped, and the result is an empty list.
        if (homes.isEmpty() && result.isEmpty() && !directBookProbe) homes = List.of(entry.url());

        // Keeps the first 403/404/410 from a home listing. It is thrown only if no home could be
        // listed and no book was found.
        DiscoveryFailed childFailure = null;
        boolean childListed = false;
        for (String home : homes) {
            if (directBookProbe && sameCollection(entry.url(), home)) continue;
            try {
                DiscoveryReply children = discoverProperties(origin, home, user, pass, "1", BOOK_PROPERTIES);
                addBooks(children, result);
                childListed = true;
            } catch (DiscoveryFailed f) {
                // Other statuses end discovery at once; these three let the loop try the next
                // home.
                if (!List.of(403, 404, 410).contains(f.status)) throw f;
                if (childFailure == null) childFailure = f;
            }
        }
        // For example, two homes failing with 404 then 403 and no book from the entry reply throw
        // the 404. One home listed with no books returns an empty list.
        if (!childListed && result.isEmpty() && childFailure != null) throw childFailure;
        return new ArrayList<>(result.values());
    }

    /**
     * Follows at most 5 redirects. Each hop is checked against the original origin, not the
     * previous hop, so no redirect can move to another server. The reply carries the final URL so
     * relative hrefs resolve against the URL that answered.
     */
    private DiscoveryReply discoverProperties(String origin, String url, String user, String pass,
            String depth, String properties) throws Exception {
        // Built once and sent again on each redirect hop.
        RequestBody body = RequestBody.create(propfind(properties), XML);
        String current = url;
        for (int redirects = 0; redirects < 5; redirects++) {
            checkTarget(origin, current);
            Request req = new Request.Builder()
                    .url(current)
                    .header("Authorization", Credentials.basic(user, pass))
                    .header("Depth", depth)
                    .method("PROPFIND", body)
                    .build();
            try (Response response = client.newCall(req).execute()) {
                int status = response.code();
                // A 303 is also sent on as PROPFIND with the same body, not turned into a GET.
                if (List.of(301, 302, 303, 307, 308).contains(status)) {
                    String target = response.header("Location", "");
                    if (target.isBlank()) throw new IOException("CardDAV-Weiterleitung ohne Ziel.");
                    // discoveryTarget resolves Location against the current URL and rejects
                    // queries or another server.
                    current = discoveryTarget(current, target);
                    continue;
                }
                // The status travels with the exception so discover can choose its fallback or
                // skip a home.
                if (!response.isSuccessful()) throw new DiscoveryFailed(status);
                return new DiscoveryReply(current, xml(response.body() == null ? "" : response.body().string()));
            }
        }
        // Reached only after five redirects in a row.
        throw new IOException("Zu viele CardDAV-Weiterleitungen.");
    }

    /**
     * The property text must use the d: and c: prefixes bound here.
     */
    private static String propfind(String properties) {
        return "<d:propfind xmlns:d=\"" + DAV + "\" xmlns:c=\"" + CARD
                + "\"><d:prop>" + properties + "</d:prop></d:propfind>";
    }

    /**
     * An addressbook-query with an empty filter and Depth 1 asks for every card with its ETag and
     * data. readCards fails the whole read if any single response is failed or incomplete.
     */
    public List<Card> read(String bookUrl, String user, String pass) throws Exception {
        String body = "<c:addressbook-query xmlns:d=\"" + DAV + "\" xmlns:c=\"" + CARD
                + "\"><d:prop><d:getetag/><c:address-data/></d:prop><c:filter/></c:addressbook-query>";
        Document doc = xml(request(bookUrl, bookUrl, user, pass, "REPORT", "1", body, null));
        return readCards(bookUrl, doc);
    }

    /**
     * A null token starts a fresh sync-collection. Any other non-empty token continues from that
     * state.
     */
    public Changes changes(String bookUrl, String user, String pass, String token) throws Exception {
        // Ein leerer Token erzwingt eine vollständige Abfrage statt eines Abgleichs.
        if ("".equals(token)) return fullQuery(bookUrl, user, pass);
        try {
            return syncCollection(bookUrl, user, pass, token);
        } catch (ReportFailed e) {
            // A 403 whose DAV error names valid-sync-token means the server dropped the token.
            // Sync starts over from null, which marks the result as full.
            if (token != null && davError(e, "valid-sync-token")) {
                try {
                    return syncCollection(bookUrl, user, pass, null);
                } catch (ReportFailed reset) {
                    // If even a fresh sync is refused or answered 415, a full addressbook-query
                    // takes its place.
                    if (unsupported(reset) || reset.status == 415) return fullQuery(bookUrl, user, pass);
                    throw reset;
                }
            }
            // The same fallback for the first attempt: 400/405/501, 403 with supported-report, or
            // 415. Anything else is rethrown.
            if (unsupported(e) || e.status == 415) return fullQuery(bookUrl, user, pass);
            throw e;
        }
    }

    /**
     * The empty token in the result makes the next changes call run a full query again.
     */
    private Changes fullQuery(String bookUrl, String user, String pass) throws Exception {
        return new Changes(read(bookUrl, user, pass), Collections.emptyList(), "", true);
    }

    /**
     * Each REPORT sends the token from the previous page. A 507 on the collection's own href means
     * more pages follow. Changes pile up in changed as href to ETag, or null for a deletion, and a
     * later page overwrites an earlier entry. After the last page the changed cards are fetched
     * and checked against the ETags the sync reported.
     */
    private Changes syncCollection(String bookUrl, String user, String pass, String token) throws Exception {
        Map<String, String> changed = new LinkedHashMap<>();
        // An empty sync-token element asks for an initial sync.
        String requestToken = token == null ? "" : token;
        Set<String> knownTokens = new HashSet<>();
        // add returns false once a token repeats, which ends the loop at the throw after it.
        while (knownTokens.add(requestToken)) {
            String body = "<d:sync-collection xmlns:d=\"" + DAV + "\"><d:sync-token>"
                    + xmlEscape(requestToken) + "</d:sync-token><d:sync-level>1</d:sync-level>"
                    + "<d:prop><d:getetag/></d:prop></d:sync-collection>";
            Document doc = xml(request(bookUrl, bookUrl, user, pass, "REPORT", "0", body, null));
            Element root = doc.getDocumentElement();
            String next = directText(root, DAV, "sync-token");
            if (next.isEmpty()) throw new IOException("CardDAV-Abgleich ohne Folgestand.");

            NodeList responses = root.getChildNodes();
            boolean continuation = false;
            // Duplicates are rejected within one page only; across pages the last entry for an
            // href wins.
            Set<String> pageResources = new HashSet<>();
            for (int i = 0; i < responses.getLength(); i++) {
                Node child = responses.item(i);
                if (!(child instanceof Element response)
                        || !DAV.equals(response.getNamespaceURI())
                        || !"response".equals(response.getLocalName())) continue;
                String href = directText(response, DAV, "href");
                if (href.isBlank()) throw new IOException("CardDAV-Abgleich enthält keine Ressourcenadresse.");
                String status = directText(response, DAV, "status");
                // A 507 status on the book's own href marks a truncated page; it may appear at
                // most once per page.
                if (httpStatus(status, 507) && sameCollection(bookUrl, resolve(bookUrl, href))) {
                    if (continuation) throw new IOException("Doppelter CardDAV-Seitenstatus.");
                    continuation = true;
                } else {
                    // resourceUrl throws if the href is not directly inside the book.
                    String target = resourceUrl(bookUrl, href);
                    if (!pageResources.add(target))
                        throw new IOException("CardDAV-Abgleich enthält doppelte Ressourcen.");
                    if (httpStatus(status, 404)) {
                        changed.put(target, null);
                    } else {
                        // Any non-2xx propstat aborts, so a change without a usable ETag cannot
                        // slip through.
                        requireSuccess(response);
                        String tag = goodText(response, DAV, "getetag");
                        if (tag.isBlank()) throw new IOException("CardDAV-Abgleich enthält keine Kontaktversion.");
                        changed.put(target, tag);
                    }
                }
            }
            // A page with resources but an unchanged token would repeat forever. An empty page
            // with the same token means nothing changed and is accepted.
            if (!pageResources.isEmpty() && next.equals(requestToken))
                throw new IOException("CardDAV-Abgleich enthält keinen neuen Folgestand.");
            requestToken = next;
            // The next pass asks for the following page with the new token.
            if (continuation) continue;

            List<String> deleted = changed.entrySet().stream()
                    .filter(e -> e.getValue() == null).map(Map.Entry::getKey).toList();
            List<String> toFetch = changed.entrySet().stream()
                    .filter(e -> e.getValue() != null).map(Map.Entry::getKey).toList();
            List<Card> cards = new ArrayList<>();
            // Fetched 50 at a time; 120 changed hrefs give batches of 0–49, 50–99 and 100–119.
            for (int offset = 0; offset < toFetch.size(); offset += 50) {
                List<String> batch = toFetch.subList(offset, Math.min(offset + 50, toFetch.size()));
                Set<String> returned = new HashSet<>();
                for (Card card : multiget(bookUrl, user, pass, batch)) {
                    // A card outside the batch, sent twice, or with an ETag other than the sync's
                    // means the book changed mid-sync. The whole sync fails, so the caller keeps
                    // its old token.
                    if (!batch.contains(card.href()) || !returned.add(card.href())
                            || !card.etag().equals(changed.get(card.href()))) {
                        throw new IOException("CardDAV-Kontakte haben sich während des Abgleichs geändert.");
                    }
                    cards.add(card);
                }
                // A card missing from the reply fails the sync the same way.
                if (returned.size() != batch.size()) {
                    throw new IOException("CardDAV hat nicht alle geänderten Kontakte geliefert.");
                }
            }
            // full is true only for a sync from scratch, so the caller knows the cards are the
            // complete set.
            return new Changes(cards, deleted, requestToken, token == null);
        }
        throw new IOException("CardDAV-Abgleich wiederholt dieselbe Seite.");
    }

    /**
     * Asks for the given cards by path. On an unsupported report it falls back to one GET per href
     * in input order; GET keeps each href as given, so syncCollection can still match them. A 404
     * in that fallback propagates as MissingCard.
     */
    private List<Card> multiget(String bookUrl, String user, String pass, List<String> hrefs)
            throws Exception {
        StringBuilder body = new StringBuilder()
                .append("<c:addressbook-multiget xmlns:d=\"").append(DAV)
                .append("\" xmlns:c=\"").append(CARD)
                .append("\"><d:prop><d:getetag/><c:address-data/></d:prop>");
        for (String href : hrefs) {
            // The raw path keeps its percent-encoding; only &, < and > are escaped for the XML
            // text.
            body.append("<d:href>").append(xmlEscape(URI.create(href).getRawPath()))
                    .append("</d:href>");
        }
        body.append("</c:addressbook-multiget>");
        try {
            return readCards(bookUrl, xml(request(bookUrl, bookUrl, user, pass,
                    "REPORT", "0", body.toString(), null)));
        } catch (ReportFailed e) {
            if (!unsupported(e)) throw e;
            List<Card> fallback = new ArrayList<>();
            for (String href : hrefs) fallback.add(get(bookUrl, href, user, pass));
            return fallback;
        }
    }

    /**
     * Takes every DAV response anywhere in the document. Any non-2xx status, or a blank href,
     * vCard or ETag, aborts the whole list instead of returning part of it.
     */
    private List<Card> readCards(String bookUrl, Document doc) throws IOException {
        NodeList responses = doc.getElementsByTagNameNS(DAV, "response");
        List<Card> cards = new ArrayList<>();
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            requireSuccess(response);
            String href = directText(response, DAV, "href");
            // Unlike href, the vCard text is not trimmed.
            String vcard = goodText(response, CARD, "address-data");
            String tag = goodText(response, DAV, "getetag");
            if (href.isBlank() || vcard.isBlank() || tag.isBlank()) {
                throw new IOException("Unvollständige CardDAV-Antwort; keine Kontakte wurden entfernt.");
            }
            // The href resolves against the book and must lie directly inside it.
            cards.add(new Card(resourceUrl(bookUrl, href), tag, vcard));
        }
        return cards;
    }

    /**
     * A blank etag means create: If-None-Match * makes the server answer 412 if the resource
     * exists. Otherwise If-Match with the etag answers 412 if the card changed. checkStatus turns
     * 412 into PreconditionFailed. After success the card is read back so the caller gets the
     * server's ETag and text.
     */
    public Card put(String bookUrl, String href, String etag, String vcard, String user, String pass)
            throws Exception {
        checkResourceTarget(bookUrl, href);
        Request req = new Request.Builder()
                .url(href)
                .header("Authorization", Credentials.basic(user, pass))
                .header(etag.isBlank() ? "If-None-Match" : "If-Match", etag.isBlank() ? "*" : etag)
                .put(RequestBody.create(vcard, MediaType.get("text/vcard; charset=utf-8")))
                .build();
        String resourceHref = href;
        try (Response response = client.newCall(req).execute()) {
            checkStatus(response.code());
            String location = response.header("Location", "");
            // Only a new resource created with 201 may be moved by Location to another URL, and
            // that URL must still lie inside the book.
            if (response.code() == 201 && etag.isBlank() && !location.isBlank()) {
                resourceHref = resolve(href, location);
                checkResourceTarget(bookUrl, resourceHref);
            }
        }
        try {
            // A 404 right after a confirmed write is reported apart from a plain missing card.
            return get(bookUrl, resourceHref, user, pass);
        } catch (MissingCard e) {
            throw new WriteReadBackMissing();
        }
    }

    /**
     * Requires a 2xx with both an ETag header and a non-blank body.
     */
    public Card get(String bookUrl, String href, String user, String pass) throws Exception {
        checkResourceTarget(bookUrl, href);
        Request req = new Request.Builder()
                .url(href)
                .header("Authorization", Credentials.basic(user, pass))
                .get()
                .build();
        try (Response response = client.newCall(req).execute()) {
            // Checked before checkStatus, which would turn a 404 into a plain IOException.
            if (response.code() == 404) throw new MissingCard();
            checkStatus(response.code());
            String etag = response.header("ETag", "");
            String body = response.body() == null ? "" : response.body().string();
            if (etag.isBlank() || body.isBlank()) {
                throw new IOException("CardDAV liefert keinen vollständigen Kontakt mit ETag.");
            }
            // Line ends as a REPORT's XML gives them (CRLF and CR become LF), so the same card has
            // the same text whichever read brought it.
            return new Card(href, etag, body.replace("\r\n", "\n").replace('\r', '\n'));
        }
    }

    /**
     * Sends If-Match with the known etag, so a changed card gives PreconditionFailed instead of
     * being deleted.
     */
    public void delete(String bookUrl, String href, String etag, String user, String pass) throws Exception {
        checkResourceTarget(bookUrl, href);
        if (etag.isBlank()) throw new IOException("Löschen ohne bekannte Kontaktversion ist nicht zulässig.");
        // The book URL acts as origin. Null depth and body mean no Depth header and no request
        // body.
        request(bookUrl, href, user, pass, "DELETE", null, null, etag);
    }

    /**
     * Sends one request without following redirects. A null etag sends no condition, a blank one
     * If-None-Match *, any other If-Match. A failed REPORT other than 412 becomes ReportFailed
     * with up to 64 KiB of the body for davError. A 412 falls through to checkStatus.
     */
    private String request(String origin, String url, String user, String pass, String method,
            String depth, String body, String etag) throws Exception {
        checkTarget(origin, url);
        Request.Builder b = new Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(user, pass));
        if (depth != null) b.header("Depth", depth);
        if (etag != null) b.header(etag.isBlank() ? "If-None-Match" : "If-Match",
                etag.isBlank() ? "*" : etag);
        b.method(method, body == null ? null : RequestBody.create(body, XML));
        try (Response response = client.newCall(b.build()).execute()) {
            if (method.equals("REPORT") && !response.isSuccessful() && response.code() != 412) {
                // peekBody copies at most 65536 bytes without consuming the body.
                throw new ReportFailed(response.code(), response.peekBody(64 * 1024).string());
            }
            checkStatus(response.code());
            return response.body() == null ? "" : response.body().string();
        }
    }

    /**
     * The target must use https, or http only when allowHttp is set, with the origin's scheme, its
     * host ignoring case, and the same effective port, and it must have no user info or fragment.
     * A missing port counts as 443 for https and 80 otherwise, so an explicit 443 matches an https
     * origin without a port.
     */
    private void checkTarget(String originUrl, String targetUrl) throws IOException {
        URI origin = URI.create(originUrl);
        URI target = URI.create(targetUrl);
        int originPort = origin.getPort() < 0 ? ("https".equals(origin.getScheme()) ? 443 : 80) : origin.getPort();
        int targetPort = target.getPort() < 0 ? ("https".equals(target.getScheme()) ? 443 : 80) : target.getPort();
        if (!("https".equals(target.getScheme()) || allowHttp && "http".equals(target.getScheme()))
                || target.getUserInfo() != null || target.getFragment() != null
                || target.getHost() == null || !target.getHost().equalsIgnoreCase(origin.getHost())
                || !target.getScheme().equals(origin.getScheme()) || originPort != targetPort) {
            throw new IOException("CardDAV-Ziel muss HTTPS und denselben Server verwenden.");
        }
    }

    /**
     * After normalizing, the target path must be exactly one segment below the book path. For book
     * /books/a, /books/a/x.vcf passes, while /books/a/sub/x.vcf, /books/a/ and any path with an
     * encoded %2F slash or a query fail.
     */
    private void checkResourceTarget(String bookUrl, String targetUrl) throws IOException {
        checkTarget(bookUrl, targetUrl);
        URI book = URI.create(bookUrl).normalize();
        URI target = URI.create(targetUrl).normalize();
        String bookPath = book.getPath().endsWith("/") ? book.getPath() : book.getPath() + "/";
        String targetPath = target.getPath();
        String remainder = targetPath.startsWith(bookPath) ? targetPath.substring(bookPath.length()) : "";
        if (remainder.isEmpty() || remainder.equals(".") || remainder.equals("..")
                || remainder.contains("/") || target.getQuery() != null
                || target.getRawPath().toLowerCase(Locale.ROOT).contains("%2f")) {
            throw new IOException("Kontakt liegt außerhalb des ausgewählten Adressbuchs.");
        }
    }

    /**
     * 412 is checked first so conditional writes surface as PreconditionFailed. Every status
     * outside 200–299, redirects included, is an IOException.
     */
    private static void checkStatus(int status) throws IOException {
        if (status == 412) throw new PreconditionFailed();
        if (status < 200 || status >= 300) throw new IOException("CardDAV antwortet mit HTTP " + status + ".");
    }

    /**
     * HttpUrl.resolve returns null for an href it cannot resolve. The result may not carry a query
     * and must stay on the request's server.
     */
    private String discoveryTarget(String requestUrl, String href) throws IOException {
        HttpUrl target = HttpUrl.get(requestUrl).resolve(href.trim());
        if (target == null || target.query() != null) {
            throw new IOException("Ungültige CardDAV-Ressourcenadresse.");
        }
        String value = target.toString();
        checkTarget(requestUrl, value);
        return value;
    }

    /**
     * Only responses describing reply.url itself are read, so a child's properties cannot add home
     * or principal links. Links keep their order without duplicates.
     */
    private List<String> discoveryLinks(DiscoveryReply reply, String namespace, String property)
            throws IOException {
        LinkedHashSet<String> links = new LinkedHashSet<>();
        NodeList responses = reply.document().getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            Element value = discoveryProperty(response, namespace, property);
            String href = directText(response, DAV, "href");
            if (value == null || href.isBlank()
                    || !sameCollection(reply.url(), discoveryTarget(reply.url(), href))) continue;
            for (Node child = value.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element e && DAV.equals(e.getNamespaceURI())
                        && "href".equals(e.getLocalName())) {
                    String link = e.getTextContent().trim();
                    if (!link.isBlank()) links.add(discoveryTarget(reply.url(), link));
                }
            }
        }
        return new ArrayList<>(links);
    }

    /**
     * Returns the property from the first 2xx propstat that holds it. It returns null when the
     * response status is non-2xx or the property is only missing or failed.
     */
    private static Element discoveryProperty(Element response, String namespace, String name) {
        String responseStatus = directText(response, DAV, "status");
        if (!responseStatus.isBlank() && !ok(responseStatus)) return null;
        for (Node child = response.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element propstat)
                    || !DAV.equals(propstat.getNamespaceURI())
                    || !"propstat".equals(propstat.getLocalName())
                    || !ok(directText(propstat, DAV, "status"))) continue;
            Element props = directElement(propstat, DAV, "prop");
            Element value = props == null ? null : directElement(props, namespace, name);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Each response whose resourcetype holds the CardDAV addressbook element becomes a Book.
     * putIfAbsent keeps the first Book for a URL.
     */
    private void addBooks(DiscoveryReply reply, Map<String, Book> result) throws IOException {
        NodeList responses = reply.document().getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            Element type = discoveryProperty(response, DAV, "resourcetype");
            String href = directText(response, DAV, "href");
            if (type == null || directElement(type, CARD, "addressbook") == null || href.isBlank()) continue;
            String url = discoveryTarget(reply.url(), href);
            Element display = discoveryProperty(response, DAV, "displayname");
            String name = display == null ? "" : display.getTextContent().trim();
            Element priv = discoveryProperty(response, DAV, "current-user-privilege-set");
            // A missing privilege set counts as writable. Otherwise write, write-content or all
            // anywhere inside it is enough.
            boolean writable = priv == null
                    || priv.getElementsByTagNameNS(DAV, "write").getLength() > 0
                    || priv.getElementsByTagNameNS(DAV, "write-content").getLength() > 0
                    || priv.getElementsByTagNameNS(DAV, "all").getLength() > 0;
            List<String> vCardVersions = vCardVersions(discoveryProperty(response, CARD, "supported-address-data"));
            String preferredVCardVersion = preferredVCardVersion(vCardVersions);
            // Ohne unterstützte vCard-Version ist das Adressbuch nur lesbar.
            result.putIfAbsent(url, new Book(url, name.isBlank() ? url : name,
                    writable && preferredVCardVersion != null, preferredVCardVersion, vCardVersions));
        }
    }

    /**
     * Collects the version attribute of each address-data-type with text/vcard or no content type.
     * A missing attribute reads as "" under DOM. Returns null when the property is absent, which
     * differs from an empty list for a property with no vCard type.
     */
    private static List<String> vCardVersions(Element supportedAddressData) {
        if (supportedAddressData == null) return null;
        LinkedHashSet<String> versions = new LinkedHashSet<>();
        for (Node child = supportedAddressData.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element address) || !CARD.equals(address.getNamespaceURI())
                    || !"address-data-type".equals(address.getLocalName())) continue;
            String type = address.getAttribute("content-type").trim();
            if (!type.isEmpty() && !type.equalsIgnoreCase("text/vcard")) continue;
            String version = address.getAttribute("version").trim();
            versions.add(version);
        }
        return List.copyOf(versions);
    }

    /**
     * Null means nothing was advertised and 3.0 is assumed. 4.0 wins over 3.0, and an unversioned
     * entry counts as 3.0. ["2.1","4.0"] gives 4.0, and ["2.1"] gives null, which addBooks turns
     * into a read-only book.
     */
    private static String preferredVCardVersion(List<String> versions) {
        if (versions == null) return "3.0";
        if (versions.contains("4.0")) return "4.0";
        if (versions.contains("3.0") || versions.contains("")) return "3.0";
        return null;
    }

    /**
     * Lets put tell a 404 on read-back apart from other get failures.
     */
    private static final class MissingCard extends IOException {
        private MissingCard() { super("CardDAV antwortet mit HTTP 404."); }
    }

    public static final class WriteReadBackMissing extends IOException {
        private WriteReadBackMissing() {
            super("CardDAV hat den Schreibvorgang bestätigt, aber die Kontaktadresse nicht gefunden (HTTP 404).");
        }
    }

    /**
     * status lets discover choose between fallback, skipping a home and rethrowing.
     */
    private static final class DiscoveryFailed extends IOException {
        final int status;

        DiscoveryFailed(int status) {
            super("CardDAV antwortet mit HTTP " + status + ".");
            this.status = status;
        }
    }

    /**
     * body holds the peeked error text that davError parses.
     */
    private static final class ReportFailed extends IOException {
        final int status;
        final String body;

        ReportFailed(int status, String body) {
            super("CardDAV antwortet mit HTTP " + status + ".");
            this.status = status;
            this.body = body;
        }
    }

    public static final class PreconditionFailed extends IOException {
        private PreconditionFailed() {
            super("CardDAV-Konflikt: Der Kontakt wurde inzwischen geändert. Bitte aktualisieren.");
        }
    }

    /**
     * Null vCardVersions means the server advertised none.
     */
    public record Book(String url, String name, boolean writable,
                       String preferredVCardVersion, List<String> vCardVersions) {
        /**
         * List.copyOf gives an unmodifiable list and rejects null elements.
         */
        public Book {
            vCardVersions = vCardVersions == null ? null : List.copyOf(vCardVersions);
        }

        public Book(String url, String name, boolean writable, String preferredVCardVersion) {
            this(url, name, writable, preferredVCardVersion, null);
        }
    }

    /**
     * url is the URL that finally answered after redirects; relative hrefs in document resolve
     * against it.
     */
    private record DiscoveryReply(String url, Document document) {}
    public record Card(String href, String etag, String vcard) {}
    /**
     * removed holds the URLs of deleted cards. After a full query token is empty and full is true.
     */
    public record Changes(List<Card> cards, List<String> removed, String token, boolean full) {}

    /**
     * Any root other than DAV multistatus, such as an error document or HTML, is rejected.
     */
    static Document xml(String xml) throws Exception {
        Document doc = parseDavXml(xml);
        if (!DAV.equals(doc.getDocumentElement().getNamespaceURI())
                || !"multistatus".equals(doc.getDocumentElement().getLocalName())) {
            throw new IOException("Keine vollständige DAV-Multistatus-Antwort.");
        }
        return doc;
    }

    /**
     * Text holding DOCTYPE or ENTITY in any case is refused before parsing. Each parser option
     * sits in its own try because a parser may not know it. The entity resolver hands back empty
     * input.
     */
    private static Document parseDavXml(String xml) throws Exception {
        String upper = xml.toUpperCase(Locale.ROOT);
        if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) {
            throw new IOException("Unsichere XML-Deklaration.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
        catch (Exception ignored) { }
        try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false); }
        catch (Exception ignored) { }
        try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); }
        catch (Exception ignored) { }
        try { factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", ""); }
        catch (Exception ignored) { }
        try { factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", ""); }
        catch (Exception ignored) { }
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((p, s) -> new InputSource(new StringReader("")));
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * A 403 also counts when its DAV error names supported-report.
     */
    private static boolean unsupported(ReportFailed e) {
        return e.status == 400 || e.status == 405 || e.status == 501 || davError(e, "supported-report");
    }

    /**
     * Only a 403 with a body is inspected. The body must parse to a DAV error root that holds the
     * condition element at any depth, and a parse failure counts as no match.
     */
    private static boolean davError(ReportFailed e, String condition) {
        if (e.status != 403 || e.body.isBlank()) return false;
        try {
            Element root = parseDavXml(e.body).getDocumentElement();
            return DAV.equals(root.getNamespaceURI()) && "error".equals(root.getLocalName())
                    && root.getElementsByTagNameNS(DAV, condition).getLength() != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The added slash keeps relative hrefs inside the book: for book /books/a, x.vcf resolves to
     * /books/a/x.vcf, not /books/x.vcf.
     */
    private String resourceUrl(String bookUrl, String href) throws IOException {
        String collection = bookUrl.endsWith("/") ? bookUrl : bookUrl + "/";
        String resolved = resolve(collection, href);
        checkResourceTarget(bookUrl, resolved);
        return resolved;
    }

    /**
     * Throws for another server instead of returning false. The paths are compared after
     * normalizing with one trailing slash ignored, and a target with a query never matches.
     */
    private boolean sameCollection(String bookUrl, String href) throws IOException {
        checkTarget(bookUrl, href);
        URI base = URI.create(bookUrl).normalize();
        URI target = URI.create(href).normalize();
        return target.getQuery() == null
                && base.getPath().replaceFirst("/$", "")
                .equals(target.getPath().replaceFirst("/$", ""));
    }

    /**
     * Matches a status line such as "HTTP/1.1 507 Insufficient Storage", with or without the
     * reason text.
     */
    private static boolean httpStatus(String value, int code) {
        return value.matches("HTTP/\\S+ " + code + "(?: .*|)");
    }

    /**
     * & is replaced first so the entities added after it are not escaped again. Quotes stay, so
     * this fits element text, not attributes.
     */
    private static String xmlEscape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Plain URI resolution with no checks; callers check the result.
     */
    private static String resolve(String base, String href) {
        return URI.create(base).resolve(href.trim()).toString();
    }

    private static boolean ok(String status) {
        return status.matches("HTTP/\\S+ 2\\d\\d(?: .*|)");
    }

    /**
     * Reads every propstat at any depth. A propstat without a status fails too, since ok("") is
     * false.
     */
    private static void requireSuccess(Element response) throws IOException {
        String responseStatus = directText(response, DAV, "status");
        if (!responseStatus.isBlank() && !ok(responseStatus)) {
            throw new IOException("CardDAV-Teilergebnis: " + responseStatus);
        }
        NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
        for (int i = 0; i < propstats.getLength(); i++) {
            if (!ok(directText((Element) propstats.item(i), DAV, "status"))) {
                throw new IOException("Unvollständige CardDAV-Eigenschaften.");
            }
        }
    }

    /**
     * Returns the untrimmed text from the first 2xx propstat that holds the property at any depth,
     * or "" if none does.
     */
    private static String goodText(Element response, String namespace, String name) {
        NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
        for (int i = 0; i < propstats.getLength(); i++) {
            Element propstat = (Element) propstats.item(i);
            if (!ok(directText(propstat, DAV, "status"))) continue;
            NodeList matches = propstat.getElementsByTagNameNS(namespace, name);
            if (matches.getLength() > 0) return matches.item(0).getTextContent();
        }
        return "";
    }

    /**
     * Trimmed text of the first matching direct child, or "" if there is none.
     */
    private static String directText(Element parent, String namespace, String localName) {
        Element direct = directElement(parent, namespace, localName);
        return direct == null ? "" : direct.getTextContent().trim();
    }

    /**
     * Looks only at immediate children, so same-named elements deeper down are ignored.
     */
    private static Element directElement(Element parent, String namespace, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element e && namespace.equals(e.getNamespaceURI())
                    && localName.equals(e.getLocalName())) return e;
        }
        return null;
    }
}
