package de.teltedex.caldavmail.ui

import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * Sets the loaded page's header spacer (withStaticReaderHeaderMetrics) to the native header's
 * laid-out [height] in pixels, once the header's real height is known. JavaScript is switched on
 * for this one script only, as for the image patch. [afterApplied] runs when the page took the
 * height, unless [shouldApplyVersion] says the holder shows another document by then or the
 * WebView carries another render state.
 */
internal fun synchronizeReaderHeaderSpacer(
    webView: WebView,
    height: Int,
    density: Float,
    renderState: HtmlRenderState,
    shouldApplyVersion: () -> Boolean,
    afterApplied: () -> Unit,
) {
    if (!shouldApplyVersion() || webView.tag !== renderState) return
    val heightDp = height / density.coerceAtLeast(.1f)
    val script = "(function(){var s=document.getElementById('$READER_HEADER_SPACER_ID');" +
        "if(!s)return false;s.style.height='${"%.1f".format(java.util.Locale.ROOT, heightDp)}px';return true;})()"
    webView.settings.javaScriptEnabled = true
    webView.evaluateJavascript(
        script,
        ValueCallback {
            if (webView.tag !== renderState) return@ValueCallback
            webView.settings.javaScriptEnabled = false
            if (shouldApplyVersion()) afterApplied()
        },
    )
}
