/*
 * On effect disposal, marks the editor inactive first so pending tasks see it closed. It then
 * detaches the NotesBridge interface, stops loading, destroys the WebView and drops the reference.
 */
package de.teltedex.caldavmail.ui

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class NotesWebViewDisposable(
    private val active: MutableState<Boolean>,
    private val viewState: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        active.value = false
        viewState.value?.let { view ->
            view.removeJavascriptInterface("NotesBridge")
            view.stopLoading()
            view.destroy()
        }
        viewState.value = null
    }
}
