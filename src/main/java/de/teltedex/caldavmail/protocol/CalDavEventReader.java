/*
 * Reads events from a CalDAV calendar collection: it sends REPORT calendar-query requests with
 * OkHttp, parses the multistatus XML with a namespace-aware DOM parser and turns each returned
 * iCalendar resource into CalendarEventInfo objects. The public entry points build the request and
 * check status and size, then hand the body to parse or to completeResources; in strict mode,
 * completeResources rejects any multistatus that is not fully successful and unambiguous. expand
 * turns DAILY, WEEKLY, MONTHLY and YEARLY rules into occurrences locally, honouring INTERVAL,
 * COUNT, UNTIL, BYDAY, BYMONTH, BYMONTHDAY, BYSETPOS, RDATE and EXDATE, up to a fixed cap per
 * frequency. An override carrying a RECURRENCE-ID replaces the generated occurrence at the same
 * start, and parse keys every result by UID, normalized recurrence ID and start. Instances share
 * only one OkHttpClient, and some calls derive no-redirect variants from it.
 */
package de.teltedex.caldavmail.protocol;

import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class CalDavEventReader {
    /**
     * Cap on loop steps for DAILY (days) and WEEKLY (weeks) expansion; recurrenceExpansionBoundary
     * uses the same figure, so the boundary matches where expand stops.
     */
    private static final int MAX_DAYS_OR_WEEKS = 10000;
    /**
     * Largest accepted response body in bytes; callers ask the source to buffer one byte more than
     * this and reject the response if that succeeds.
     */
    private static final int MAX_EXPORT_RESPONSE = 67108864;
    /**
     * Cap on MONTHLY iteration steps, counted from the first day of the seed's month.
     */
    private static final int MAX_MONTHS = 2400;
    /**
     * Cap on YEARLY iteration steps, counted from the first day of the seed's year.
     */
    private static final int MAX_YEARS = 400;
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    /**
     * Formats and parses instants as basic UTC date-times ending in Z; it is used for time-range
     * filters and as the canonical form of the recurrence IDs this reader produces.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT)
            .withZone(ZoneOffset.UTC);
    /**
     * Shared client limited to HTTP/1.1, with a call taking at most 150 seconds in total;
     * no-redirect variants are derived from it with newBuilder.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().protocols(List.of(Protocol.HTTP_1_1))
            .connectTimeout(Duration.ofSeconds(20)).writeTimeout(Duration.ofSeconds(30))
            .readTimeout(Duration.ofSeconds(120)).callTimeout(Duration.ofSeconds(150)).build();

    /**
     * Returns the events the server reports for the range, with recurring events expanded locally
     * within it; parsing is lenient, so incomplete multistatus entries do not fail the call.
     */
    public List<CalendarEventInfo> load(ConnectionSettings settings, String collectionUrl,
            long fromEpochMillis, long toEpochMillis) throws Exception {
        // Ein leerer oder umgekehrter Zeitraum enthält keine Termine.
        if (toEpochMillis <= fromEpochMillis) {
            return Collections.emptyList();
        }
        return loadRange(settings, collectionUrl, fromEpochMillis, toEpochMillis, false);
    }

    /**
     * Like load, but an empty or inverted range is an error, and the response must pass the strict
     * completeness checks of completeResources.
     */
    public List<CalendarEventInfo> loadForPublication(ConnectionSettings settings, String collectionUrl,
            long fromEpochMillis, long toEpochMillis) throws Exception {
        if (toEpochMillis <= fromEpochMillis) {
            throw new IllegalArgumentException("Ungültiger Zeitraum für die Kalenderfreigabe.");
        }
        return loadRange(settings, collectionUrl, fromEpochMillis, toEpochMillis, true);
    }

    public CalendarFileCodec.RawExport exportCalendar(ConnectionSettings settings, String collectionUrl)
            throws Exception {
        // Asks for the calendar data of every VEVENT resource without a time range, so the whole
        // collection is requested.
        String body = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><c:calendar-data/></d:prop>"
                + "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\"/></c:comp-filter></c:filter>"
                + "</c:calendar-query>";
        Request request = new Request.Builder().url(collectionUrl).header("Authorization",
                        Credentials.basic(settings.getCalendarUsername(), settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .header("Depth", "1").header("Accept", "application/xml")
                .method("REPORT", RequestBody.create(body, XML)).build();
        try (Response response = client.newCall(request).execute()) {
            // Only a 207 multistatus with a body counts as an export; any other status, including
            // a plain 200, fails.
            if (response.code() != 207 || response.body() == null) {
                throw new IllegalStateException("CalDAV-Export fehlgeschlagen (HTTP " + response.code() + ").");
            }
            // Antworten über MAX_EXPORT_RESPONSE Bytes werden abgelehnt.
            if (response.body().source().request(MAX_EXPORT_RESPONSE + 1L)) {
                throw new IllegalStateException("Die CalDAV-Antwort ist zu groß für einen vollständigen Export.");
            }
            // exportReport parses strictly, so a partial multistatus fails the export instead of
            // yielding fewer resources.
            return exportReport(response.body().string());
        }
    }

    /**
     * Lists every event resource of the collection with its resolved URL, ETag and raw iCalendar
     * text, and fails as a whole if any entry is incomplete or ambiguous.
     */
    public List<CalendarResourceInfo> loadResourceInventory(
            ConnectionSettings settings, String collectionUrl) throws Exception {
        String body = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop>"
                + "<c:filter><c:comp-filter name=\"VCALENDAR\">"
                + "<c:comp-filter name=\"VEVENT\"/></c:comp-filter></c:filter>"
                + "</c:calendar-query>";
        // inventoryCollection turns an invalid collection URL into the same incomplete-export
        // error that a bad response gives.
        Request request = new Request.Builder().url(inventoryCollection(collectionUrl))
                .header("Authorization", Credentials.basic(
                        settings.getCalendarUsername(), settings.getCalendarPassword(),
                        StandardCharsets.UTF_8))
                .header("Depth", "1").header("Accept", "application/xml")
                .method("REPORT", RequestBody.create(body, XML)).build();
        // Redirects are not followed, so a 3xx answer fails the 207 check below.
        OkHttpClient exportClient = client.newBuilder().followRedirects(false).build();
        try (Response response = exportClient.newCall(request).execute()) {
            if (response.code() != 207 || response.body() == null) {
                throw incompleteExport();
            }
            // Same size cap as exportCalendar: a body longer than MAX_EXPORT_RESPONSE bytes is
            // rejected.
            if (response.body().source().request(MAX_EXPORT_RESPONSE + 1L)) {
                throw incompleteExport();
            }
            // Strict validation and HREF resolution happen in inventoryReport.
            return inventoryReport(response.body().string(), collectionUrl);
        }
    }

    /**
     * Validates a multistatus strictly and returns one CalendarResourceInfo per response, in
     * document order, as an unmodifiable list.
     */
    static List<CalendarResourceInfo> inventoryReport(String multistatusXml, String collectionUrl)
            throws Exception {
        // Each resource needs a unique HREF, exactly one ETag and exactly one UID unique in the collection.
        HttpUrl collection = inventoryCollection(collectionUrl);
        List<CalendarResourceInfo> result = new ArrayList<>();
        Set<String> hrefs = new HashSet<>();
        Set<String> uids = new HashSet<>();
        Document document = parseXml(multistatusXml);
        // completeResources runs first and already rejects bad structure, missing data and
        // duplicate literal HREFs; the loops below add the ETag and UID rules.
        List<CalendarResource> resources = completeResources(document);
        // Each response must contain exactly one getetag element in total, and any propstat
        // holding one must have a single 200 status; for example, two successful propstats with an
        // ETag each give a count of two and fail.
        for (Element response : children(document.getDocumentElement(), "DAV:", "response")) {
            int successfulVersions = 0;
            for (Element propstat : children(response, "DAV:", "propstat")) {
                for (Element prop : children(propstat, "DAV:", "prop")) {
                    List<Element> etags = children(prop, "DAV:", "getetag");
                    successfulVersions += etags.size();
                    List<Element> statuses = children(propstat, "DAV:", "status");
                    if (!etags.isEmpty() && (statuses.size() != 1
                            || !isSuccessfulExportStatus(statuses.get(0)))) {
                        throw incompleteExport();
                    }
                }
            }
            if (successfulVersions != 1) {
                throw incompleteExport();
            }
        }
        // Resolves each HREF against the collection; if resolveMember rejects it, the inventory
        // ends with the incomplete-export error.
        for (CalendarResource resource : resources) {
            HttpUrl href;
            try {
                href = CalDavResourceScope.resolveMember(collection.toString(), resource.href());
            } catch (IllegalArgumentException e) {
                throw incompleteExport();
            }
            // Duplicates are detected on the resolved URL text; an ETag for which
            // CalDavEntityTag.identity gives null also fails.
            if (!hrefs.add(href.toString()) || CalDavEntityTag.identity(resource.etag()) == null) {
                throw incompleteExport();
            }
            // Splits the resource into its document components; all of them must share one UID,
            // and that UID must not appear in another resource.
            List<CalendarFileCodec.DocumentComponent> documents =
                    CalendarFileCodec.originalDocumentComponents(resource.data());
            List<String> uidValues = documents.stream()
                    .map(CalendarFileCodec.DocumentComponent::uid).distinct().toList();
            // A master and an override of one UID give one distinct value and pass; components
            // with two different UIDs fail, and so does a UID already taken by an earlier
            // resource.
            if (uidValues.size() != 1 || !uids.add(uidValues.get(0))) {
                throw incompleteExport();
            }
            result.add(new CalendarResourceInfo(
                    href.toString(), resource.etag(), resource.data()));
        }
        return List.copyOf(result);
    }

    /**
     * Maps an invalid collection URL to the incomplete-export error, so it surfaces as the same
     * IllegalStateException as a bad response.
     */
    private static HttpUrl inventoryCollection(String collectionUrl) {
        try {
            return CalDavResourceScope.collection(collectionUrl);
        } catch (IllegalArgumentException e) {
            throw incompleteExport();
        }
    }

    /**
     * Parses a multistatus strictly and passes the calendar data of every resource, in document
     * order, to CalendarFileCodec.exportResources.
     */
    static CalendarFileCodec.RawExport exportReport(String xml) throws Exception {
        return CalendarFileCodec.exportResources(completeResources(parseXml(xml)).stream()
                .map(CalendarResource::data).toList());
    }

    /**
     * Extracts href, ETag and calendar data from a multistatus and throws the incomplete-export
     * error on any sign of a partial or ambiguous answer; the returned list keeps document order
     * and leaves the data text untrimmed.
     */
    private static List<CalendarResource> completeResources(Document document) {
        Element root = document.getDocumentElement();
        // The root must be DAV:multistatus, and a DAV:error element anywhere in the document fails
        // the whole response.
        if (!"DAV:".equals(root.getNamespaceURI())
                || !"multistatus".equals(root.getLocalName())
                || document.getElementsByTagNameNS("DAV:", "error").getLength() > 0) {
            throw incompleteExport();
        }
        List<CalendarResource> resources = new ArrayList<>();
        Set<String> hrefs = new HashSet<>();
        List<Element> responses = children(root, "DAV:", "response");
        // Comparing direct children with all descendants rejects any response element that is not
        // directly under the root.
        if (responses.size() != root.getElementsByTagNameNS("DAV:", "response").getLength()) {
            throw incompleteExport();
        }
        for (Element response : responses) {
            List<Element> hrefElements = children(response, "DAV:", "href");
            List<Element> responseStatuses = children(response, "DAV:", "status");
            // Each response needs exactly one href; a response-level status is optional, but if
            // present it must be a 200 status.
            if (hrefElements.size() != 1 || responseStatuses.size() > 1
                    || responseStatuses.stream().anyMatch(
                    status -> !isSuccessfulExportStatus(status))) {
                throw incompleteExport();
            }
            // HREFs are compared here as trimmed text; parse and inventoryReport also compare
            // their resolved forms.
            String href = hrefElements.get(0).getTextContent().trim();
            if (href.isBlank() || !hrefs.add(href)) {
                throw incompleteExport();
            }
            // Empty strings mark that no calendar data or ETag has been seen yet for this
            // response.
            String data = "";
            String etag = "";
            for (Element propstat : children(response, "DAV:", "propstat")) {
                List<Element> props = children(propstat, "DAV:", "prop");
                // A propstat with no prop, or with two, fails.
                if (props.size() != 1) {
                    throw incompleteExport();
                }
                List<Element> dataElements = children(
                        props.get(0), "urn:ietf:params:xml:ns:caldav", "calendar-data");
                List<Element> statuses = children(propstat, "DAV:", "status");
                // A propstat counts as successful only with exactly one status element reading
                // 200.
                boolean success = statuses.size() == 1
                        && isSuccessfulExportStatus(statuses.get(0));
                List<Element> etagElements = children(props.get(0), "DAV:", "getetag");
                // An ETag from a failed propstat is ignored; a successful one must be the only one
                // in the response and must contain text only.
                if (success && !etagElements.isEmpty()) {
                    if (!etag.isBlank() || etagElements.size() != 1
                            || etagElements.get(0)
                                    .getElementsByTagName("*").getLength() > 0) {
                        throw incompleteExport();
                    }
                    etag = etagElements.get(0).getTextContent().trim();
                }
                // A propstat that carries no calendar data, such as one holding only the ETag,
                // needs no further checks.
                if (dataElements.isEmpty()) {
                    continue;
                }
                // Calendar data must appear once per response and only in a successful propstat,
                // so calendar-data inside a 404 propstat fails.
                if (!data.isBlank() || dataElements.size() != 1 || !success) {
                    throw incompleteExport();
                }
                Element dataElement = dataElements.get(0);
                // Calendar data must be plain text without child elements and must not be blank.
                if (dataElement.getElementsByTagName("*").getLength() > 0
                        || dataElement.getTextContent().isBlank()) {
                    throw incompleteExport();
                }
                // Kept untrimmed, unlike the lenient path of parse, which trims.
                data = dataElement.getTextContent();
            }
            // A response without calendar data fails, while a missing ETag is allowed here and
            // stays empty.
            if (data.isBlank()) {
                throw incompleteExport();
            }
            resources.add(new CalendarResource(href, etag, data));
        }
        return resources;
    }

    /**
     * Collects only the direct element children with the given namespace and local name, in
     * document order; deeper descendants are not searched.
     */
    private static List<Element> children(Element parent, String namespace, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element
                    && namespace.equals(element.getNamespaceURI())
                    && localName.equals(element.getLocalName())) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Accepts a status line whose code is exactly 200 after a protocol token: "HTTP/1.1 200 OK"
     * and "HTTP/1.1 200" match, while "HTTP/1.1 2000" and "HTTP/1.1 207 Multi-Status" do not.
     */
    private static boolean isSuccessfulExportStatus(Element status) {
        return status.getTextContent().trim()
                .matches("HTTP/\\S+\\s+200(?:\\s+.*)?");
    }

    /**
     * Builds a new exception on each call; callers throw it.
     */
    private static IllegalStateException incompleteExport() {
        return new IllegalStateException(
                "Der CalDAV-Server hat keinen vollständigen Kalenderexport geliefert.");
    }

    /**
     * Sends a time-range calendar-query for VEVENTs and parses the answer leniently or strictly,
     * as requireComplete says; the time range asks the server to limit the answer to resources
     * with an event in the range.
     */
    private List<CalendarEventInfo> loadRange(ConnectionSettings settings, String collectionUrl,
            long fromEpochMillis, long toEpochMillis, boolean requireComplete) throws Exception {
        // The range bounds are formatted in UTC with second precision, so milliseconds are dropped
        // from both ends.
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop>"
                + "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\">"
                + "<c:time-range start=\"" + UTC.format(Instant.ofEpochMilli(fromEpochMillis))
                + "\" end=\"" + UTC.format(Instant.ofEpochMilli(toEpochMillis)) + "\"/>"
                + "</c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
        // Accepts multistatus but also other body types; Connection: close asks for the connection
        // to be closed after this exchange.
        Request request = new Request.Builder().url(collectionUrl)
                .header("Authorization", Credentials.basic(
                        settings.getCalendarUsername(), settings.getCalendarPassword(),
                        StandardCharsets.UTF_8))
                .header("Depth", "1").header("Accept", "application/xml, text/calendar, */*")
                .header("Connection", "close")
                .method("REPORT", RequestBody.create(body, XML)).build();
        String xml;
        try (Response response = client.newCall(request).execute()) {
            // The body is read while the response is still open, but it is parsed only after the
            // status checks below pass.
            xml = response.body() == null ? "" : response.body().string();
            // Rejected credentials get their own message, checked before the general status test.
            if (response.code() == 401 || response.code() == 403) {
                throw new IllegalStateException("CalDAV-Anmeldung abgelehnt.");
            }
            // Any 2xx status is accepted, not only 207, and its body is then parsed as a
            // multistatus.
            if (response.code() != 207 && (response.code() < 200 || response.code() >= 300)) {
                throw new IllegalStateException(
                        "CalDAV-Kalenderabruf antwortet mit HTTP " + response.code() + ".");
            }
        }
        // Passes the same range to parse, which expands recurring events locally within it.
        return parse(xml, collectionUrl, fromEpochMillis, toEpochMillis, requireComplete);
    }

    /** Lädt alle Termine mit der angegebenen UID per CalDAV-`REPORT`. */
    public List<CalendarEventInfo> findByUid(ConnectionSettings settings, String collectionUrl,
            String uid) throws Exception {
        // CalDAV text-match is a substring match, so the result is filtered to events whose UID
        // equals the requested one exactly; this unbounded, lenient parse does not expand
        // recurrences.
        String xml = queryUid(settings, collectionUrl, uid);
        return parse(xml, collectionUrl).stream().filter(event -> event.getUid().equals(uid)).toList();
    }

    /** Sucht einzelne, nicht wiederkehrende Termine nach Titel. */
    public List<CalendarEventInfo> findStandaloneBySummary(
            ConnectionSettings settings, String collectionUrl, String title) throws Exception {
        // The title is normalized with searchTitle; if it has fewer than three letters or digits,
        // no candidates are returned and the server is not contacted.
        String requestedTitle = CalendarOccurrenceAssignment.searchTitle(title);
        if (CalendarOccurrenceAssignment.searchTitle(requestedTitle)
                .codePoints().filter(Character::isLetterOrDigit).count() < 3L) {
            return Collections.emptyList();
        }
        // Escapes the XML markup characters before the title is embedded in the request body.
        String escapedTitle = requestedTitle.replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;");
        // The server-side filter only narrows the candidates; matching is decided from the
        // returned iCalendar resources below.
        String body = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop><c:filter>"
                + "<c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\">"
                + "<c:prop-filter name=\"SUMMARY\"><c:text-match collation=\"i;ascii-casemap\">"
                + escapedTitle + "</c:text-match></c:prop-filter>"
                + "</c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
        Request request = new Request.Builder().url(collectionUrl).header("Authorization",
                        Credentials.basic(settings.getCalendarUsername(), settings.getCalendarPassword(),
                                StandardCharsets.UTF_8))
                .header("Depth", "1").method("REPORT", RequestBody.create(body, XML)).build();
        // Redirects are not followed, so only a direct 207 answer is accepted.
        OkHttpClient noRedirectClient = client.newBuilder().followRedirects(false).build();
        try (Response response = noRedirectClient.newCall(request).execute()) {
            // Status, presence of a body and the size cap are checked together; any failure means
            // the search could not be confirmed.
            if (response.code() != 207 || response.body() == null
                    || response.body().source().request(MAX_EXPORT_RESPONSE + 1L)) {
                throw new IllegalStateException("CalDAV-Titelsuche nicht vollstaendig bestaetigt (HTTP "
                        + response.code() + ").");
            }
            List<CalendarEventInfo> result = new ArrayList<>();
            // completeResources is strict, so a single malformed response fails the whole search
            // instead of being skipped.
            for (CalendarResource resource : completeResources(parseXml(response.body().string()))) {
                // Resources that do not consist of exactly one document component, or cannot be
                // split at all, are skipped.
                try {
                    if (CalendarFileCodec.originalDocumentComponents(resource.data()).size() != 1) {
                        continue;
                    }
                } catch (IllegalArgumentException e) {
                    continue;
                }
                CalendarInvitation invitation = ICalendarInvitationParser.parse(resource.data());
                // The server matched a substring, ignoring ASCII case; only standalone events
                // whose normalized title equals the requested one, ignoring case, are kept.
                if (!CalendarOccurrenceAssignment.standalone(invitation)
                        || !CalendarOccurrenceAssignment.searchTitle(invitation.getSummary())
                        .equalsIgnoreCase(CalendarOccurrenceAssignment.searchTitle(requestedTitle))) {
                    continue;
                }
                String resourceUrl = resolve(collectionUrl, resource.href());
                // requireResource is called outside the skip logic, so an exception it throws ends
                // the search.
                CalendarOccurrenceAssignment.requireResource(collectionUrl, resourceUrl);
                // An entry whose ETag has no identity is skipped instead of failing the search.
                if (CalDavEntityTag.identity(resource.etag()) == null) {
                    continue;
                }
                result.add(new CalendarEventInfo(invitation, resourceUrl, resource.etag()));
            }
            return List.copyOf(result);
        }
    }

    /**
     * Determines the occurrences of a series from the selected occurrence up to the requested end,
     * or reports that an end date is needed because the series cannot be bounded locally.
     */
    public SeriesReplyPlan planSeriesReply(ConnectionSettings settings, String collectionUrl,
            String uid, String originalRecurrenceId, LocalDate requestedEnd) throws Exception {
        // Fetches every resource whose UID matches and hands the XML to the static planner.
        return planSeriesReply(queryUid(settings, collectionUrl, uid), collectionUrl, uid,
                originalRecurrenceId, requestedEnd);
    }

    /**
     * Plans from an already fetched multistatus by parsing it twice: first unbounded, to find the
     * master and its overrides, then bounded, to expand the chosen range.
     */
    static SeriesReplyPlan planSeriesReply(String xml, String collectionUrl, String uid,
            String originalRecurrenceId, LocalDate requestedEnd) throws Exception {
        // An unbounded parse does not expand rules, so this list holds the stored master and its
        // overrides.
        List<CalendarEventInfo> eventsForUid = parse(
                xml, collectionUrl, Long.MIN_VALUE, Long.MAX_VALUE, true)
                .stream().filter(event -> event.getUid().equals(uid)).toList();
        List<CalendarEventInfo> masters = eventsForUid.stream()
                .filter(event -> event.getRecurrenceId().isBlank()).toList();
        // No master for this UID, or more than one, means the series cannot be identified.
        if (masters.size() != 1) {
            throw new IllegalStateException("Der ursprüngliche Serientermin ist nicht eindeutig verfügbar.");
        }
        CalendarEventInfo master = masters.get(0);
        if (master.isCancelled()) {
            throw new IllegalStateException("Die Terminserie wurde abgesagt.");
        }
        // The rule may use only the parts that supportsSeriesReplyRule allows.
        Map<String, String> rule = recurrenceRule(master.getRecurrenceRule());
        if (!supportsSeriesReplyRule(rule)) {
            throw new IllegalArgumentException(
                    "Diese Wiederholungsregel lässt sich nicht zuverlässig beantworten.");
        }
        // Every override must live in the master's resource and must not carry a ranged recurrence
        // ID.
        for (CalendarEventInfo instance : eventsForUid) {
            if (!instance.getResourceUrl().equals(master.getResourceUrl())
                    || instance.hasRangedRecurrenceId()) {
                throw new IllegalStateException("Die Terminserie enthält eine nicht eindeutig zuordenbare Ausnahme.");
            }
        }
        ZoneId timeZone = zone(master.getTimeZoneId());
        // A recurrence ID without a Z suffix is read in the master's zone.
        long selectedStart = parseCalendarInstant(originalRecurrenceId, timeZone)
                .orElseThrow(() -> new IllegalArgumentException("Ungültige Wiederholungskennung.")).toEpochMilli();
        // Occurrences at or after this instant lie beyond what expand generates.
        Instant seriesLimit = recurrenceExpansionBoundary(master);
        final Instant endExclusive;
        if (requestedEnd != null) {
            // The requested end date is inclusive: the exclusive end is midnight of the following
            // day in the master's zone.
            endExclusive = requestedEnd.plusDays(1).atStartOfDay(timeZone).toInstant();
        } else {
            // Without an end date, the plan must show that the series ends on its own before
            // seriesLimit.
            Long until = parseUntil(rule.get("UNTIL"), timeZone);
            int count = positiveInteger(rule.get("COUNT"), 0);
            // COUNT is complete when expanding from the master's start up to seriesLimit yields
            // exactly COUNT occurrences; with COUNT=10 and only 7 occurrences before the limit,
            // the series runs past it.
            boolean completeCount = count > 0 && expand(master, "", Collections.emptyMap(),
                    Collections.emptySet(), master.getStartEpochMillis(),
                    seriesLimit.toEpochMilli()).size() == count;
            // An override whose original start is at or after seriesLimit belongs to a part of the
            // series that local expansion cannot reach.
            boolean positionedOutsideInventory = eventsForUid.stream()
                    .filter(event -> !event.getRecurrenceId().isBlank())
                    .anyMatch(event -> parseCalendarInstant(
                            event.getRecurrenceId(), zone(event.getTimeZoneId()))
                            .map(instant -> !instant.isBefore(seriesLimit)).orElse(false));
            // Likewise, an RDATE at or after seriesLimit cannot be reached locally.
            boolean hasAdditionBeyondInventory = recurrenceDates(
                    master.rawCalendar(), "RDATE", timeZone).keySet().stream()
                    .anyMatch(start -> start >= seriesLimit.toEpochMilli());
            // An end date is needed when there is neither UNTIL nor a complete COUNT, when UNTIL
            // reaches seriesLimit, or when an override or RDATE lies beyond it; the plan then
            // carries no occurrences.
            if (until == null && !completeCount
                    || until != null && until >= seriesLimit.toEpochMilli()
                    || positionedOutsideInventory || hasAdditionBeyondInventory) {
                return new SeriesReplyPlan(true, Collections.emptyList());
            }
            // The series ends before seriesLimit, so expanding up to the limit covers all of it.
            endExclusive = seriesLimit;
        }
        // The end must lie after the selected start and not beyond seriesLimit; for example, an
        // end date before the selected occurrence's day fails.
        if (!endExclusive.isAfter(Instant.ofEpochMilli(selectedStart))
                || endExclusive.isAfter(seriesLimit)) {
            throw new IllegalArgumentException("Das Enddatum liegt außerhalb des verfügbaren Serienzeitraums.");
        }
        // Keyed by original start, so the plan lists occurrences in time order and duplicate
        // starts are detected.
        TreeMap<Long, CalendarEventInfo> replacements = new TreeMap<>();
        // The bounded, strict parse expands the master within the range and gives overrides UTC
        // recurrence IDs; the check below drops overrides outside the range.
        for (CalendarEventInfo instance : parse(xml, collectionUrl,
                selectedStart, endExclusive.toEpochMilli(), true)) {
            if (!instance.getUid().equals(uid) || instance.getRecurrenceId().isBlank()) {
                continue;
            }
            // For a bounded range, parse() yields recurrence IDs in UTC form.
            long originalStart = Instant.from(UTC.parse(instance.getRecurrenceId())).toEpochMilli();
            // Keeps only occurrences whose original start lies in the half-open range from the
            // selected start to endExclusive.
            if (originalStart < selectedStart || originalStart >= endExclusive.toEpochMilli()) {
                continue;
            }
            // Two entries with the same original start make the plan ambiguous.
            if (replacements.putIfAbsent(originalStart, instance) != null) {
                throw new IllegalStateException("CalDAV liefert mehrere Versionen desselben Vorkommens.");
            }
        }
        // The selected occurrence must still exist at its original start and must not be
        // cancelled; otherwise the call fails.
        CalendarEventInfo selected = replacements.get(selectedStart);
        if (selected == null || selected.isCancelled()) {
            throw new IllegalStateException("Das ausgewählte Vorkommen hat sich geändert.");
        }
        // Cancelled occurrences are left out of the plan.
        return new SeriesReplyPlan(false, replacements.values().stream()
                .filter(instance -> !instance.isCancelled()).toList());
    }

    /**
     * Accepts only the four frequencies expand handles and only the rule parts listed here: WKST
     * only for WEEKLY, BYMONTHDAY for all but WEEKLY, BYSETPOS for all but DAILY.
     * FREQ=WEEKLY;BYMONTHDAY=1 and FREQ=HOURLY are rejected, and so is a rule without FREQ.
     */
    private static boolean supportsSeriesReplyRule(Map<String, String> rule) {
        String frequency = rule.getOrDefault("FREQ", "");
        if (!Set.of("DAILY", "WEEKLY", "MONTHLY", "YEARLY").contains(frequency)) {
            return false;
        }
        Set<String> allowed = new HashSet<>(Set.of(
                "FREQ", "COUNT", "UNTIL", "INTERVAL", "BYDAY", "BYMONTH"));
        if (frequency.equals("WEEKLY")) {
            allowed.add("WKST");
        } else {
            allowed.add("BYMONTHDAY");
        }
        if (!frequency.equals("DAILY")) {
            allowed.add("BYSETPOS");
        }
        return allowed.containsAll(rule.keySet());
    }

    /**
     * Loads the single event of the UID with the given recurrence ID, or the event without
     * recurrence ID if it is blank; returns null if there is none.
     */
    public CalendarEventInfo findOccurrence(ConnectionSettings settings, String collectionUrl,
            String uid, String recurrenceId, String recurrenceTimeZone) throws Exception {
        // A blank RECURRENCE-ID selects the event that has no recurrence ID.
        Long selectedStart = recurrenceId.isBlank()
                ? null : CalendarDates.recurrenceStart(recurrenceId, recurrenceTimeZone);
        // A non-blank ID that CalendarDates.recurrenceStart cannot read is an error, not a miss.
        if (!recurrenceId.isBlank() && selectedStart == null) {
            throw new IllegalArgumentException("Ungültige Wiederholungskennung.");
        }
        // With an ID, the reader parses a window of two days on each side of the original start,
        // which turns on local expansion; without one, the unbounded parse returns only the stored
        // events.
        long rangeStart = selectedStart == null ? Long.MIN_VALUE
                : selectedStart - Duration.ofDays(2).toMillis();
        long rangeEnd = selectedStart == null ? Long.MAX_VALUE
                : selectedStart + Duration.ofDays(2).toMillis();
        // Generated occurrences and bounded overrides carry UTC recurrence IDs, so the requested
        // ID is compared in the same form.
        String canonicalRecurrenceId = selectedStart == null
                ? "" : UTC.format(Instant.ofEpochMilli(selectedStart));
        // A date-only recurrence ID is matched as a calendar date rather than as a UTC instant.
        boolean allDayOverride = recurrenceId.matches("[0-9]{8}");
        // queryUid narrows the candidates to the UID; strict parsing then applies the window and
        // the filters pick the occurrence.
        List<CalendarEventInfo> matches = parse(
                queryUid(settings, collectionUrl, uid), collectionUrl, rangeStart, rangeEnd, true)
                .stream()
                .filter(event -> event.getUid().equals(uid))
                .filter(event -> allDayOverride
                        ? matchesAllDayOccurrence(event, recurrenceId)
                        : normalizedRecurrenceId(event).equals(canonicalRecurrenceId))
                .toList();
        // More than one match makes the occurrence ambiguous; with none, null is returned.
        if (matches.size() > 1) {
            throw new IllegalStateException("CalDAV liefert mehrere Versionen desselben Vorkommens.");
        }
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Matches an all-day instance by date: an eight-digit stored ID is compared as text, and any
     * other form goes through sameRecurrence in the instance's own zone.
     */
    private static boolean matchesAllDayOccurrence(CalendarEventInfo instance, String requestedDate) {
        if (!instance.isAllDay()) {
            return false;
        }
        String instanceDate = instance.originalRecurrenceId();
        return instanceDate.matches("[0-9]{8}")
                ? instanceDate.equals(requestedDate)
                : CalendarMailDavService.sameRecurrence(instance.getRecurrenceId(),
                instance.getTimeZoneId(), requestedDate, instance.getTimeZoneId());
    }

    /**
     * Runs a calendar-query for VEVENTs whose UID contains the given text and returns the raw
     * body; the default client follows redirects.
     */
    private String queryUid(ConnectionSettings settings, String collectionUrl, String uid) throws Exception {
        // Escapes XML markup characters; the i;octet collation makes the server match
        // case-sensitively.
        String escaped = uid.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String body = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop><c:filter>"
                + "<c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\">"
                + "<c:prop-filter name=\"UID\"><c:text-match collation=\"i;octet\">" + escaped
                + "</c:text-match></c:prop-filter></c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
        Request request = new Request.Builder().url(collectionUrl).header("Authorization",
                        Credentials.basic(settings.getCalendarUsername(), settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .header("Depth", "1").method("REPORT", RequestBody.create(body, XML)).build();
        try (Response response = client.newCall(request).execute()) {
            // Any 2xx status is accepted here; callers parse the body as a multistatus.
            if (!response.isSuccessful()) throw new IllegalStateException("CalDAV UID-Abfrage: HTTP " + response.code());
            // A missing body, or one longer than MAX_EXPORT_RESPONSE bytes, fails.
            if (response.body() == null || response.body().source().request(MAX_EXPORT_RESPONSE + 1L))
                throw new IllegalStateException("Ungültige Größe der CalDAV-Antwort.");
            return response.body().string();
        }
    }

    /**
     * Parses leniently, without a range and without a collection URL, so HREFs are kept exactly as
     * given.
     */
    static List<CalendarEventInfo> parse(String xml) throws Exception {
        return parse(xml, "");
    }

    /**
     * Unbounded and lenient: recurring events are returned as stored, not expanded.
     */
    static List<CalendarEventInfo> parse(String xml, String collectionUrl) throws Exception {
        return parse(xml, collectionUrl, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Lenient parse within a range; a range starting at Long.MIN_VALUE turns expansion off.
     */
    static List<CalendarEventInfo> parse(String xml, String collectionUrl,
            long fromEpochMillis, long toEpochMillis) throws Exception {
        return parse(xml, collectionUrl, fromEpochMillis, toEpochMillis, false);
    }

    /**
     * Turns a multistatus into events. Strict mode uses completeResources and requires unique
     * resolved HREFs and at least one invitation per resource; lenient mode reads the first href,
     * getetag and calendar-data under each response. With fromEpochMillis at Long.MIN_VALUE
     * nothing is expanded; otherwise rules and RDATEs are expanded within the range and overrides
     * get UTC recurrence IDs.
     */
    static List<CalendarEventInfo> parse(String xml, String collectionUrl,
            long fromEpochMillis, long toEpochMillis, boolean requireCompleteExport)
            throws Exception {
        Document document = parseXml(xml);
        List<CalendarResource> resources;
        if (requireCompleteExport) {
            resources = completeResources(document);
        } else {
            resources = new ArrayList<>();
            // getElementsByTagNameNS finds response elements at any depth, and firstText takes the
            // first matching descendant, trimmed, or an empty string.
            NodeList responses = document.getElementsByTagNameNS("DAV:", "response");
            for (int index = 0; index < responses.getLength(); index++) {
                Element response = (Element) responses.item(index);
                resources.add(new CalendarResource(
                        firstText(response, "DAV:", "href"), firstText(response, "DAV:", "getetag"),
                        firstText(response, "urn:ietf:params:xml:ns:caldav", "calendar-data")));
            }
        }
        // HREFs are compared after resolving against the collection and normalizing, so a.ics and
        // ./a.ics count as the same resource.
        if (requireCompleteExport) {
            Set<URI> resourceIds = new HashSet<>();
            for (CalendarResource resource : resources) {
                if (!resourceIds.add(URI.create(resolve(collectionUrl, resource.href())).normalize())) {
                    throw incompleteExport();
                }
            }
        }
        Map<String, CalendarEventInfo> events = new LinkedHashMap<>();
        for (CalendarResource resource : resources) {
            String href = resource.href();
            String etag = resource.etag();
            String calendarData = resource.data();
            // The strictness flag is passed on to parseAll.
            List<CalendarInvitation> invitations =
                    ICalendarInvitationParser.parseAll(calendarData, requireCompleteExport);
            // In strict mode a resource needs a non-blank HREF and at least one invitation.
            if (requireCompleteExport && (href.isBlank() || invitations.isEmpty())) {
                throw new IllegalStateException(
                        "Der Quellkalender hat eine unvollständige Terminressource geliefert.");
            }
            // Overrides are grouped by UID, so the master of the same UID can leave out their
            // original starts.
            Map<String, List<CalendarInvitation>> exceptions = new LinkedHashMap<>();
            // All-day masters record their zone per UID; a date-only RECURRENCE-ID of an override
            // with that UID is then read in that zone.
            Map<String, ZoneId> allDaySeriesZones = new LinkedHashMap<>();
            for (CalendarInvitation invitation : invitations) {
                if (!invitation.getRecurrenceId().isBlank()) {
                    exceptions.computeIfAbsent(invitation.getUid(), ignored -> new ArrayList<>())
                            .add(invitation);
                } else if (invitation.isAllDay()) {
                    allDaySeriesZones.put(invitation.getUid(), zone(invitation.getTimeZoneId()));
                }
            }
            // Every invitation, master or override, gets the resource's resolved URL and ETag.
            for (CalendarInvitation invitation : invitations) {
                CalendarEventInfo event = new CalendarEventInfo(
                        invitation, resolve(collectionUrl, href), etag);
                ZoneId zone = zone(event.getTimeZoneId());
                // RDATE values of this invitation; a series with RDATE but no RRULE is still
                // expanded.
                Map<Long, Long> additions = recurrenceDates(invitation.getRawCalendar(), "RDATE", zone);
                // Events with neither RRULE nor RDATE, overrides, and every event in an unbounded
                // parse are kept without expansion.
                if (event.getRecurrenceRule().isBlank() && additions.isEmpty()
                        || !event.getRecurrenceId().isBlank() || fromEpochMillis == Long.MIN_VALUE) {
                    // In an unbounded parse, or for a plain event, the event is stored as
                    // returned, with no local range check.
                    if (fromEpochMillis == Long.MIN_VALUE || event.getRecurrenceId().isBlank()) {
                        put(events, event);
                        continue;
                    }
                    // Reader keys prefer UTC; the displayed start retains its source zone.
                    ZoneId recurrenceZone =
                            recurrenceIdentityZone(invitation, zone,
                                    allDaySeriesZones.get(event.getUid()));
                    // An override's recurrence ID is turned into UTC form when it can be parsed,
                    // so it equals the IDs that addOccurrence gives generated occurrences; an
                    // unparseable ID is kept as is.
                    String canonicalIdentity = parseCalendarInstant(
                            event.getRecurrenceId(), recurrenceZone)
                            .map(UTC::format).orElse(event.getRecurrenceId());
                    CalendarEventInfo standalone = new CalendarEventInfo(event,
                            event.getStartEpochMillis(), event.getEndEpochMillis(),
                            canonicalIdentity);
                    put(events, standalone);
                    continue;
                }
                // Original starts of this UID's overrides, read with the same zone rules; expand
                // leaves these starts out so that each override stands in for its occurrence.
                Set<Long> overrideStarts = new HashSet<>();
                for (CalendarInvitation override : exceptions.getOrDefault(
                        invitation.getUid(), Collections.emptyList())) {
                    ZoneId overrideZone = recurrenceIdentityZone(
                            override, zone, allDaySeriesZones.get(override.getUid()));
                    parseCalendarInstant(override.getRecurrenceId(), overrideZone)
                            .ifPresent(start -> overrideStarts.add(start.toEpochMilli()));
                }
                // Generated occurrences come back sorted by start and are stored under their own
                // keys.
                for (CalendarEventInfo occurrence : expand(event,
                        invitation.getRawCalendar(), additions, overrideStarts,
                        fromEpochMillis, toEpochMillis)) {
                    put(events, occurrence);
                }
            }
        }
        // Insertion order is kept; a replaced key keeps the position of its first entry.
        return new ArrayList<>(events.values());
    }

    /**
     * Returns the zone for interpreting a RECURRENCE-ID: the all-day series zone for date-only
     * values, otherwise the RECURRENCE-ID's own TZID or the default zone.
     */
    private static ZoneId recurrenceIdentityZone(
            CalendarInvitation event, ZoneId defaultZone, ZoneId allDaySeriesZone) {
        // A date-only ID is read in the all-day series zone when one was recorded for the UID,
        // before any TZID is consulted.
        if (allDaySeriesZone != null
                && event.getRecurrenceId().matches("[0-9]{8}")) {
            return allDaySeriesZone;
        }
        String explicitZone = CalendarMailDavService.recurrenceTimeZone(event);
        return explicitZone.isBlank()
                ? defaultZone
                : ICalendarInvitationParser.zone(explicitZone, event.getRawCalendar());
    }

    /**
     * Parses XML into a namespace-aware DOM after refusing any text that contains a DOCTYPE or
     * ENTITY marker.
     */
    private static Document parseXml(String xml) throws Exception {
        // The scan ignores case and covers the whole text, so the markers are refused even inside
        // element content.
        String candidate = xml.toUpperCase(Locale.ROOT);
        if (candidate.contains("<!DOCTYPE") || candidate.contains("<!ENTITY")) {
            throw new IllegalArgumentException("Unsichere XML-Deklaration in der CalDAV-Antwort.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Each feature and attribute is set through a helper that ignores parsers not supporting
        // it, so parsing still goes ahead with the remaining settings.
        feature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        feature(factory, "http://xml.org/sax/features/external-general-entities", false);
        feature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        attribute(factory, "http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        attribute(factory, "http://javax.xml.XMLConstants/property/accessExternalSchema", "");
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Stores an event under its UID, normalized recurrence ID and start, joined by the
     * unit-separator character, so the same occurrence reached twice collapses to one entry.
     */
    private static void put(Map<String, CalendarEventInfo> events, CalendarEventInfo event) {
        String key = event.getUid() + "\u001f" + normalizedRecurrenceId(event)
                + "\u001f" + event.getStartEpochMillis();
        // A later event with the same key replaces the earlier one.
        events.put(key, event);
    }

    /**
     * Gives the recurrence ID in UTC form when it parses in the event's zone, otherwise the raw
     * text, and an empty string for an event without one.
     */
    private static String normalizedRecurrenceId(CalendarEventInfo event) {
        if (event.getRecurrenceId().isBlank()) {
            return "";
        }
        // Uses the event's own zone, never the all-day series zone used in parse.
        return parseCalendarInstant(event.getRecurrenceId(), zone(event.getTimeZoneId()))
                .map(UTC::format).orElse(event.getRecurrenceId());
    }

    /**
     * Returns the exclusive end up to which rules are expanded locally: 10000 days or weeks,
     * 2400 months or 400 years after the start of the seed's period.
     */
    static Instant recurrenceExpansionBoundary(CalendarEventInfo event) {
        Map<String, String> rule = recurrenceRule(event.getRecurrenceRule());
        ZoneId zone = zone(event.getTimeZoneId());
        // The seed date is the start's calendar date in the event's zone.
        LocalDate seed = Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(zone).toLocalDate();
        LocalDate limitDate = switch (rule.getOrDefault("FREQ", "")) {
            case "DAILY" -> seed.plusDays(MAX_DAYS_OR_WEEKS);
            // Counts from the start of the week containing the seed, per WKST, which defaults to
            // Monday; expand starts its weekly loop at the same week.
            case "WEEKLY" -> seed
                    .with(TemporalAdjusters.previousOrSame(dayOfWeek(rule.get("WKST"))))
                    .plusWeeks(MAX_DAYS_OR_WEEKS);
            // Counted from the first of the seed's month, like the MONTHLY loop.
            case "MONTHLY" -> seed.withDayOfMonth(1).plusMonths(MAX_MONTHS);
            // YEARLY, and any other or missing FREQ, count from the first day of the seed's year.
            default -> seed.withDayOfYear(1).plusYears(MAX_YEARS);
        };
        // The boundary is midnight at the start of limitDate in the event's zone.
        return limitDate.atStartOfDay(zone).toInstant();
    }

    /**
     * Indicates whether local expansion covers the rule up to the given end: either the end lies
     * within the expansion boundary, or the rule ends before it by {@code UNTIL} or {@code COUNT}.
     */
    static boolean canExpandRuleBefore(CalendarEventInfo event, long visibleToEpochMillis) {
        // A non-recurring event needs no expansion.
        if (event.getRecurrenceRule().isBlank()) {
            return true;
        }
        Instant boundary = recurrenceExpansionBoundary(event);
        // Any end up to the boundary is covered.
        if (visibleToEpochMillis <= boundary.toEpochMilli()) {
            return true;
        }
        Map<String, String> rule = recurrenceRule(event.getRecurrenceRule());
        Long until = parseUntil(rule.get("UNTIL"), zone(event.getTimeZoneId()));
        // An UNTIL before the boundary ends the series within reach.
        if (until != null && until < boundary.toEpochMilli()) {
            return true;
        }
        int count = positiveInteger(rule.get("COUNT"), 0);
        // COUNT is within reach when expansion up to the boundary produces all COUNT occurrences;
        // RDATE and EXDATE play no part, because empty text is passed.
        return count > 0 && expandLocal(event, "", Collections.emptyList(),
                event.getStartEpochMillis(), boundary.toEpochMilli()).size() == count;
    }

    /**
     * Expands an event between the given instants, leaving out the starts named in exceptionIds.
     * The rrule argument is scanned as iCalendar text for RDATE and EXDATE lines, while the rule
     * itself comes from event.getRecurrenceRule().
     */
    static List<CalendarEventInfo> expandLocal(CalendarEventInfo event, String rrule,
            List<String> exceptionIds, long fromEpochMillis, long toEpochMillis) {
        ZoneId zone = zone(event.getTimeZoneId());
        Set<Long> exceptions = new HashSet<>();
        // Exception IDs are read in the event's zone; unparseable ones are ignored.
        for (String exceptionId : exceptionIds) {
            parseCalendarInstant(exceptionId, zone)
                    .ifPresent(start -> exceptions.add(start.toEpochMilli()));
        }
        return expand(event, rrule, recurrenceDates(rrule, "RDATE", zone), exceptions,
                fromEpochMillis, toEpochMillis);
    }

    /**
     * Generates the occurrences of event that overlap the half-open range and returns them in
     * ascending start order. Explicit starts are added first and win over a generated occurrence
     * at the same start. Generated dates count toward COUNT even when EXDATE, an override or the
     * range drops them, but explicit starts do not count. Each frequency loops from the seed's
     * period up to its cap and stops at the range end, UNTIL or COUNT.
     */
    private static List<CalendarEventInfo> expand(CalendarEventInfo event, String calendarData,
            Map<Long, Long> additionalStarts, Set<Long> overrideStarts,
            long fromEpochMillis, long toEpochMillis) {
        Map<String, String> rule = recurrenceRule(event.getRecurrenceRule());
        String frequency = rule.getOrDefault("FREQ", "");
        // INTERVAL defaults to 1, and zero or negative values also give 1.
        int interval = positiveInteger(rule.get("INTERVAL"), 1);
        // Without COUNT, the loops are bounded only by the caps, UNTIL and the range end.
        int count = positiveInteger(rule.get("COUNT"), Integer.MAX_VALUE);
        ZoneId zone = zone(event.getTimeZoneId());
        ZonedDateTime seedStart = Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(zone);
        // At least one millisecond, so a zero-length event still overlaps its own start.
        long durationMillis = Math.max(1L, event.getEndEpochMillis() - event.getStartEpochMillis());
        // Null when UNTIL is missing or unreadable, which then sets no limit.
        Long until = parseUntil(rule.get("UNTIL"), zone);
        // EXDATE starts are read from the first VEVENT of calendarData; an occurrence is dropped
        // only when its start matches one to the millisecond.
        Set<Long> exclusions = recurrenceDates(calendarData, "EXDATE", zone).keySet();
        Map<Long, CalendarEventInfo> result = new TreeMap<>();
        for (Map.Entry<Long, Long> explicitDate : additionalStarts.entrySet()) {
            long start = explicitDate.getKey();
            // An entry without its own end takes the event's duration; a period keeps its end.
            long end = explicitDate.getValue() == null
                    ? occurrenceEnd(event, zone, start, durationMillis) : explicitDate.getValue();
            addOccurrence(result, event, start, end, exclusions, overrideStarts,
                    fromEpochMillis, toEpochMillis);
        }
        // Counts the occurrences the rule produced at or after the seed, for COUNT.
        int generated = 0;
        List<Integer> byMonth = integerList(rule.get("BYMONTH"));
        List<Integer> bySetPositions = integerList(rule.get("BYSETPOS"));
        if ("WEEKLY".equals(frequency)) {
            // A missing or unknown WKST falls back to Monday.
            DayOfWeek wkst = dayOfWeek(rule.getOrDefault("WKST", "MO"));
            // Weeks are counted from the WKST-based week containing the seed; recurrenceStart
            // drops any dates of that week that fall before the seed.
            LocalDate firstWeek = seedStart.toLocalDate().with(TemporalAdjusters.previousOrSame(wkst));
            // Without BYDAY, the seed's weekday is used.
            List<DayOfWeek> days = recurrenceDays(rule.get("BYDAY"));
            if (days.isEmpty()) {
                days = List.of(seedStart.getDayOfWeek());
            }
            DayOfWeek firstDay = wkst;
            // Removes duplicate weekdays, then orders them by distance from WKST so the dates come
            // out in time order; with WKST=SU, BYDAY=MO,SU sorts to SU, then MO.
            days = new ArrayList<>(new LinkedHashSet<>(days));
            days.sort(Comparator.comparingInt(day ->
                    Math.floorMod(day.getValue() - firstDay.getValue(), 7)));
            weeks:
            for (int week = 0; week < MAX_DAYS_OR_WEEKS && generated < count; week += interval) {
                // week advances by interval, so INTERVAL=2 visits weeks 0, 2, 4 and so on.
                LocalDate weekStart = firstWeek.plusWeeks(week);
                long weekStartMillis = weekStart.atStartOfDay(zone).toInstant().toEpochMilli();
                // Stops once a week starts at or after the range end, or after UNTIL.
                if (weekStartMillis >= toEpochMillis || until != null && weekStartMillis > until) {
                    break;
                }
                List<LocalDate> weekDates = new ArrayList<>();
                for (DayOfWeek selectedDay : days) {
                    // Offset from the week start: with WKST=MO, a Friday lies four days in.
                    int offset = Math.floorMod(selectedDay.getValue() - wkst.getValue(), 7);
                    LocalDate occurrenceDate = weekStart.plusDays(offset);
                    // BYMONTH filters single dates, so a week that crosses into an unselected
                    // month keeps only its allowed days.
                    if (byMonth.isEmpty()
                            || byMonth.contains(occurrenceDate.getMonthValue())) {
                        weekDates.add(occurrenceDate);
                    }
                }
                // BYSETPOS picks from this week's dates after the BYMONTH filter.
                for (LocalDate date : selectPositions(weekDates, bySetPositions)) {
                    // Null means the date lies before the seed or its local time falls into a gap;
                    // such dates are skipped without counting.
                    Long startMillis = recurrenceStart(date, seedStart);
                    if (startMillis == null) {
                        continue;
                    }
                    // Dates arrive in ascending order, so the first one past UNTIL, the range end
                    // or COUNT ends the whole expansion.
                    if (until != null && startMillis > until || startMillis >= toEpochMillis
                            || generated >= count) {
                        break weeks;
                    }
                    generated++;
                    addOccurrence(result, event, startMillis,
                            occurrenceEnd(event, zone, startMillis, durationMillis),
                            exclusions, overrideStarts, fromEpochMillis, toEpochMillis);
                }
            }
        } else if ("DAILY".equals(frequency)) {
            // A daily period holds a single candidate, so BYSETPOS can only select it with 1 or -1.
            Set<DayOfWeek> selectedDays = new HashSet<>(recurrenceDays(rule.get("BYDAY")));
            List<Integer> selectedMonthDays = integerList(rule.get("BYMONTHDAY"));
            // Any other BYSETPOS leaves only the explicit starts.
            if (!bySetPositions.isEmpty() && !bySetPositions.contains(1)
                    && !bySetPositions.contains(-1)) {
                return new ArrayList<>(result.values());
            }
            // Days step by interval from the seed's date.
            for (int day = 0; day < MAX_DAYS_OR_WEEKS && generated < count; day += interval) {
                LocalDate date = seedStart.toLocalDate().plusDays(day);
                long dateMillis = date.atStartOfDay(zone).toInstant().toEpochMilli();
                if (dateMillis >= toEpochMillis || until != null && dateMillis > until) {
                    break;
                }
                // Each BY part filters the day; BYMONTHDAY also accepts negative values counted
                // from the month's end.
                if (!byMonth.isEmpty() && !byMonth.contains(date.getMonthValue())) continue;
                if (!matchesMonthDay(date.getDayOfMonth(), date.lengthOfMonth(), selectedMonthDays)) continue;
                if (!selectedDays.isEmpty() && !selectedDays.contains(date.getDayOfWeek())) continue;
                Long startMillis = recurrenceStart(date, seedStart);
                if (startMillis == null) continue;
                // A start past UNTIL or the range end stops the loop.
                if (until != null && startMillis > until || startMillis >= toEpochMillis) break;
                generated++;
                addOccurrence(result, event, startMillis,
                        occurrenceEnd(event, zone, startMillis, durationMillis),
                        exclusions, overrideStarts, fromEpochMillis, toEpochMillis);
            }
        } else if ("MONTHLY".equals(frequency)) {
            List<Integer> monthDays = integerList(rule.get("BYMONTHDAY"));
            // Split with limit -1, so an empty BYDAY gives one blank entry, which the next line
            // turns into no BYDAY.
            String[] byDay = rule.getOrDefault("BYDAY", "").split(",", -1);
            if (byDay[0].isBlank()) byDay = new String[0];
            // With neither BYDAY nor BYMONTHDAY, the seed's day of month is used; a seed on the
            // 31st then yields nothing in shorter months, because monthDates visits only existing
            // days.
            if (byDay.length == 0 && monthDays.isEmpty()) {
                monthDays = List.of(seedStart.getDayOfMonth());
            }
            // Months step by interval from the first of the seed's month.
            for (int month = 0; month < MAX_MONTHS && generated < count; month += interval) {
                LocalDate firstDay = seedStart.toLocalDate().withDayOfMonth(1)
                        .plusMonths(month);
                long monthStartMillis = firstDay.atStartOfDay(zone).toInstant().toEpochMilli();
                if (monthStartMillis >= toEpochMillis
                        || until != null && monthStartMillis > until) {
                    break;
                }
                // A month outside BYMONTH is skipped as a whole.
                if (!byMonth.isEmpty() && !byMonth.contains(firstDay.getMonthValue())) continue;
                // Candidates are the month's days that match BYMONTHDAY and BYDAY, in ascending
                // order, with BYDAY ordinals counted within the month; BYSETPOS then picks among
                // them.
                for (LocalDate date : selectPositions(
                        monthDates(firstDay, monthDays, byDay, true), bySetPositions)) {
                    Long startMillis = recurrenceStart(date, seedStart);
                    if (startMillis == null) continue;
                    // As the dates are ascending, the first start past UNTIL, the range end or
                    // COUNT ends the expansion.
                    if (until != null && startMillis > until || startMillis >= toEpochMillis
                            || generated >= count) {
                        return new ArrayList<>(result.values());
                    }
                    generated++;
                    addOccurrence(result, event, startMillis,
                            occurrenceEnd(event, zone, startMillis, durationMillis),
                            exclusions, overrideStarts, fromEpochMillis, toEpochMillis);
                }
            }
        } else if ("YEARLY".equals(frequency)) {
            for (int year = 0; year < MAX_YEARS && generated < count; year += interval) {
                // Years count from the seed's year; recurrenceStart drops dates earlier than the
                // seed in that first year.
                LocalDate yearStart = LocalDate.of(seedStart.getYear() + year, 1, 1);
                // Stops once a year starts at or after the range end; UNTIL is checked per date
                // below.
                if (yearStart.atStartOfDay(zone).toInstant().toEpochMilli() >= toEpochMillis) break;
                for (LocalDate date : yearlyDates(rule, yearStart, seedStart.toLocalDate())) {
                    Long startMillis = recurrenceStart(date, seedStart);
                    if (startMillis == null) continue;
                    if (until != null && startMillis > until || startMillis >= toEpochMillis
                            || generated >= count) {
                        return new ArrayList<>(result.values());
                    }
                    generated++;
                    addOccurrence(result, event, startMillis,
                            occurrenceEnd(event, zone, startMillis, durationMillis),
                            exclusions, overrideStarts, fromEpochMillis, toEpochMillis);
                }
            }
        } else if (frequency.isBlank() && (!additionalStarts.isEmpty() || !exclusions.isEmpty())) {
            // Without FREQ but with RDATE or EXDATE, the seed itself is one more candidate,
            // subject to EXDATE, overrides and the range.
            addOccurrence(result, event, event.getStartEpochMillis(),
                    event.getEndEpochMillis(), exclusions, overrideStarts,
                    fromEpochMillis, toEpochMillis);
        } else if (event.getEndEpochMillis() > fromEpochMillis
                && event.getStartEpochMillis() < toEpochMillis) {
            // In any other case, including an unhandled FREQ, the result is the event itself when
            // it overlaps the range.
            result.putIfAbsent(event.getStartEpochMillis(), event);
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Puts the seed's wall-clock time on date and converts it in the seed's zone. Returns null for
     * a date-time before the seed and the seed's exact instant for the seed itself.
     */
    private static Long recurrenceStart(LocalDate date, ZonedDateTime seedStart) {
        LocalDateTime wall = date.atTime(seedStart.toLocalTime());
        int position = wall.compareTo(seedStart.toLocalDateTime());
        if (position < 0) return null;
        if (position == 0) return seedStart.toInstant().toEpochMilli();
        // In an overlap two offsets are valid, and the first one in the list is used.
        List<ZoneOffset> validOffsets = seedStart.getZone().getRules().getValidOffsets(wall);
        // A local time inside a spring-forward gap has no valid offset and is skipped.
        return validOffsets.isEmpty() ? null : wall.toInstant(validOffsets.get(0)).toEpochMilli();
    }

    /**
     * Builds the candidate dates of one year in ascending order and applies BYSETPOS across the
     * whole year.
     */
    private static List<LocalDate> yearlyDates(Map<String, String> rule, LocalDate yearStart,
            LocalDate seedDate) {
        List<Integer> monthDays = integerList(rule.get("BYMONTHDAY"));
        // BYDAY is split on commas; matchesWeekday matches its values against each date.
        String[] byDay = rule.containsKey("BYDAY") ? rule.get("BYDAY").split(",") : new String[0];
        List<Integer> months = integerList(rule.get("BYMONTH"));
        // Without BYMONTHDAY and BYDAY, the seed's day is used, in the seed's month unless BYMONTH
        // names months.
        if (monthDays.isEmpty() && byDay.length == 0) {
            if (months.isEmpty()) months = List.of(seedDate.getMonthValue());
            monthDays = List.of(seedDate.getDayOfMonth());
        }
        List<LocalDate> dates = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            if (!months.isEmpty() && !months.contains(month)) continue;
            // BYDAY ordinals count within the month when BYMONTH is given and within the year
            // otherwise, so BYDAY=20MO without BYMONTH means the twentieth Monday of the year.
            dates.addAll(monthDates(yearStart.withMonth(month), monthDays, byDay, !months.isEmpty()));
        }
        return selectPositions(dates, integerList(rule.get("BYSETPOS")));
    }

    /**
     * Lists the days of firstDay's month that satisfy BYMONTHDAY and, if given, BYDAY, in
     * ascending order.
     */
    private static List<LocalDate> monthDates(LocalDate firstDay, List<Integer> monthDays,
            String[] byDay, boolean restrictByDayToMonth) {
        List<LocalDate> result = new ArrayList<>();
        int monthLength = firstDay.lengthOfMonth();
        for (int day = 1; day <= monthLength; day++) {
            if (!matchesMonthDay(day, monthLength, monthDays)) continue;
            LocalDate date = firstDay.withDayOfMonth(day);
            if (byDay.length == 0 || matchesWeekday(date, byDay, restrictByDayToMonth)) {
                result.add(date);
            }
        }
        return result;
    }

    /**
     * An empty list matches every day; negative values count from the end, so in a 31-day month -1
     * is day 31 and -2 is day 30.
     */
    private static boolean matchesMonthDay(int day, int monthLength, List<Integer> monthDays) {
        return monthDays.isEmpty() || monthDays.contains(day)
                || monthDays.contains(day - monthLength - 1);
    }

    /**
     * Picks dates by 1-based position, with negative positions counted from the end; positions out
     * of range are ignored, and the result keeps list order.
     */
    private static List<LocalDate> selectPositions(List<LocalDate> dates, List<Integer> positions) {
        if (positions.isEmpty()) return dates;
        // Keyed by index, so positions such as 1 and -N pointing at the same date select it once.
        TreeMap<Integer, LocalDate> selected = new TreeMap<>();
        for (int position : positions) {
            // With four dates, 2 gives index 1 and -1 gives index 3.
            int index = position > 0 ? position - 1 : dates.size() + position;
            if (index >= 0 && index < dates.size()) selected.put(index, dates.get(index));
        }
        return List.copyOf(selected.values());
    }

    /**
     * Checks a date against BYDAY entries such as MO or 2TU; ordinals are counted within the month
     * or, when monthContext is false, within the year.
     */
    private static boolean matchesWeekday(LocalDate date, String[] byDayValues,
            boolean monthContext) {
        int position = monthContext ? date.getDayOfMonth() : date.getDayOfYear();
        int length = monthContext ? date.lengthOfMonth() : date.lengthOfYear();
        // first and last give the date's ordinal counted from the start and from the end of the
        // period: in a 31-day month, day 29 is both the fifth (5) and the last (-1) of its
        // weekday.
        int first = (position - 1) / 7 + 1;
        int last = -((length - position) / 7 + 1);
        for (String value : byDayValues) {
            // The last two characters name the weekday; a bare weekday matches every such day, and
            // an unreadable ordinal matches nothing.
            if (value.length() < 2 || dayOfWeek(value.substring(value.length() - 2)) != date.getDayOfWeek()) continue;
            if (value.length() == 2) return true;
            Integer ordinal = integer(value.substring(0, value.length() - 2));
            if (ordinal != null && (ordinal == first || ordinal == last)) return true;
        }
        return false;
    }

    /**
     * Returns null instead of throwing for text that is not an integer, such as an empty ordinal.
     */
    private static Integer integer(String value) {
        try { return Integer.valueOf(value); } catch (Exception ignored) { return null; }
    }

    /**
     * Adds one occurrence unless it ends at or before the range start, starts at or after the
     * range end, or has an excluded or overridden start. The copy gets its own start, end and a
     * UTC recurrence ID, and an entry already stored at that start is kept.
     */
    private static void addOccurrence(Map<Long, CalendarEventInfo> result,
            CalendarEventInfo event, long startMillis, long endMillis,
            Set<Long> exclusions, Set<Long> overrideStarts,
            long fromEpochMillis, long toEpochMillis) {
        if (endMillis <= fromEpochMillis || startMillis >= toEpochMillis
                || exclusions.contains(startMillis)
                || overrideStarts.contains(startMillis)) {
            return;
        }
        result.putIfAbsent(startMillis,
                new CalendarEventInfo(event, startMillis, endMillis,
                        UTC.format(Instant.ofEpochMilli(startMillis))));
    }

    /**
     * Timed events keep their exact duration; all-day events keep their length in calendar days,
     * so a daylight-saving change does not move the end away from midnight.
     */
    private static long occurrenceEnd(CalendarEventInfo event, ZoneId zone,
            long startMillis, long durationMillis) {
        if (!event.isAllDay()) return startMillis + durationMillis;
        LocalDate seedDate = Instant.ofEpochMilli(event.getStartEpochMillis()).atZone(zone).toLocalDate();
        LocalDate endDate = Instant.ofEpochMilli(event.getEndEpochMillis()).atZone(zone).toLocalDate();
        // At least one day, so an all-day event with equal start and end dates still lasts a day.
        long days = Math.max(1L, ChronoUnit.DAYS.between(seedDate, endDate));
        return Instant.ofEpochMilli(startMillis).atZone(zone).plusDays(days)
                .toInstant().toEpochMilli();
    }

    /**
     * Splits an RRULE into upper-cased name and value pairs in order; parts without a name before
     * '=' are ignored, a repeated name keeps its last value, and null gives an empty map.
     */
    public static Map<String, String> recurrenceRule(String rrule) {
        Map<String, String> values = new LinkedHashMap<>();
        if (rrule == null) return values;
        for (String part : rrule.split(";")) {
            int separator = part.indexOf('=');
            if (separator > 0) {
                values.put(part.substring(0, separator).trim().toUpperCase(Locale.ROOT),
                        part.substring(separator + 1).trim().toUpperCase(Locale.ROOT));
            }
        }
        return values;
    }

    /**
     * Reads BYDAY into weekdays and drops ordinals, so 2TU and -1TU both give Tuesday.
     */
    private static List<DayOfWeek> recurrenceDays(String value) {
        List<DayOfWeek> result = new ArrayList<>();
        if (value == null || value.isBlank()) return result;
        for (String part : value.split(",")) {
            String normalized = part.trim().toUpperCase(Locale.ROOT)
                    .replaceAll("^[+-]?\\d+", "");
            DayOfWeek day = dayOfWeek(normalized);
            if (day != null) result.add(day);
        }
        return result;
    }

    /**
     * Maps two-letter codes to weekdays; MO, null and any unrecognized code give Monday.
     */
    private static DayOfWeek dayOfWeek(String code) {
        if (code == null) return DayOfWeek.MONDAY;
        return switch (code.trim().toUpperCase(Locale.ROOT)) {
            case "TU" -> DayOfWeek.TUESDAY; case "WE" -> DayOfWeek.WEDNESDAY;
            case "TH" -> DayOfWeek.THURSDAY; case "FR" -> DayOfWeek.FRIDAY;
            case "SA" -> DayOfWeek.SATURDAY; case "SU" -> DayOfWeek.SUNDAY;
            default -> DayOfWeek.MONDAY;
        };
    }

    /**
     * Parses a comma-separated list and skips parts that are not integers; null or blank gives an
     * empty list.
     */
    private static List<Integer> integerList(String value) {
        List<Integer> result = new ArrayList<>();
        if (value == null || value.isBlank()) return result;
        for (String part : value.split(",")) {
            try { result.add(Integer.parseInt(part.trim())); } catch (NumberFormatException ignored) { }
        }
        return result;
    }

    /**
     * Parses a positive integer: missing or unreadable text gives fallback, and zero or negative
     * values are raised to 1.
     */
    private static int positiveInteger(String value, int fallback) {
        try { return Math.max(1, Integer.parseInt(value)); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Returns UNTIL as epoch milliseconds, or null if it is missing or unreadable. A date-only
     * UNTIL covers its whole day, so it becomes the last millisecond before the next midnight in
     * zone.
     */
    private static Long parseUntil(String value, ZoneId zone) {
        if (value == null || value.isBlank()) return null;
        Optional<Instant> until = parseCalendarInstant(value, zone);
        if (until.isEmpty()) return null;
        return value.trim().length() == 8
                ? until.get().atZone(zone).plusDays(1).toInstant().toEpochMilli() - 1L
                : until.get().toEpochMilli();
    }

    /**
     * Lenient form: unreadable values are skipped instead of failing.
     */
    static Map<Long, Long> recurrenceDates(
            String calendarData, String propertyName, ZoneId defaultZone) {
        return recurrenceDates(calendarData, propertyName, defaultZone, false);
    }

    /**
     * Collects the RDATE or EXDATE values of the first VEVENT in calendarData as start-to-end
     * pairs, with null for values that have no end of their own, in insertion order. In strict
     * mode, VALUE types and value shapes are checked, and any mismatch throws.
     */
    static Map<Long, Long> recurrenceDates(String calendarData, String propertyName,
            ZoneId defaultZone, boolean strict) {
        Map<Long, Long> result = new LinkedHashMap<>();
        if (calendarData == null || calendarData.isBlank()) return result;
        String unfolded = ICalendarInvitationParser.unfold(calendarData);
        // depth tracks BEGIN/END nesting; eventDepth is the depth of the first VEVENT, or 0 until
        // it begins.
        int depth = 0;
        int eventDepth = 0;
        for (String line : unfolded.replace("\r", "").split("\n")) {
            String trimmed = line.trim();
            if (trimmed.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                depth++;
                // Only the first VEVENT is tracked; once set, eventDepth stays unchanged.
                if (trimmed.equalsIgnoreCase("BEGIN:VEVENT") && eventDepth == 0) {
                    eventDepth = depth;
                }
                continue;
            }
            if (trimmed.regionMatches(true, 0, "END:", 0, 4)) {
                // Only the first VEVENT is read.
                if (eventDepth > 0 && depth == eventDepth) break;
                depth--;
                continue;
            }
            // Only properties directly inside that VEVENT are read; lines of nested components
            // such as VALARM sit at a greater depth.
            if (depth != eventDepth) continue;
            int separator = ICalendarInvitationParser.valueSeparator(trimmed);
            if (separator <= 0) continue;
            String parameters = trimmed.substring(0, separator);
            // The property name is the part before the first semicolon, compared ignoring case.
            if (!parameters.split(";", 2)[0].equalsIgnoreCase(propertyName)) continue;
            // A TZID parameter overrides the default zone.
            String parameterZone = ICalendarInvitationParser.parameter(parameters, "TZID");
            ZoneId dateZone = parameterZone.isBlank() ? defaultZone
                    : ICalendarInvitationParser.zone(parameterZone, calendarData);
            String declaredValueType = ICalendarInvitationParser.parameter(parameters, "VALUE")
                    .toUpperCase(Locale.ROOT);
            // Strict mode allows only DATE, DATE-TIME and PERIOD as a declared VALUE.
            if (strict && !declaredValueType.isBlank()
                    && !List.of("DATE", "DATE-TIME", "PERIOD").contains(declaredValueType)) {
                throw invalidRecurrenceDate(propertyName);
            }
            // Each comma-separated value is handled on its own; a value with a slash is a period
            // written as start/end or start/duration.
            for (String value : trimmed.substring(separator + 1).split(",", -1)) {
                String[] rangeValue = value.split("/", -1);
                if (strict) {
                    // PERIOD is allowed only for RDATE, and both ends must be date-times, not
                    // eight-character dates.
                    if (declaredValueType.equals("PERIOD")) {
                        if (!propertyName.equals("RDATE")) {
                            throw invalidRecurrenceDate(propertyName);
                        }
                        if (rangeValue.length != 2 || rangeValue[0].length() == 8
                                || rangeValue[1].length() == 8) {
                            throw invalidRecurrenceDate(propertyName);
                        }
                    }
                    // Each value must match the declared VALUE type.
                    if (declaredValueType.equals("DATE")
                            && (rangeValue.length != 1
                            || !rangeValue[0].matches("[0-9]{8}"))
                            || declaredValueType.equals("DATE-TIME")
                            && (rangeValue.length != 1
                            || rangeValue[0].length() == 8)) {
                        throw invalidRecurrenceDate(propertyName);
                    }
                }
                // Unreadable starts are skipped, or fail in strict mode.
                Optional<Instant> start = parseCalendarInstant(rangeValue[0], dateZone);
                if (start.isEmpty()) {
                    if (strict) {
                        throw invalidRecurrenceDate(propertyName);
                    }
                    continue;
                }
                long startMillis = start.get().toEpochMilli();
                if (rangeValue.length == 1) {
                    // No own end; the caller derives it from the event's duration.
                    result.putIfAbsent(startMillis, null);
                } else if (propertyName.equals("RDATE") && rangeValue.length == 2) {
                    // A period's end can be a date-time or a duration from the start and must lie
                    // after the start; put, unlike putIfAbsent above, lets a period replace an
                    // earlier plain entry with the same start.
                    Instant end = periodEnd(start.get(), rangeValue[1], dateZone);
                    if (end != null && end.isAfter(start.get())) {
                        result.put(startMillis, end.toEpochMilli());
                    } else if (strict) {
                        throw invalidRecurrenceDate(propertyName);
                    }
                } else if (strict) {
                    throw invalidRecurrenceDate(propertyName);
                }
            }
        }
        return result;
    }

    /**
     * Builds the error that names the property at fault.
     */
    private static IllegalArgumentException invalidRecurrenceDate(String propertyName) {
        return new IllegalArgumentException(
                "Der Kalendertermin enthält einen ungültigen " + propertyName + "-Wert.");
    }

    /** Resolves the end of an RDATE period given as end value or duration; null if it is invalid. */
    static Instant periodEnd(Instant start, String endOrDuration, ZoneId dateZone) {
        // Anything not starting with P or +P is read as an end date-time in dateZone.
        if (!endOrDuration.startsWith("P") && !endOrDuration.startsWith("+P")) {
            return parseCalendarInstant(endOrDuration, dateZone).orElse(null);
        }
        // Duration errors from eventEnd become null.
        try {
            return ICalendarInvitationParser.eventEnd(start, dateZone, endOrDuration, false);
        } catch (DateTimeException | ArithmeticException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Interpretiert iCalendar-Datums- und Zeitangaben; Werte ohne UTC-Kennung in der angegebenen Zone. */
    static Optional<Instant> parseCalendarInstant(String value, ZoneId defaultZone) {
        if (value == null || value.isBlank()) return Optional.empty();
        String candidate = value.trim();
        try {
            // Values ending in Z are read as UTC with CalendarDates.UTC_DATE_TIME, whatever
            // defaultZone is.
            if (candidate.endsWith("Z")) {
                return Optional.of(ZonedDateTime.parse(candidate,
                        CalendarDates.UTC_DATE_TIME).toInstant());
            }
            // Eight characters are a date, taken as midnight in defaultZone.
            if (candidate.length() == 8) {
                return Optional.of(LocalDate.parse(candidate, DateTimeFormatter.BASIC_ISO_DATE)
                        .atStartOfDay(defaultZone).toInstant());
            }
            // Anything else is a local date-time in defaultZone; in a daylight-saving gap, atZone
            // moves it later by the length of the gap.
            return Optional.of(LocalDateTime.parse(candidate, CalendarDates.LOCAL_DATE_TIME)
                    .atZone(defaultZone).toInstant());
        } catch (Exception ignored) {
            // Fallback for values in ISO-8601 instant form.
            try { return Optional.of(Instant.parse(candidate)); }
            catch (Exception ignoredAgain) { return Optional.empty(); }
        }
    }

    /**
     * Falls back to CalendarParsingContext.zone() instead of failing when the zone ID is missing
     * or unknown.
     */
    private static ZoneId zone(String value) {
        if (value == null || value.isBlank()) return CalendarParsingContext.zone();
        try { return ZoneId.of(value.trim()); }
        catch (Exception ignored) { return CalendarParsingContext.zone(); }
    }

    /**
     * Returns the trimmed text of the first matching descendant at any depth, or an empty string.
     */
    private static String firstText(Element parent, String namespace, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /**
     * Resolves href against baseUrl; a blank href gives an empty string, and a blank base or a
     * pair that cannot be resolved gives href unchanged.
     */
    private static String resolve(String baseUrl, String href) {
        if (href == null || href.isBlank()) return "";
        try { return baseUrl == null || baseUrl.isBlank() ? href : URI.create(baseUrl).resolve(href).toString(); }
        catch (Exception ignored) { return href; }
    }

    /**
     * Sets a parser feature and ignores parsers that do not support it.
     */
    private static void feature(DocumentBuilderFactory factory, String name, boolean value) {
        try { factory.setFeature(name, value); } catch (Exception ignored) { }
    }

    /**
     * Sets a parser attribute and ignores parsers that reject it.
     */
    private static void attribute(DocumentBuilderFactory factory, String name, String value) {
        try { factory.setAttribute(name, value); } catch (IllegalArgumentException ignored) { }
    }

    /**
     * Raw fields of one multistatus response: the href as written, the ETag text, which may be
     * empty, and the calendar data.
     */
    private record CalendarResource(String href, String etag, String data) { }

    /** A calendar resource of the collection: resolved HREF, ETag and raw iCalendar data. */
    public record CalendarResourceInfo(String href, String etag, String data) { }

    /**
     * needsEndDate is true with an empty list when the series cannot be bounded locally; otherwise
     * the list holds the non-cancelled occurrences in start order.
     */
    public record SeriesReplyPlan(
            boolean needsEndDate, List<CalendarEventInfo> occurrences) { }
}
