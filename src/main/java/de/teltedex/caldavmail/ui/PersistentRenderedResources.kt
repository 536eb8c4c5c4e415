/*
 * Caches rendered documents and embedded images in a persistent store keyed by caller strings,
 * catching every storage failure so callers only see null, false or nothing. A document is written
 * once per key, and trimToSize is called with a 256 MiB limit after each new write. Images are
 * saved through AndroidStorageEnvironment and read back by parsing a length-prefixed MIME header.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AndroidStorageEnvironment
import de.teltedex.caldavmail.protocol.EncryptedBlobStore

import java.io.ByteArrayInputStream

internal object PersistentRenderedResources {
    private const val MAX_PERSISTENT_RENDER_BYTES = 256L * 1024L * 1024L

    private val store by lazy { AndroidStorageEnvironment.renderStore() }

    fun loadDocument(key: String): String? = runCatching {
        store.read(documentName(key))?.toString(Charsets.UTF_8)
    }.getOrNull()

    fun saveDocument(key: String, document: String) {
        runCatching {
            val name = documentName(key)
            // An existing entry is never overwritten, so the first rendering for a key is kept and
            // no trim runs; this return leaves saveDocument itself because runCatching is inline.
            if (store.exists(name)) return
            store.write(name, document.toByteArray(Charsets.UTF_8))
            store.trimToSize(MAX_PERSISTENT_RENDER_BYTES)
        }
    }

    fun hasImage(key: String): Boolean = runCatching {
        store.exists(imageName(key))
    }.getOrDefault(false)

    // Stored layout: one length byte, the ASCII MIME type, then the image bytes.
    fun openImage(key: String): EmbeddedImageStream? = runCatching {
        val container = store.read(imageName(key), 32 * 1024 * 1024) ?: return@runCatching null
        val input = container.inputStream()
        val mimeLength = input.read()
        // An empty container makes read return -1, and a zero length gives no MIME type; both are
        // rejected.
        if (mimeLength !in 1..255) {
            input.close()
            return@runCatching null
        }
        val mimeBytes = ByteArray(mimeLength)
        var offset = 0
        // A single read may return fewer bytes than asked, so the loop repeats until the MIME type
        // is complete or the stream ends.
        while (offset < mimeBytes.size) {
            val read = input.read(mimeBytes, offset, mimeBytes.size - offset)
            if (read < 0) {
                input.close(); return@runCatching null
            }
            offset += read
        }
        // The stream is left open, positioned at the first image byte, so the caller must close
        // it.
        EmbeddedImageStream(mimeBytes.toString(Charsets.US_ASCII), input)
    }.getOrNull()

    fun saveImage(key: String, mimeType: String, bytes: ByteArray) = runCatching {
        AndroidStorageEnvironment.saveRenderImage(key, mimeType, bytes)
    }.getOrElse {}

    /**
     * Colons become dashes, so key "a:b" is stored as "doc-a-b".
     */
    private fun documentName(key: String): String = "doc-${key.replace(':', '-')}"

    private fun imageName(key: String): String = "img-v2-$key"
}
