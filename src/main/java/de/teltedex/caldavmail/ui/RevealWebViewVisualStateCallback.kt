/*
 * When the WebView reports that the requested visual state is ready to draw, hands the stored
 * flag, view, expected state, currency check and reveal callback to startSampling.
 */
package de.teltedex.caldavmail.ui

import android.webkit.WebView
import kotlin.jvm.internal.Ref

internal class RevealWebViewVisualStateCallback(
    private val started: Ref.BooleanRef,
    private val webView: WebView,
    private val expectedState: HtmlRenderState,
    private val isCurrent: () -> Boolean,
    private val onReveal: (Float) -> Unit,
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        startSampling(started, webView, expectedState, isCurrent, onReveal)
    }
}
