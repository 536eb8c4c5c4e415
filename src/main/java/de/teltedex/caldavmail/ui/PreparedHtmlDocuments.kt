/*
 * Caches sanitized email HTML documents in memory, backed by a persistent store. prepare checks
 * memory, then the store, and builds a new document only when both miss; it then writes the result
 * to both. get checks memory only.
 */
package de.teltedex.caldavmail.ui

internal object PreparedHtmlDocuments {
    /**
     * The true flag orders entries by access, so adding a 129th entry evicts the least recently
     * used one.
     */
    private val entries = object : LinkedHashMap<String, String>(128, 0.75F, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, String>,
        ): Boolean = size > 128
    }

    fun get(
        html: String,
        allowExternalImages: Boolean,
        scalableWideLayout: Boolean = true,
    ): String? {
        val key = documentKey(html, allowExternalImages, scalableWideLayout)
        return synchronized(this) { entries[key] }
    }

    fun prepare(
        html: String,
        allowExternalImages: Boolean,
        scalableWideLayout: Boolean = true,
    ): String {
        val key = documentKey(html, allowExternalImages, scalableWideLayout)
        synchronized(this) { entries[key] }?.let { return it }
        PersistentRenderedResources.loadDocument(key)?.let { persisted ->
            synchronized(this) { entries[key] = persisted }
            return persisted
        }
        val embedded = EmbeddedImageResources.prepare(html)
        val document = safeEmailHtmlDocument(
            embedded,
            allowExternalImages,
            scalableWideLayout,
            scalableWideLayout,
        )
        synchronized(this) { entries[key] = document }
        PersistentRenderedResources.saveDocument(key, document)
        return document
    }
}
