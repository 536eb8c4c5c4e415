/*
 * Android helpers for the notes editor WebView. They load the bundled editor assets, run scripts
 * and suspend until the callback returns, and turn editor payloads into note element lists.
 * readWebViewNoteChange pulls pending edits from the page, but only once it is ready and the
 * editor is active. applyNoteChange parses an edit the page pushed, stores it in the rendered
 * state, then calls the latest change callback, and it sends any failure to the error callback.
 */
package de.teltedex.caldavmail.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * This maps each asset name to its text under assets/notes-editor; a missing asset makes open
 * throw.
 */
internal fun loadNotesEditorAssets(context: Context): Map<String, String> =
    notesEditorAssetNames.associateWith { name ->
        context.assets.open("notes-editor/$name").bufferedReader().use { it.readText() }
    }

internal suspend fun evaluateClipboardHtml(webView: WebView, imageLabel: String): String? =
    suspendCancellableCoroutine { continuation ->
        webView.evaluateJavascript(notesClipboardScript(imageLabel)) { result ->
            if (continuation.isActive) continuation.resume(notesClipboardHtmlResult(result))
        }
    }

private suspend fun readWebViewNoteChange(
    webView: WebView?,
    rendered: NotesWebViewState,
    active: MutableState<Boolean>,
    editorId: String,
    latestNote: State<NoteDocument>,
): List<NoteElement>? {
    if (webView == null || !rendered.ready || !active.value) return null
    val result = suspendCancellableCoroutine<String> { continuation ->
        webView.evaluateJavascript("(() => { window.morgaRich?.flushChanges(); return window.morgaPendingNoteChange ?? null; })()") { value ->
            if (continuation.isActive) continuation.resume(value)
        }
    }
    // The raw script result is decoded first; a null result means no change.
    return notesClipboardHtmlResult(result)?.let { html ->
        notesEditorChange(latestNote.value, editorId, html)
    }
}

private fun applyNoteChange(
    isReader: Boolean,
    id: String,
    editorId: String,
    payload: String,
    rendered: NotesWebViewState,
    active: MutableState<Boolean>,
    latestNote: State<NoteDocument>,
    latestChange: State<(List<NoteElement>) -> Unit>,
    latestError: State<(String) -> Unit>,
) {
    // This ignores reader mode, payloads for another editor, and payloads that arrive after the
    // note changed.
    if (!active.value || isReader || id != editorId || latestNote.value.id != editorId) return
    try {
        val parsed = notesEditorChange(latestNote.value, id, payload)
        // The rendered state is updated before the callback, so it matches the page even if the
        // callback throws.
        rendered.elements = parsed
        latestChange.value(parsed)
    } catch (failure: Exception) {
        latestError.value(safeUiError(failure))
    }
}
