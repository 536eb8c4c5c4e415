/*
 * Releases the pinned handle, if one was given, when the disposable effect is disposed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.layout.PinnableContainer

private class SettingsDisclosureDisposable(
    private val handle: PinnableContainer.PinnedHandle?,
) : DisposableEffectResult {
    override fun dispose() {
        handle?.release()
    }
}
