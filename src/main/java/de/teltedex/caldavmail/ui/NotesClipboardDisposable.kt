/*
 * On effect disposal, clears the clipboard source's export and snapshot hooks; a null source does
 * nothing.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NotesClipboardDisposable(
    private val clipboardSource: NotesClipboardSource?,
) : DisposableEffectResult {
    override fun dispose() {
        clipboardSource?.exportHtml = null
        clipboardSource?.snapshotElements = null
    }
}
