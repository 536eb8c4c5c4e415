/*
 * Opens a link from a notes editor through the Compose UriHandler. This happens only in reader
 * mode, while active and interactive, while the editor's note is still shown, and when
 * isSafeNotesLink accepts the URL.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler

import de.teltedex.caldavmail.domain.NoteDocument

internal class NotesLinkOpenTask(
    private val reader: Boolean,
    private val editorId: String,
    private val url: String,
    private val active: MutableState<Boolean>,
    private val canInteract: State<Boolean>,
    private val latestNote: State<NoteDocument>,
    private val uriHandler: UriHandler,
    private val latestError: State<(String) -> Unit>,
) {
    suspend fun run() {
        if (
            active.value &&
            reader &&
            canInteract.value &&
            latestNote.value.id == editorId &&
            isSafeNotesLink(url)
        ) {
            // Failures from openUri are caught and passed to the latest error callback instead of
            // escaping the coroutine.
            val openError = runCatching { uriHandler.openUri(url) }.exceptionOrNull()
            if (openError != null) {
                latestError.value(openError.safeUiError())
            }
        }
    }
}
