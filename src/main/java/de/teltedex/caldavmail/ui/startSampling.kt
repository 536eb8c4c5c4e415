package de.teltedex.caldavmail.ui

import android.webkit.WebView
import kotlin.jvm.internal.Ref

/**
 * Shows a loaded page once its scale has settled: the WebView's scale is read each frame until
 * two readings agree (at most about ten frames), then the view becomes visible and [onReveal]
 * gets the scale. [started] is shared by the visual state callback and the fallback of
 * revealWebViewAfterStableScale, so sampling runs once. Nothing is shown when [isCurrent] or the
 * view's render state says another document took its place meanwhile.
 */
internal fun startSampling(
    started: Ref.BooleanRef,
    webView: WebView,
    expectedState: HtmlRenderState,
    isCurrent: () -> Boolean,
    onReveal: (Float) -> Unit,
) {
    if (started.element) return
    started.element = true
    fun sample(previous: Float, remaining: Int) {
        webView.postDelayed({
            if (!isCurrent() || webView.tag !== expectedState) return@postDelayed
            @Suppress("DEPRECATION")
            val scale = webView.scale
            if (scale == previous || remaining == 0) {
                if (expectedState.initialScale == 0f) expectedState.initialScale = scale
                expectedState.currentScale = scale
                webView.alpha = 1f
                onReveal(scale)
            } else {
                sample(scale, remaining - 1)
            }
        }, 16)
    }
    sample(Float.NaN, 10)
}
