package de.teltedex.caldavmail.ui

import android.webkit.WebView
import kotlin.jvm.internal.Ref

/**
 * Makes a page visible once the WebView has drawn it (its visual state callback) and its scale
 * has settled (startSampling). A view that draws no frame, e.g. one not attached yet, never
 * reports its visual state: sampling then starts after half a second all the same.
 */
internal fun revealWebViewAfterStableScale(
    webView: WebView,
    renderState: HtmlRenderState,
    shouldReveal: () -> Boolean,
    afterReveal: (Float) -> Unit,
) {
    val started = Ref.BooleanRef()
    val isCurrent = { shouldReveal() && webView.tag === renderState }
    webView.postVisualStateCallback(
        renderState.documentHash.toLong(),
        RevealWebViewVisualStateCallback(started, webView, renderState, isCurrent, afterReveal),
    )
    webView.postDelayed({ startSampling(started, webView, renderState, isCurrent, afterReveal) }, 500)
}
