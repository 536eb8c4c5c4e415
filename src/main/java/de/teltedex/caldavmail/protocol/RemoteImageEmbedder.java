/*
 * Rewrites remote image references in message HTML into inline resources. MailImageReferences
 * finds the sources, a URL filter keeps the sender-related or explicitly allowed ones, and the
 * images are fetched in parallel over HTTPS on a shared daemon pool. Each image is deduplicated by
 * SHA-256 and its URL in the HTML is replaced by one built from that digest. The embed overloads
 * all lead to one that computes the byte budget left after existing inline resources and wraps the
 * result in a new MessageContent. Downloads stop at limits on image count, per-image size and
 * total new bytes, and a caller can abort between steps by throwing from checkActive.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

final class RemoteImageEmbedder {
    /**
     * Ceiling for all inline bytes of one message; embed subtracts the existing inline resources
     * from it before passing the rest on as the new-byte budget.
     */
    private static final int MAX_TOTAL_BYTES = 64_000_000;
    /**
     * Enforced inside download and again after every fetch, because a custom ImageFetcher may
     * return larger arrays.
     */
    private static final int MAX_IMAGE_BYTES = 12_000_000;
    /**
     * Counts distinct HTTPS-normalized URLs; sources beyond this many keep their original URLs.
     */
    private static final int MAX_IMAGES = 96;
    /**
     * Used both as the pool size and as the in-flight limit of a single call, so concurrent calls
     * share these threads.
     */
    private static final int PARALLEL_IMAGES = 4;
    static final String EXPLICIT_DOMAIN_MARKER_PREFIX =
            "<!--morga-remote-images:explicit-domain:";
    // Known provider-specific image hosts for organizational senders. A regular subdomain
    // relationship is already allowed, e.g. mail.xing.com -> images.xing.com.
    private static final Map<String, Set<String>> APPROVED_SENDER_IMAGE_DOMAINS = Map.of(
            "xing.com", Set.of("xingcdn.com"),
            "wikifolio.com", Set.of(
                    "wikifolio.imgix.net",
                    "wikifolio-charts.imgix.net",
                    "wikifoliostorage.blob.core.windows.net"),
            "kinoheld.com", Set.of("kinoheld.de"));
    /**
     * Static and shared by every call; daemon threads do not keep the JVM alive while downloads
     * are still running.
     */
    private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(
            PARALLEL_IMAGES,
            runnable -> {
                Thread thread = new Thread(runnable, "MOrga-Mail-Image");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * The call timeout caps the whole exchange, including reading the body, at 15 seconds.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .build();

    private RemoteImageEmbedder() {
    }

    interface ImageUrlFilter {
        boolean allows(String url);
    }

    /**
     * Returning null or throwing both make the image count as failed, so its original URL stays in
     * the HTML.
     */
    interface ImageFetcher {
        ImageData fetch(String url) throws Exception;
    }

    static MessageContent embed(MessageContent content) {
        return embed(content, Collections.emptySet());
    }

    static MessageContent embed(MessageContent content, Set<String> explicitAllowedImageDomains) {
        return embed(content, explicitAllowedImageDomains, true);
    }

    static MessageContent embed(MessageContent content, Set<String> explicitAllowedImageDomains,
            boolean preferSenderRelatedImages) {
        // A null progress consumer means only the final result is produced; the no-op Runnable
        // never aborts.
        return embed(content, explicitAllowedImageDomains, preferSenderRelatedImages, null,
                () -> {
                });
    }

    static MessageContent embed(MessageContent content, Set<String> explicitAllowedImageDomains,
            boolean preferSenderRelatedImages,
            Consumer<MessageContent> progress, Runnable checkActive) {
        String html = content.getHtml();
        // Blank HTML returns the same instance without setting markers or new resources.
        if (html == null || html.isBlank()) {
            return content;
        }

        Set<String> explicitDomains = normalizeDomains(explicitAllowedImageDomains);
        // Sender-related URLs count only when preferSenderRelatedImages is set, while explicit
        // domains always count.
        EmbedResult result = embedHtmlWithResources(
                html,
                RemoteImageEmbedder::download,
                url -> (preferSenderRelatedImages
                                && isSenderRelatedImageUrl(url, content.getSenderAddress()))
                        || isExplicitlyAllowedImageUrl(url, explicitDomains),
                progress == null ? null : partial -> progress.accept(contentWithImages(
                        content, partial, explicitDomains, preferSenderRelatedImages)),
                checkActive,
                (int) Math.max(0, MAX_TOTAL_BYTES - content.getInlineResources().stream()
                        .mapToLong(InlineResource::getSize).sum()));
        return contentWithImages(content, result, explicitDomains, preferSenderRelatedImages);
    }

    private static MessageContent contentWithImages(MessageContent content, EmbedResult result,
            Set<String> explicitDomains, boolean preferSenderRelatedImages) {
        final String senderImageSettingMarker = "<!--morga-remote-images:sender-domain-v5-->";
        String html = result.html;
        // Each marker is appended as an HTML comment only when absent, so embedding the same
        // content again does not duplicate it.
        if (preferSenderRelatedImages && !html.contains(senderImageSettingMarker)) {
            html += senderImageSettingMarker;
        }
        for (String domain : explicitDomains) {
            String marker = EXPLICIT_DOMAIN_MARKER_PREFIX + domain + "-->";
            if (!html.contains(marker)) {
                html += marker;
            }
        }
        // Existing resources come first; with a progress consumer, each partial result carries
        // only the originals plus the single new resource of that step.
        List<InlineResource> resources = new ArrayList<>(content.getInlineResources());
        resources.addAll(result.resources);
        return new MessageContent(
                content.getText(), content.isConvertedFromHtml(), content.isTruncated(),
                content.getAttachments(), resources, content.getInvitation(), html,
                content.getSenderAddress(), content.getRecipientAddresses(), content.getHeaders());
    }

    static String embedHtml(String html, ImageFetcher fetcher) {
        // Allows every URL and uses the full byte budget, ignoring any existing inline resources.
        return embedHtmlWithResources(html, fetcher, url -> true).html;
    }

    static String embedHtmlForSender(String html, String senderAddress, ImageFetcher fetcher) {
        return embedHtmlWithResources(html, fetcher,
                url -> isSenderRelatedImageUrl(url, senderAddress)).html;
    }

    /**
     * HTML attributes may still hold "&amp;", which would break URI parsing. The host matches when
     * it equals the sender's registrable domain or ends in "." plus that domain, so notxing.com
     * does not match xing.com. Unparseable URLs count as not related.
     */
    static boolean isSenderRelatedImageUrl(String url, String senderAddress) {
        String senderDomain = senderDomain(senderAddress);
        // Without a parsable sender address no URL is sender-related.
        if (senderDomain.isEmpty()) {
            return false;
        }
        try {
            String host = new URI(url.replace("&amp;", "&")).getHost();
            if (host == null) {
                return false;
            }
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (normalizedHost.equals(senderDomain) || normalizedHost.endsWith("." + senderDomain)) {
                return true;
            }
            // A host may also match a provider domain listed for the sender's registrable domain,
            // again by exact match or dot-suffix.
            return APPROVED_SENDER_IMAGE_DOMAINS
                    .getOrDefault(senderDomain, Collections.emptySet()).stream()
                    .anyMatch(approvedDomain -> normalizedHost.equals(approvedDomain)
                            || normalizedHost.endsWith("." + approvedDomain));
        } catch (Exception e) {
            return false;
        }
    }

    static boolean isExplicitlyAllowedImageUrl(String url, Set<String> domains) {
        // A null or empty domain set allows nothing, so the embed filter falls back to the sender
        // rule.
        if (domains == null || domains.isEmpty()) {
            return false;
        }
        try {
            String host = new URI(url.replace("&amp;", "&")).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            // The set is normalized again here so callers may pass raw, mixed-case or padded
            // entries; invalid entries are dropped.
            Set<String> normalizedDomains = normalizeDomains(domains);
            for (String domain : normalizedDomains) {
                if (host.equals(domain) || host.endsWith("." + domain)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static Set<String> normalizeDomains(Set<String> domains) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (domains == null) {
            return normalized;
        }
        for (String domain : domains) {
            if (domain == null) {
                continue;
            }
            String value = domain.trim().toLowerCase(Locale.ROOT);
            // Accepts lowercase letters, digits, dots and hyphens without a leading or trailing
            // dot or hyphen, so " Example.COM " becomes "example.com" and "*.example.com" is
            // dropped.
            if (value.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")) {
                normalized.add(value);
            }
        }
        return normalized;
    }

    private static String senderDomain(String senderAddress) {
        if (senderAddress == null) {
            return "";
        }
        String value = senderAddress.trim().toLowerCase(Locale.ROOT);
        int open = value.lastIndexOf('<');
        int close = value.indexOf('>', open + 1);
        if (open >= 0 && close > open) {
            value = value.substring(open + 1, close).trim();
        }
        int at = value.lastIndexOf('@');
        // No "@" or nothing after it gives an empty domain.
        if (at < 0 || at + 1 >= value.length()) {
            return "";
        }
        String[] labels = value.substring(at + 1).split("\\.");
        // A single-label domain or one with empty labels, as in "a@x" or "a@x..com", is rejected.
        if (labels.length < 2 || Arrays.stream(labels).anyMatch(String::isBlank)) {
            return "";
        }
        int registrableLabels = 2;
        // Two-letter top-level domains under a listed second level keep three labels, so
        // "mail.example.co.uk" gives "example.co.uk", while "mail.example.com" gives
        // "example.com".
        if (labels[labels.length - 1].length() == 2 && labels.length >= 3) {
            if (Set.of("ac", "co", "com", "edu", "gov", "net", "org")
                    .contains(labels[labels.length - 2])) {
                registrableLabels = 3;
            }
        }
        return String.join(".", Arrays.copyOfRange(
                labels, labels.length - registrableLabels, labels.length));
    }

    private static EmbedResult embedHtmlWithResources(String html, ImageFetcher fetcher,
            ImageUrlFilter filter) {
        return embedHtmlWithResources(html, fetcher, filter, null, () -> {
        }, MAX_TOTAL_BYTES);
    }

    static String embedHtmlProgressively(String html, ImageFetcher fetcher,
            Consumer<String> progress, Runnable checkActive) {
        // The consumer receives intermediate HTML with unresolved sources cleared, and the
        // returned HTML is the final render.
        return embedHtmlWithResources(html, fetcher, url -> true,
                result -> progress.accept(result.html), checkActive, MAX_TOTAL_BYTES).html;
    }

    private static EmbedResult embedHtmlWithResources(String html, ImageFetcher fetcher,
            ImageUrlFilter filter, Consumer<EmbedResult> progress, Runnable checkActive,
            int maximumNewBytes) {
        // Keys are the HTTPS forms, so http and https variants of one URL are fetched once; values
        // keep the original URL for the fetcher.
        LinkedHashMap<String, String> requestedImages = new LinkedHashMap<>();
        List<MailImageReferences.Source> sources = MailImageReferences.remoteSources(html);
        for (MailImageReferences.Source source : sources) {
            String url = source.url();
            String key = secureImageUrl(url);
            // Once the cap is reached, further distinct URLs are ignored.
            if (filter.allows(url) && requestedImages.size() < MAX_IMAGES) {
                requestedImages.putIfAbsent(key, url);
            }
        }

        LinkedHashMap<String, String> resolvedUrls = new LinkedHashMap<>();
        List<InlineResource> resources = new ArrayList<>();
        LinkedHashSet<String> resourceDigests = new LinkedHashSet<>();
        // A live key view that never shrinks; rendering prefers a resolved URL, so in effect only
        // unresolved sources are cleared while pending.
        Set<String> pendingImages = requestedImages.keySet();
        ExecutorCompletionService<DownloadedImage> downloads =
                new ExecutorCompletionService<>(DOWNLOADS);
        LinkedHashSet<Future<DownloadedImage>> active = new LinkedHashSet<>();
        Iterator<Map.Entry<String, String>> remaining =
                requestedImages.entrySet().iterator();
        // Counts only bytes of newly stored unique images, not repeats of an existing digest.
        int totalBytes = 0;
        try {
            checkActive.run();
            // Sends an initial render with every clearable requested source emptied before any
            // download finishes.
            if (progress != null && !requestedImages.isEmpty()) {
                progress.accept(new EmbedResult(renderImages(
                        html, sources, resolvedUrls, pendingImages), Collections.emptyList()));
            }
            while (remaining.hasNext() || !active.isEmpty()) {
                checkActive.run();
                // Keeps at most PARALLEL_IMAGES tasks in flight and stops submitting once the
                // budget is used up; when that leaves nothing active, the loop ends and the
                // remaining images are never fetched.
                while (remaining.hasNext() && active.size() < PARALLEL_IMAGES
                        && totalBytes < maximumNewBytes) {
                    Map.Entry<String, String> source = remaining.next();
                    active.add(downloads.submit(() -> {
                        try {
                            return new DownloadedImage(source.getKey(),
                                    fetcher.fetch(source.getValue()));
                        } catch (Exception e) {
                            // Fetch failures become null images, so the future itself completes
                            // normally.
                            return new DownloadedImage(source.getKey(), null);
                        }
                    }));
                }
                if (active.isEmpty()) {
                    break;
                }
                // The 100 ms poll makes sure checkActive runs regularly even while a slow download
                // blocks.
                Future<DownloadedImage> finished =
                        downloads.poll(100, TimeUnit.MILLISECONDS);
                if (finished == null) {
                    continue;
                }
                active.remove(finished);
                // Tasks catch Exception, so get only throws here for errors or cancellation.
                DownloadedImage downloaded = finished.get();
                ImageData image = downloaded.image;
                if (image == null || image.bytes.length > MAX_IMAGE_BYTES) {
                    continue;
                }
                String digest = resourceKey(image.bytes);
                // A new digest that would exceed the budget is skipped, for example 3 MB against 8
                // MB used of 10 MB, but repeated bytes cost nothing and are still mapped.
                if (!resourceDigests.contains(digest)
                        && totalBytes + image.bytes.length > maximumNewBytes) {
                    continue;
                }
                // The replacement URL ends in the digest, which is also the id of the
                // InlineResource created below.
                resolvedUrls.put(downloaded.identity,
                        "https://mail.invalid/_morga_image/" + digest);
                if (resourceDigests.add(digest)) {
                    InlineResource resource = new InlineResource(
                            digest, image.mimeType, image.bytes);
                    // With a progress consumer, new resources go out only through progress and the
                    // final result's resource list stays empty.
                    if (progress == null) {
                        resources.add(resource);
                    } else {
                        checkActive.run();
                        progress.accept(new EmbedResult(renderImages(
                                html, sources, resolvedUrls, pendingImages),
                                List.of(resource)));
                    }
                    totalBytes += image.bytes.length;
                } else if (progress != null) {
                    progress.accept(new EmbedResult(renderImages(
                            html, sources, resolvedUrls, pendingImages),
                            Collections.emptyList()));
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into a
            // CancellationException.
            Thread.currentThread().interrupt();
            throw new CancellationException("Image loading interrupted");
        } catch (RuntimeException e) {
            // Lets unchecked exceptions, such as an abort from checkActive, pass unchanged.
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Bilder konnten nicht aufbereitet werden.", e);
        } finally {
            // Cancels and interrupts every task still in flight when the loop exits by abort,
            // break or exception.
            active.forEach(future -> future.cancel(true));
        }
        checkActive.run();

        // The final render passes no pending set, so failed or skipped sources are restored to
        // their original URLs.
        return new EmbedResult(renderImages(html, sources, resolvedUrls, Collections.emptySet()), resources);
    }

    private static String renderImages(String html, List<MailImageReferences.Source> sources,
            Map<String, String> resolvedUrls, Set<String> pendingImages) {
        StringBuilder output = new StringBuilder(html.length());
        int copiedTo = 0;
        for (MailImageReferences.Source source : sources) {
            String identity = secureImageUrl(source.url());
            String resolvedUrl = resolvedUrls.get(identity);
            // A source is emptied only while unresolved, still pending and marked by
            // MailImageReferences as clearable.
            boolean clearPending = resolvedUrl == null && source.canClearWhilePending()
                    && pendingImages.contains(identity);
            if (resolvedUrl == null && !clearPending) {
                continue;
            }
            // Copies the text between sources and swaps only the URL span, which assumes sources
            // come in document order and do not overlap.
            output.append(html, copiedTo, source.start());
            if (resolvedUrl != null) {
                output.append(resolvedUrl);
            }
            copiedTo = source.end();
        }
        return output.append(html, copiedTo, html.length()).toString();
    }

    /**
     * Produces 64 lowercase hex characters of SHA-256, which serve as both deduplication key and
     * resource id.
     */
    private static String resourceKey(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder key = new StringBuilder(digest.length * 2);
        for (byte value : digest) {
            key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return key.toString();
    }

    private static ImageData download(String url) throws IOException {
        Request request = new Request.Builder()
                .url(secureImageUrl(url))
                .header("User-Agent", "MOrga Mail/1.0")
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            ResponseBody body = response.body();
            // An unknown length of -1 passes here; the buffered check below still catches
            // oversized bodies.
            if (body == null || body.contentLength() > MAX_IMAGE_BYTES) {
                return null;
            }
            BufferedSource source = body.source();
            // request returns true when more than MAX_IMAGE_BYTES bytes can be buffered, which
            // rejects the body before it is read in full.
            if (source.request(MAX_IMAGE_BYTES + 1L)) {
                return null;
            }
            byte[] bytes = source.readByteArray();
            if (bytes.length > MAX_IMAGE_BYTES) {
                return null;
            }
            // Keeps only the media type before any parameters, so "Image/PNG; q=1" becomes
            // "image/png".
            String mimeType = body.contentType() == null ? ""
                    : body.contentType().toString().split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            // A non-image or missing type falls back to sniffing, and unknown content yields null.
            if (!mimeType.startsWith("image/")) {
                mimeType = detectedImageMimeType(bytes);
            }
            return mimeType.isEmpty() ? null : new ImageData(mimeType, bytes);
        }
    }

    /**
     * The resource list holds only resources not already sent through progress.
     */
    private static final class EmbedResult {
        final String html;
        final List<InlineResource> resources;

        EmbedResult(String html, List<InlineResource> resources) {
            this.html = html;
            this.resources = resources;
        }
    }

    static final class ImageData {
        final String mimeType;
        final byte[] bytes;

        ImageData(String mimeType, byte[] bytes) {
            this.mimeType = mimeType;
            this.bytes = bytes;
        }
    }

    /**
     * The identity is the HTTPS-normalized key used in requestedImages and resolvedUrls.
     */
    private record DownloadedImage(String identity, ImageData image) {
    }

    static String secureImageUrl(String url) {
        return url.regionMatches(true, 0, "http://", 0, 7)
                ? "https://" + url.substring(7) : url;
    }

    private static String detectedImageMimeType(byte[] bytes) {
        // Compares leading signature bytes; each length check keeps the indexed bytes in range.
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
                && (bytes[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (bytes.length >= 8 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N'
                && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == 'F' && bytes[8] == 'W' && bytes[9] == 'E'
                && bytes[10] == 'B' && bytes[11] == 'P') {
            return "image/webp";
        }
        return "";
    }
}
