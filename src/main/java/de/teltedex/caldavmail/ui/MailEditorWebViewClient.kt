/*
 * Runs the editor page's load sequence in a WebView and reports the outcome through shared Compose
 * state. When the page finishes loading, it injects the initial body and enabled state, can attach
 * focus listeners that call the NotesBridge object, and checks the script's result. The editor is
 * marked ready only after that check passes and the page has drawn a frame. Main-frame load errors
 * and a lost render process set the failure flag. Every step is skipped once the editor is
 * inactive or has failed.
 */
package de.teltedex.caldavmail.ui

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class MailEditorWebViewClient(
    private val startBeforePrefill: Boolean,
    private val fitToContainer: Boolean,
    private val active: MutableState<Boolean>,
    private val ready: MutableState<Boolean>,
    private val currentEnabled: State<Boolean>,
    private val currentBody: State<MailEditorBody>,
    private val scope: CoroutineScope,
    private val failed: MutableState<Boolean>,
    private val appliedEnabled: MutableState<Boolean>,
) : WebViewClient() {
    // The editor page never navigates anywhere.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

    override fun onPageFinished(view: WebView, url: String) {
        // Setup runs once: a later page finish after the editor is ready, or any finish after
        // deactivation, does nothing.
        if (!active.value || ready.value) return
        val initialEnabled = currentEnabled.value
        val load = mailEditorLoad(currentBody.value, initialEnabled, startBeforePrefill)
        // Focus listeners are attached only in fit-to-container mode; otherwise an empty string is
        // spliced into the script.
        val focusScript = if (fitToContainer) {
            """
                                const field = document.querySelector('.ql-editor');
                                field?.addEventListener('focus', () => window.NotesBridge.editorFocus(true));
                                field?.addEventListener('blur', () => window.NotesBridge.editorFocus(false));
                            """
        } else {
            ""
        }
        view.evaluateJavascript(
            (
                """
                                (() => {
                                    $load
                                    $focusScript
                                    const editor = document.querySelector('.ql-editor');
                                    return editor?.isContentEditable === $initialEnabled;
                                })()
                            """
                ).trimIndent(),
        ) { result ->
            if (!active.value || failed.value || !scope.isActive) return@evaluateJavascript
            // The script answers "true" only when the editor's editability matches the requested
            // state; anything else, including a missing editor element, fails the load.
            if (result != "true") {
                failed.value = true
                return@evaluateJavascript
            }
            // Only mark the editor ready once the prefilled content has actually been drawn.
            view.postVisualStateCallback(
                0,
                object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        if (!active.value || failed.value || !scope.isActive) return
                        // Stores the enabled state the page was actually loaded with, next to the
                        // ready flag.
                        appliedEnabled.value = initialEnabled
                        ready.value = true
                        view.invalidate()
                    }
                },
            )
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (active.value && request.isForMainFrame) {
            failed.value = true
        }
    }

    /**
     * Returning true keeps the app process alive, and clearing the active flag stops any pending
     * callback from touching the dead WebView.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        active.value = false
        failed.value = true
        return true
    }
}
