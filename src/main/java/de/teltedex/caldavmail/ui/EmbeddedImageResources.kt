/*
 * Rewrites inline base64 image data URIs in HTML into fixed-prefix URLs, and serves those URLs
 * from an in-memory LRU cache or a persistent store. prepare decodes each payload through
 * ensureResource, which caches it and saves it with PersistentRenderedResources. response later
 * resolves the same key from memory first, then from that store. All access to entries and
 * totalBytes happens while holding the object's lock.
 */
package de.teltedex.caldavmail.ui

import android.util.Base64
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

internal object EmbeddedImageResources {
    /**
     * Cap on the summed size of cached images; trimToLimit evicts down to it.
     */
    private const val MaxTotalBytes = 96 * 1024 * 1024
    /**
     * Images read back from the persistent store are re-cached only up to this size; larger ones
     * are still served.
     */
    private const val MaxResponseBytes = 12 * 1024 * 1024
    /**
     * Largest decoded payload that prepare accepts from HTML.
     */
    private const val MaxImageBytes = 96 * 1024 * 1024
    private const val BaseUrl = "https://mail.invalid/_morga_image/"

    // Access-ordered, so the first key is the least recently used one.
    private val entries = LinkedHashMap<String, EmbeddedImageResource>(32, 0.75f, true)
    /**
     * Sum of bytes.size over entries, kept in step with every insert and removal under the lock.
     */
    private var totalBytes = 0

    // Replaces inline base64 image data URIs with cached resource URLs.
    fun prepare(html: String): String {
        var scanFrom = 0
        var copiedUntil = 0
        var rewritten: StringBuilder? = null
        while (scanFrom < html.length) {
            val start = html.indexOf("data:image/", scanFrom, ignoreCase = true)
            if (start < 0) break
            val marker = html.indexOf(";base64,", start, ignoreCase = true)
            // A marker before start+10 (including -1, not found) or beyond 128 chars is not this
            // URI's header, so the scan skips past "data:image/" and goes on. For
            // "data:image/png;base64,", marker is start+14.
            if (marker < start + 10 || marker > start + 128) {
                scanFrom = start + 11
                continue
            }
            val payloadStart = marker + 8
            var payloadEnd = payloadStart
            while (payloadEnd < html.length && html[payloadEnd].isBase64DataCharacter()) payloadEnd++
            if (payloadEnd <= payloadStart) {
                scanFrom = payloadStart
                continue
            }
            // start+5 skips "data:", so the example yields "image/png".
            val mimeType = html.substring(start + 5, marker).lowercase()
            val key = html.embeddedImageKey(start, payloadEnd)
            if (ensureResource(key, mimeType, html, payloadStart, payloadEnd)) {
                // The builder is created lazily, so HTML with no accepted image is returned as the
                // same instance; its initial capacity is capped at 2,000,000.
                val builder = rewritten ?: StringBuilder(html.length.coerceAtMost(2_000_000)).also { rewritten = it }
                builder.append(html, copiedUntil, start)
                builder.append(BaseUrl).append(key)
                // Moving copiedUntil past the payload drops the data URI. If ensureResource fails,
                // copiedUntil stays put and the original URI is copied through later.
                copiedUntil = payloadEnd
            }
            scanFrom = payloadEnd
        }
        return rewritten?.append(html, copiedUntil, html.length)?.toString() ?: return html
    }

    fun response(url: String?): WebResourceResponse? {
        val requestUrl = url ?: return null
        // URLs without the prefix get null, leaving them to other handling.
        if (!requestUrl.startsWith(BaseUrl)) return null
        val key = requestUrl.removePrefix(BaseUrl)
        // With access order, this read also marks the entry as most recently used.
        val resource = synchronized(this) { entries[key] }
        if (resource != null) {
            // Each response gets its own stream, so repeated requests read from the first byte.
            return WebResourceResponse(resource.mimeType, null, ByteArrayInputStream(resource.bytes)).apply {
                responseHeaders = mapOf(
                    "Cache-Control" to "public, max-age=31536000, immutable",
                    "Content-Length" to resource.bytes.size.toString()
                )
            }
        }
        // Falls back to the persistent store when the key is not cached, such as after eviction.
        val persisted = PersistentRenderedResources.openImage(key) ?: return null
        val bytes = runCatching { persisted.input.use { it.readBytes() } }.getOrNull() ?: return null
        if (bytes.isEmpty()) return null
        if (bytes.size <= MaxResponseBytes) {
            synchronized(this) {
                // Re-checked under the lock, so a concurrent insert is not counted twice in
                // totalBytes.
                if (entries[key] == null) {
                    entries[key] = EmbeddedImageResource(persisted.mimeType, bytes)
                    totalBytes += bytes.size
                    trimToLimit()
                }
            }
        }
        return WebResourceResponse(persisted.mimeType, null, ByteArrayInputStream(bytes)).apply {
            responseHeaders = mapOf(
                "Cache-Control" to "public, max-age=31536000, immutable",
                "Content-Length" to bytes.size.toString()
            )
        }
    }

    private fun ensureResource(key: String, mimeType: String, html: String, payloadStart: Int, payloadEnd: Int): Boolean {
        synchronized(this) {
            // A cached key returns true without decoding or saving again.
            if (entries[key] != null) return true
        }
        val payload = html.substring(payloadStart, payloadEnd)
        val bytes = runCatching { Base64.decode(payload, Base64.DEFAULT) }.getOrNull() ?: return false
        if (bytes.isEmpty() || bytes.size > MaxImageBytes) return false
        synchronized(this) {
            if (entries[key] == null) {
                entries[key] = EmbeddedImageResource(mimeType, bytes)
                totalBytes += bytes.size
                trimToLimit()
            }
        }
        // Saved outside the lock. This runs for every successfully decoded payload, even if
        // another thread inserted the key first.
        PersistentRenderedResources.saveImage(key, mimeType, bytes)
        return true
    }

    /**
     * Callers hold the lock. At least one entry is kept, so a single oversized image stays. With
     * 60 MiB (oldest) plus 40 MiB, the 60 MiB entry is evicted.
     */
    private fun trimToLimit() {
        while (totalBytes > MaxTotalBytes && entries.size > 1) {
            val firstKey = entries.keys.firstOrNull() ?: return
            val removed = entries.remove(firstKey) ?: continue
            totalBytes -= removed.bytes.size
        }
    }
}
