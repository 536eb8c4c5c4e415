/*
 * Finds a verified HTTPS URL for a CalDAV or CardDAV account, starting from a mail domain. The
 * public discover reads SRV targets and an optional TXT path through the given DNS resolver. It
 * hands them to the package-private discover, which tries up to four targets in SRV priority
 * order. For each target it tries the TXT path first and the well-known path second, each through
 * verify. verify follows up to four redirects with OPTIONS probes and accepts a reply only when
 * its status, DAV header or Basic challenge fits the kind. All probes of one public call share an
 * eight-second deadline.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public final class DavEndpointDiscovery {

    /**
     * Each kind holds the SRV service label and the DAV capability token a server must advertise;
     * CALENDAR, for example, gives the record name "_caldavs._tcp.<domain>." and the well-known
     * path "/.well-known/caldav".
     */
    public enum Kind {
        CALENDAR("caldav", "calendar-access"),
        ADDRESS_BOOK("carddav", "addressbook");

        private final String serviceName;
        private final String capability;

        Kind(final String serviceName, final String capability) {
            this.serviceName = serviceName;
            this.capability = capability;
        }

        private String wellKnownPath() {
            return "/.well-known/" + serviceName;
        }
    }

    /**
     * One SRV target; priority and weight decide when takePreferred hands it out.
     */
    public record Service(String host, int port, int priority, int weight) {
    }

    /**
     * What verify needs from one OPTIONS response: the status code, the raw Location header, every
     * DAV header value, and whether a Basic challenge was offered.
     */
    record Reply(
            int status,
            String location,
            List<String> dav,
            boolean acceptsBasicAuthentication
    ) {
    }

    /**
     * The client follows no redirects, so verify can check each hop with secureUrl and count the
     * hops itself; probe narrows the call timeout further for each request.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(Duration.ofSeconds(3))
            .build();

    private DavEndpointDiscovery() {
    }

    public static String discover(
            final Kind kind,
            final String domain,
            final Resolver dnsResolver
    ) {
        final String normalizedDomain = MailAutoconfiguration.normalizeDnsHost(domain);
        if (normalizedDomain == null) {
            return null;
        }
        // The "s" suffix selects the TLS variant of the service, which matches the https-only URLs
        // built later.
        final String recordName = "_" + kind.serviceName + "s._tcp." + normalizedDomain + ".";
        List<Service> services = new ArrayList<>();
        String path = "";

        // Without a resolver no DNS is queried, and discovery falls back to the bare domain on
        // port 443.
        if (dnsResolver != null) {
            try {
                for (Record record : lookup(recordName, Type.SRV, dnsResolver)) {
                    if (record instanceof SRVRecord service) {
                        services.add(new Service(
                                service.getTarget().toString(),
                                service.getPort(),
                                service.getPriority(),
                                service.getWeight()
                        ));
                    }
                }
                // A target of "." declares the service unavailable, so the TXT lookup is skipped
                // and the overloaded discover returns null. Otherwise the first TXT string that
                // starts with "path=", in any case, wins: "PATH=/dav/" gives "/dav/".
                if (!services.isEmpty() && services.stream().noneMatch(service -> ".".equals(service.host()))) {
                    path = Arrays.stream(lookup(recordName, Type.TXT, dnsResolver))
                            .filter(TXTRecord.class::isInstance)
                            .map(TXTRecord.class::cast)
                            .flatMap(record -> record.getStrings().stream())
                            .map(String.class::cast)
                            .filter(value -> value.regionMatches(true, 0, "path=", 0, 5))
                            .map(value -> value.substring("path=".length()))
                            .findFirst()
                            .orElse("");
                }
            } catch (TextParseException ignored) {
                // Lookup throws TextParseException when the record name is not a valid DNS name,
                // and discovery then gives up.
                return null;
            }
        }
        // One deadline covers the whole discovery: each probe gets only the nanoseconds left, so
        // no more than eight seconds are spent, however many targets and redirects are tried.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
        return discover(
                kind,
                normalizedDomain,
                services,
                path,
                url -> probe(url, deadline - System.nanoTime())
        );
    }

    private static Record[] lookup(
            final String recordName,
            final int type,
            final Resolver dnsResolver
    ) throws TextParseException {
        final Lookup lookup = new Lookup(recordName, type);
        lookup.setResolver(dnsResolver);
        final Record[] records = lookup.run();
        // Lookup.run returns null when nothing was found or the lookup failed; an empty array lets
        // callers loop without a null check.
        return records == null ? new Record[0] : records;
    }

    /**
     * The prober is passed in as a function, so ordering and verification run without network
     * access. Returns the first verified URL, or null when a "." target is present, no target
     * verifies, or four targets have been tried.
     */
    static String discover(
            final Kind kind,
            final String domain,
            final List<Service> unorderedServices,
            final String dnsPath,
            final java.util.function.Function<HttpUrl, Reply> prober
    ) {
        if (unorderedServices.stream().anyMatch(service -> ".".equals(service.host()))) {
            return null;
        }
        final List<Service> services = new ArrayList<>(unorderedServices);
        // takePreferred reads the priority of the first element, so the list must stay sorted
        // ascending by priority.
        services.sort(Comparator.comparingInt(Service::priority));
        if (services.isEmpty()) {
            // With no SRV records, the domain itself on the standard HTTPS port is the only
            // candidate.
            services.add(new Service(domain, 443, 0, 0));
        }

        for (int i = 0; i < 4 && !services.isEmpty(); i++) {
            final Service service = takePreferred(services);
            HttpUrl serviceOrigin;
            try {
                // Each target host is normalized again and skipped when that yields null or when
                // the URL builder rejects the host or port.
                final String serviceHost = MailAutoconfiguration.normalizeDnsHost(service.host());
                if (serviceHost == null) {
                    continue;
                }
                serviceOrigin = new HttpUrl.Builder()
                        .scheme("https")
                        .host(serviceHost)
                        .port(service.port())
                        .build();
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            // Only an absolute TXT path is used, because a "//" prefix would resolve to another
            // host; the host and port check below also rejects any resolved URL that leaves the
            // service origin.
            final HttpUrl dnsPathUrl = dnsPath.startsWith("/") && !dnsPath.startsWith("//")
                    ? secureUrl(serviceOrigin.resolve(dnsPath))
                    : null;
            if (dnsPathUrl != null
                    && serviceOrigin.host().equals(dnsPathUrl.host())
                    && serviceOrigin.port() == dnsPathUrl.port()) {
                final HttpUrl verified = verify(kind, dnsPathUrl, true, prober);
                if (verified != null) {
                    return verified.toString();
                }
            }

            // The well-known path is not trusted on its own: a 401 from it counts only with a
            // matching DAV header, unless a redirect moved to another path.
            final HttpUrl wellKnownUrl = verify(
                    kind,
                    serviceOrigin.resolve(kind.wellKnownPath()),
                    false,
                    prober
            );
            if (wellKnownUrl != null) {
                return wellKnownUrl.toString();
            }
        }
        return null;
    }

    // Takes a service of the lowest remaining priority, chosen at random by weight.
    private static Service takePreferred(final List<Service> services) {
        // Relies on the caller's ascending priority sort, so index 0 holds the lowest priority and
        // all candidates sit at the front of the list.
        final int priority = services.get(0).priority();
        final List<Service> candidates = services.stream()
                .filter(service -> service.priority() == priority)
                .sorted(Comparator.comparingInt(Service::weight))
                .collect(Collectors.toList());
        final int weightSum = candidates.stream().mapToInt(Service::weight).sum();
        if (weightSum == 0) {
            // When all weights are zero, each candidate is equally likely, and the random index,
            // being below the candidate count, always lands on one of the front entries.
            return services.remove(ThreadLocalRandom.current().nextInt(candidates.size()));
        }
        // The bound includes zero, so a weight-0 entry can still be chosen. With weights 0, 10 and
        // 30 the selector runs from 0 to 40 and the running offsets are 0, 10 and 40: selector 0
        // picks the first, 1 to 10 the second, and 11 to 40 the third.
        int selector = ThreadLocalRandom.current().nextInt(weightSum + 1);
        int offset = 0;
        for (Service candidate : candidates) {
            offset += candidate.weight();
            if (offset >= selector) {
                services.remove(candidate);
                return candidate;
            }
        }
        throw new IllegalStateException("Invalid DNS SRV weights");
    }

    private static HttpUrl verify(
            final Kind kind,
            final HttpUrl first,
            final boolean fromDnsPath,
            final java.util.function.Function<HttpUrl, Reply> prober
    ) {
        HttpUrl current = secureUrl(first);
        boolean trustedPath = fromDnsPath;
        // At most four probes are made per starting URL; a redirect with a missing or rejected
        // location ends the loop with null.
        for (int redirect = 0; redirect < 4 && current != null; redirect++) {
            final Reply reply = prober.apply(current);
            if (reply == null) {
                return null;
            }
            final boolean redirectStatus = List.of(301, 302, 303, 307, 308).contains(reply.status());
            if (redirectStatus) {
                current = reply.location() == null ? null : secureUrl(current.resolve(reply.location()));
                // After a redirect the path counts as trusted unless it points back at the
                // well-known path, so a 401 with Basic on a collection path chosen by the server
                // is accepted without a DAV header.
                trustedPath = current != null && !kind.wellKnownPath().equals(current.encodedPath());
                continue;
            }
            // A 401 offering Basic is accepted only on a trusted path or with the capability,
            // while a 2xx always needs the capability. For CALENDAR, a DAV header "1, 2,
            // calendar-access" is split on commas and matches after trimming.
            final boolean protectedPath = reply.status() == 401 && reply.acceptsBasicAuthentication();
            final boolean davCapability = reply.dav().stream()
                    .flatMap(value -> Arrays.stream(value.split(",")))
                    .anyMatch(value -> kind.capability.equalsIgnoreCase(value.trim()));
            final boolean reachableCollection = reply.status() >= 200
                    && reply.status() < 300
                    && davCapability;
            if ((protectedPath && (trustedPath || davCapability))
                    || reachableCollection) {
                return current.encodedPath().endsWith("/")
                        ? current
                        : current.newBuilder().addPathSegment("").build();
            }
            // Any other status, such as a 404 or a 401 without Basic, ends verification of this
            // URL.
            return null;
        }
        return null;
    }

    /**
     * Returns null for any URL that is not https or that carries user info, a query or a fragment,
     * so a redirect cannot switch to plain HTTP or add credentials or parameters.
     */
    private static HttpUrl secureUrl(final HttpUrl url) {
        return url == null
                || !url.isHttps()
                || !url.username().isEmpty()
                || !url.password().isEmpty()
                || url.query() != null
                || url.fragment() != null
                ? null
                : url;
    }

    private static Reply probe(final HttpUrl url, final long remainingNanos) {
        // Once the deadline has passed no request is made, and verify treats the null as failure.
        if (remainingNanos <= 0) {
            return null;
        }
        final Request request = new Request.Builder()
                .url(url)
                .method("OPTIONS", null)
                .build();
        final Call call = HTTP.newCall(request);
        // The timeout for this call is the smaller of the time left and three seconds.
        call.timeout().timeout(Math.min(remainingNanos, TimeUnit.SECONDS.toNanos(3)), TimeUnit.NANOSECONDS);
        try (Response response = call.execute()) {
            final boolean basic = response.challenges().stream()
                    .anyMatch(challenge -> "Basic".equalsIgnoreCase(challenge.scheme()));
            return new Reply(
                    response.code(),
                    response.header("Location"),
                    response.headers("DAV"),
                    basic
            );
        } catch (IOException ignored) {
            // To verify, network failures and timeouts look the same as a rejected URL.
            return null;
        }
    }
}
