/*
 * Validates a WebDAV multistatus response and extracts the current principal, its calendar-user
 * addresses and the target collection's type and write privileges. Each static reader calls
 * property to find the single response whose href resolves to the requested base URL, then
 * inspects one property from a 2xx propstat using children, onlyChildren and href. Any ambiguity
 * or malformed structure raises the same IOException from invalid. addresses builds the snapshot,
 * whose constructor revalidates every address and derives the mailbox list. withCollectionAccess
 * returns a copy carrying the flags read by collectionWritable and collectionIsCalendar.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Snapshot der CalDAV-Principalidentität.
 *
 * <p>Nur {@code mailto:}-URIs mit genau einer Internetadresse werden als Mailbox übernommen.
 * Weitere absolute URI-Identitäten bleiben Teil von {@link #getAddresses()}.</p>
 */
public final class CalDavPrincipalIdentity {
    /**
     * The URL the identity was read for; addresses passes base.toString() here, not the resolved
     * current-user-principal href.
     */
    private final String principalUrl;
    private final List<String> addresses;
    /**
     * Derived in the constructor: only mailto addresses, deduplicated case-insensitively, keeping
     * the first spelling seen.
     */
    private final List<String> mailboxAddresses;
    private final boolean addressSetAvailable;
    /**
     * Null when no collection has been checked (three-argument constructor) or when the privilege
     * set was not reported; filled in through withCollectionAccess.
     */
    private final Boolean collectionWritable;
    private final Boolean collectionIsCalendar;

    /**
     * Leaves both collection flags null; addresses uses this form.
     */
    CalDavPrincipalIdentity(String principalUrl, List<String> addresses, boolean addressSetAvailable) throws IOException {
        this(principalUrl, addresses, addressSetAvailable, null, null);
    }

    private CalDavPrincipalIdentity(String principalUrl, List<String> addresses,
                                    boolean addressSetAvailable, Boolean collectionWritable,
                                    Boolean collectionIsCalendar) throws IOException {
        this.principalUrl = principalUrl;
        // List.copyOf rejects a null list or null elements with NullPointerException before any
        // check below runs, and detaches the field from the caller's list.
        this.addresses = List.copyOf(addresses);
        this.addressSetAvailable = addressSetAvailable;
        this.collectionWritable = collectionWritable;
        this.collectionIsCalendar = collectionIsCalendar;
        LinkedHashMap<String, String> mailboxes = new LinkedHashMap<>();
        // More than 256 entries fail the whole identity instead of being truncated.
        if (addresses.size() > 256) throw invalid();
        for (String raw : addresses) {
            try {
                if (raw.length() > 2048) throw invalid();
                URI uri = new URI(raw);
                if (!uri.isAbsolute()) throw invalid();
                // Absolute URIs with other schemes, such as https: or urn:, pass without further
                // checks and stay only in addresses.
                if (!"mailto".equalsIgnoreCase(uri.getScheme())) continue;
                if (uri.getFragment() != null) throw invalid();
                String raw8822 = uri.getSchemeSpecificPart();
                // Malformed percent-encoded UTF-8 decodes to U+FFFD, so that character is refused;
                // commas, semicolons and angle brackets are refused so one entry can never hold a
                // list or a bracketed address.
                if (raw8822 == null || raw8822.length() > 320 || raw8822.indexOf('?') >= 0 ||
                    raw8822.indexOf('\uFFFD') >= 0 ||
                    raw8822.chars().anyMatch(c -> c <= 0x20 || c == 0x7F || ",;<>".indexOf(c) >= 0)) throw invalid();
                // Strict parsing plus validate; any AddressException is mapped to invalid by the
                // generic catch below.
                InternetAddress parsed = new InternetAddress(raw8822, true);
                parsed.validate();
                // Requiring the parsed address to equal the input refuses any form the parser
                // would rewrite, so the stored mailbox is exactly the given text.
                if (parsed.isGroup() || parsed.getPersonal() != null ||
                    !raw8822.equals(parsed.getAddress())) throw invalid();
                mailboxes.putIfAbsent(raw8822.toLowerCase(Locale.ROOT), raw8822);
            } catch (IOException invalid) {
                throw invalid;
            } catch (Exception invalid) {
                throw invalid();
            }
        }
        this.mailboxAddresses = List.copyOf(mailboxes.values());
    }

    public String getPrincipalUrl() { return principalUrl; }

    /** Alle absoluten Adressen der Identität. */
    public List<String> getAddresses() { return addresses; }

    /** Nur die eindeutig nutzbaren {@code mailto:}-Adressen. */
    public List<String> getMailboxAddresses() { return mailboxAddresses; }

    /** {@code true}, falls die Eigenschaft {@code calendar-user-address-set} vorhanden ist. */
    public boolean isAddressSetAvailable() { return addressSetAvailable; }

    /** Geprüfte Schreibrechte der Zielsammlung, <strong>nicht</strong> der Identität. */
    public Boolean getCollectionWritable() { return collectionWritable; }

    /** Ob die Zielsammlung sowohl {@code DAV:collection} als auch CalDAV-{@code calendar} ist. */
    public Boolean getCollectionIsCalendar() { return collectionIsCalendar; }

    /**
     * Builds a new instance instead of mutating, so the address checks run again and the original
     * keeps its null flags.
     */
    CalDavPrincipalIdentity withCollectionAccess(Boolean writable, Boolean isCalendar)
        throws IOException {
        return new CalDavPrincipalIdentity(principalUrl, addresses, addressSetAvailable,
            writable, isCalendar);
    }

    static Boolean collectionIsCalendar(HttpUrl base, Document document) throws IOException {
        Element type = property(base, document, "DAV:", "resourcetype");
        // Null means resourcetype was not found in any 2xx propstat, which is distinct from false.
        if (type == null) return null;
        // Both DAV:collection and the CalDAV calendar element must be direct children of
        // resourcetype; a plain collection yields false.
        return !children(type, "DAV:", "collection").isEmpty() &&
            !children(type, "urn:ietf:params:xml:ns:caldav", "calendar").isEmpty();
    }

    static Boolean collectionWritable(HttpUrl base, Document document) throws IOException {
        Element set = property(base, document, "DAV:", "current-user-privilege-set");
        if (set == null) return null;
        // Any element other than DAV:privilege directly inside the set makes the whole response
        // invalid rather than being ignored.
        onlyChildren(set, "DAV:", List.of("privilege"));
        HashSet<String> privileges = new HashSet<>();
        for (Element privilege : children(set, "DAV:", "privilege")) {
            // Only DAV:-namespaced children of each privilege count, gathered from all privilege
            // elements into one set; elements in other namespaces are skipped.
            for (Node child = privilege.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element element)) continue;
                if (!"DAV:".equals(element.getNamespaceURI())) continue;
                privileges.add(element.getLocalName());
            }
        }
        // Example: {read, write-content, bind} gives false because unbind is missing; {read,
        // write} and {all} give true.
        return privileges.contains("all") || privileges.contains("write") ||
            privileges.containsAll(List.of("write-content", "bind", "unbind"));
    }

    /**
     * Ein alleiniges {@code <DAV:unauthenticated/>} ergibt {@code null}; andernfalls ist genau ein
     * href erforderlich.
     */
    static HttpUrl currentPrincipal(HttpUrl base, Document document) throws IOException {
        Element property = property(base, document, "DAV:", "current-user-principal");
        if (property == null) return null;
        // Children other than DAV:href and DAV:unauthenticated make the property invalid.
        onlyChildren(property, "DAV:", List.of("href", "unauthenticated"));
        List<Element> hrefs = children(property, "DAV:", "href");
        List<Element> unauthenticated = children(property, "DAV:", "unauthenticated");
        // Exactly one unauthenticated and no href means anonymous access; two unauthenticated
        // elements, any mix with href, or zero or several hrefs throw.
        if (unauthenticated.size() == 1 && hrefs.isEmpty()) return null;
        if (!unauthenticated.isEmpty() || hrefs.size() != 1) throw invalid();
        String href = href(hrefs.get(0));
        // Relative hrefs such as "/principals/u/" resolve against base; resolve returns null when
        // no HTTP(S) URL can be formed.
        HttpUrl resolved = base.resolve(href);
        if (resolved == null) throw invalid();
        return resolved;
    }

    static CalDavPrincipalIdentity addresses(HttpUrl base, Document document) throws IOException {
        Element prop = property(base, document, "urn:ietf:params:xml:ns:caldav", "calendar-user-address-set");
        // A missing property still yields an identity, with no addresses and addressSetAvailable
        // false; a present but empty set gives an empty list with the flag true.
        if (prop == null) return new CalDavPrincipalIdentity(base.toString(), Collections.emptyList(), false);
        onlyChildren(prop, "DAV:", List.of("href"));
        ArrayList<String> result = new ArrayList<>();
        for (Element hrefElement : children(prop, "DAV:", "href")) {
            String href = href(hrefElement);
            try {
                URI uri = new URI(href);
                if (!uri.isAbsolute()) {
                    if (!href.startsWith("/") || href.startsWith("//") ||
                        uri.getRawAuthority() != null || uri.getRawFragment() != null) {
                        throw invalid();
                    }
                    href = base.uri().resolve(uri).toString();
                }
            } catch (URISyntaxException invalid) {
                throw invalid();
            }
            result.add(href);
        }
        return new CalDavPrincipalIdentity(base.toString(), result, true);
    }

    /**
     * Only text content is allowed; an element child or an empty trimmed text throws.
     */
    private static String href(Element element) throws IOException {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) throw invalid();
        }
        String href = element.getTextContent().trim();
        if (href.isEmpty()) throw invalid();
        return href;
    }

    /**
     * Throws when the matching response is missing, duplicated or failed, but returns null when no
     * successful propstat contains the property.
     */
    private static Element property(HttpUrl base, Document document,
                                    String namespace, String local) throws IOException {
        Element selected = null;
        // Responses for other resources are skipped, yet every response needs exactly one href; an
        // href that cannot be resolved makes resolve return null, which never equals base, so that
        // response is skipped.
        for (Element response : children(document.getDocumentElement(), "DAV:", "response")) {
            List<Element> hrefs = children(response, "DAV:", "href");
            if (hrefs.size() != 1) throw invalid();
            if (!base.equals(base.resolve(href(hrefs.get(0))))) continue;
            if (selected != null) throw invalid();
            selected = response;
        }
        if (selected == null) throw invalid();
        List<Element> responseStatus = children(selected, "DAV:", "status");
        // A response-level status is optional; if present it must be single and 2xx.
        if (responseStatus.size() > 1 || !responseStatus.isEmpty() && !success(responseStatus.get(0)))
            throw invalid();
        Element found = null;
        for (Element propstat : children(selected, "DAV:", "propstat")) {
            List<Element> statuses = children(propstat, "DAV:", "status");
            // Propstats without exactly one 2xx status, such as a 404 block for unknown
            // properties, are skipped rather than rejected.
            if (statuses.size() != 1 || !success(statuses.get(0))) continue;
            List<Element> props = children(propstat, "DAV:", "prop");
            if (props.size() != 1) throw invalid();
            // Matches are counted across all successful propstats, so the same property appearing
            // twice, even in different propstats, is ambiguous.
            for (Element match : children(props.get(0), namespace, local)) {
                if (found != null) throw invalid();
                found = match;
            }
        }
        return found;
    }

    private static boolean success(Element status) {
        // "HTTP/1.1 200 OK" and "HTTP/1.1 207" match; "HTTP/1.1 404 Not Found" and "HTTP/1.1 2000"
        // do not, since the code must be followed by whitespace or the end.
        return status.getTextContent().trim().matches("HTTP/\\S+ 2\\d\\d(?:\\s.*)?");
    }

    /**
     * Text and comment nodes are ignored; only element children are checked.
     */
    private static void onlyChildren(Element parent, String namespace, List<String> names)
        throws IOException {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element element = (Element)child;
                if (!namespace.equals(element.getNamespaceURI()) || !names.contains(element.getLocalName()))
                    throw invalid();
            }
        }
    }

    /**
     * Looks only at direct children, not deeper descendants, and requires namespace URI and local
     * name to match exactly.
     */
    private static List<Element> children(Element parent, String namespace, String local) {
        ArrayList<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) continue;
            Element element = (Element)child;
            if (namespace.equals(element.getNamespaceURI()) && local.equals(element.getLocalName()))
                result.add(element);
        }
        return result;
    }

    /**
     * Every rule uses this one message, so the exception does not tell which check failed.
     */
    private static IOException invalid() {
        return new IOException("CalDAV-Principalidentität ist unvollständig oder mehrdeutig.");
    }
}
