package de.teltedex.caldavmail.ui

import android.webkit.WebView

/**
 * Measures the loaded page's content height again after its text zoom or width changed: the
 * height is read each frame until two readings agree, then handed to the render state's
 * onHeightChanged and onLayoutStable. A newer measurement (measurementGeneration) or another
 * document in the view ends an older one.
 */
internal fun WebView.scheduleStableHeightMeasurement() {
    val state = tag as? HtmlRenderState ?: return
    val generation = ++state.measurementGeneration
    fun measure(previous: Int, remaining: Int) {
        postDelayed({
            if (tag !== state || state.measurementGeneration != generation) return@postDelayed
            val height = contentHeight
            if (height == previous || remaining == 0) {
                state.onHeightChanged?.invoke(height)
                state.onLayoutStable?.invoke()
            } else {
                measure(height, remaining - 1)
            }
        }, 32)
    }
    measure(-1, 20)
}
