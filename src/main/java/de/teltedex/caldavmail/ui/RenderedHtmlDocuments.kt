/*
 * Reuses rendered HTML WebViews for one owner context, keyed by caller key, viewport width, text
 * zoom and header height. A new owner context destroys every cached view; a reused view reloads
 * only when its document hash changed, and trim then evicts least recently used detached views.
 */
package de.teltedex.caldavmail.ui

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import kotlin.math.roundToInt

/** Caches rendered WebViews for one owner context and drops them all when that context changes. */
private object RenderedHtmlDocuments {
    /**
     * Access-ordered, so iteration runs from least to most recently used, which trim relies on.
     */
    private val entries = object : LinkedHashMap<String, WebView>(12, 0.75f, true) {}
    private var context: Context? = null

    fun obtain(
        ownerContext: Context,
        key: String,
        document: String,
        documentHash: Int,
        textZoomPercent: Int,
        density: Float,
        nativeHeaderHeightDp: Float? = null,
    ): WebView {
        // Compared by identity; cached views are detached from their parents before being
        // destroyed.
        if (context !== ownerContext) {
            entries.values.forEach { existing ->
                (existing.parent as? android.view.ViewGroup)?.removeView(existing)
                existing.destroy()
            }
            entries.clear()
            context = ownerContext
        }
        // Density is floored at 0.1 to avoid dividing by zero; 1080 px at density 2.75 gives about
        // 392.7 dp.
        val viewportWidthDp = ownerContext.resources.displayMetrics.widthPixels / density.coerceAtLeast(0.1f)
        // Tenths of a dp: 56.25 becomes 563, and no header becomes 0.
        val headerTag = nativeHeaderHeightDp?.let { (it * 10f).roundToInt() } ?: 0
        val renderKey = "$key:native-header-v4:${viewportWidthDp.roundToInt()}:$textZoomPercent:$headerTag"
        val staticDocument = document.withStaticReaderHeaderMetrics(
            viewportWidthDp = viewportWidthDp,
            textZoomPercent = textZoomPercent,
            nativeHeaderHeightDp = nativeHeaderHeightDp,
        )
        val view = entries.remove(renderKey) ?: createHtmlWebView(ownerContext).also { created ->
            created.tag = HtmlRenderState(documentHash, density = density)
            // The document owns its typography. Zoom changes only its physical viewport.
            created.settings.textZoom = 100
            created.alpha = 0f
            created.loadDataWithBaseURL("https://mail.invalid/", staticDocument, "text/html", "UTF-8", null)
        }
        entries[renderKey] = view
        val state = view.tag as? HtmlRenderState
        // Same document: only density and zoom are refreshed, skipping a reload.
        if (state?.documentHash == documentHash) {
            state.density = density
            if (view.settings.textZoom != 100) {
                // Reset the text zoom and measure the height again, since the content may reflow.
                view.settings.textZoom = 100
                view.scheduleStableHeightMeasurement()
            }
        } else {
            view.tag = HtmlRenderState(documentHash, density = density)
            view.settings.textZoom = 100
            view.alpha = 0f
            view.loadDataWithBaseURL("https://mail.invalid/", staticDocument, "text/html", "UTF-8", null)
        }
        trim()
        return view
    }

    private fun trim() {
        // Returns early when all older views are attached, so the map can stay above twelve.
        while (entries.size > 12) {
            val newest = entries.values.last()
            val eldest = entries.entries.firstOrNull { it.value.parent == null && it.value !== newest } ?: return
            entries.remove(eldest.key)?.destroy()
        }
    }
}
