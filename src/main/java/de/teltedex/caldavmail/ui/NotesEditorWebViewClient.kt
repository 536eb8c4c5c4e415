/*
 * Keeps the notes editor WebView on its own page and fills it with the current note. Every
 * navigation is cancelled, and every request except the main frame gets an empty body. Once the
 * page finishes loading, the client pushes the note in through a script and records what it
 * rendered in the shared NotesWebViewState.
 */
package de.teltedex.caldavmail.ui

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.NoteDocument
import java.io.ByteArrayInputStream

internal class NotesEditorWebViewClient(
    private val editorId: String,
    private val webView: WebView,
    private val rendered: NotesWebViewState,
    private val active: MutableState<Boolean>,
    private val latestNote: State<NoteDocument>,
    private val latestEnabled: State<Boolean>,
) : WebViewClient() {
    /**
     * Returning true for every URL cancels every navigation, so the editor page is never replaced.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // Only the main frame loads normally; every other request gets an empty response.
        if (request?.isForMainFrame == true) return null
        return WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // This skips a page that finishes after the editor went inactive or after the note
        // switched to another editor, so it never loads the wrong note.
        if (!active.value || latestNote.value.id != editorId) return
        val note = latestNote.value
        val writable = latestEnabled.value
        webView.evaluateJavascript(notesEditorLoad(note, writable), null)
        // Only this method sets ready to true, and readWebViewNoteChange returns null until it is
        // set.
        rendered.elements = note.elements
        rendered.writable = writable
        rendered.ready = true
    }
}
