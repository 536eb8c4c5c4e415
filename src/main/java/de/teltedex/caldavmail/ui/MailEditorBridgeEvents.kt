package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/*
 * The rich mail editor's JavaScript bridge reports on a WebView thread; MailTextEditor hands each
 * report to these on the main scope. Reports from an editor that left composition (inactive) or,
 * for text, one that is not ready yet (the initial load echoes its content) are dropped, so a
 * closed editor never overwrites the draft.
 */

/** The editor's focus, which keeps the caret above the keyboard. */
internal suspend fun onBridgeFocus(
    focused: Boolean,
    active: State<Boolean>,
    editorFocused: MutableState<Boolean>,
) {
    if (active.value) editorFocused.value = focused
}

/** A text change: plain text and the HTML it came from; a blank HTML means plain text only. */
internal suspend fun onBridgeText(
    text: String,
    html: String,
    active: State<Boolean>,
    ready: State<Boolean>,
    onChange: State<(MailEditorBody) -> Unit>,
) {
    if (active.value && ready.value) onChange.value(MailEditorBody(text, html.ifBlank { null }))
}
