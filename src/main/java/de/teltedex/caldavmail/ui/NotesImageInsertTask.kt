/*
 * Fetches an image for a notes WebView editor and inserts it by script, while a shared busy flag
 * keeps other requests on the same flag from starting. The conditions are checked before the
 * suspending fetch and again after it. Ordinary failures go to the error callback, while
 * cancellation propagates.
 */
package de.teltedex.caldavmail.ui

import android.webkit.WebView

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.NoteDocument

import java.util.concurrent.CancellationException

internal class NotesImageInsertTask(
    private val source: String,
    private val clipboardEmpty: String,
    private val editorId: String,
    private val view: WebView,
    private val index: String,
    private val active: MutableState<Boolean>,
    private val latestEnabled: State<Boolean>,
    private val imageRequestBusy: MutableState<Boolean>,
    private val latestNote: State<NoteDocument>,
    private val latestError: State<(String) -> Unit>,
) {
    suspend fun run() {
        if (
            !active.value ||
            !latestEnabled.value ||
            imageRequestBusy.value
        ) {
            return
        }
        imageRequestBusy.value = true
        try {
            val image = notesImageToInsert(source, clipboardEmpty)
            // Rechecked after the suspend because the editor may have been deactivated, disabled
            // or switched to another note meanwhile; a null image inserts nothing.
            if (
                active.value &&
                latestEnabled.value &&
                latestNote.value.id == editorId &&
                image != null
            ) {
                view.evaluateJavascript(notesImageInsertScript(image, index), null)
            }
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a UI error.
            throw error
        } catch (error: Exception) {
            if (active.value) {
                latestError.value(error.safeUiError())
            }
        } finally {
            // Cleared in finally so a failed or cancelled request cannot leave the flag stuck on.
            imageRequestBusy.value = false
        }
    }
}
