/*
 * Copies a note document's link to the clipboard and records the result in three Compose state
 * flags that the UI reads.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.NoteDocument

import java.util.concurrent.CancellationException

private class CopyLinkTask(
    private val target: NoteDocument,
    private val link: String,
    private val linkCopied: MutableState<Boolean>,
    private val linkCopyFailed: MutableState<Boolean>,
    private val copying: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Cancellation is rethrown instead of being reported as a failure, so the coroutine stops,
        // and finally still clears copying.
        try {
            copyNotesToClipboard(target.title, link, null)
            linkCopyFailed.value = false
            linkCopied.value = true
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // Each branch sets both flags, so at most one of them reads true afterward.
            linkCopied.value = false
            linkCopyFailed.value = true
        } finally { copying.value = false }
    }
}
