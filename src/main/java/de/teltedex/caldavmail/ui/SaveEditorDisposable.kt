package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the window-close save hook when this editor's effect is disposed.
 */
internal class SaveEditorDisposable(
    private val windowClose: NotesWindowClose?,
    private val save: suspend () -> Boolean
) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the hook if it still belongs to this editor.
        if (windowClose != null && windowClose.saveOpenEditor === save) {
            windowClose.saveOpenEditor = null
        }
    }
}
