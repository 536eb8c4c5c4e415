package de.teltedex.caldavmail.ui

import android.webkit.WebView
import de.teltedex.caldavmail.domain.NoteElement
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Reads the editor's elements right now: pending edits are flushed in the page first, so a
 * snapshot taken before a workspace action includes the last keystrokes. Null when the page has no
 * change pending.
 */
internal suspend fun WebView.evaluateNotesEditorElementsSync(): List<NoteElement>? {
    val result = suspendCancellableCoroutine { continuation ->
        evaluateJavascript(notesEditorSnapshotScript) { value ->
            if (continuation.isActive) continuation.resume(value)
        }
    }
    return notesClipboardHtmlResult(result)?.let(::notesParseElements)
}
