/*
 * Dispose result running the unregister callback; a null callback does nothing.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

private class UnregisterOnDispose(
    private val unregister: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        unregister?.invoke()
    }
}
