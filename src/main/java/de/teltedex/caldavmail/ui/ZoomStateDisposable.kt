/*
 * When the Compose effect leaves composition, reports zoom as inactive through the callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

private class ZoomStateDisposable(
    private val onZoomStateChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onZoomStateChanged(false)
    }
}
