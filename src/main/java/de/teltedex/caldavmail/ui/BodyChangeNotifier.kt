/*
 * Forwards the edited plain text and HTML to the current change callback, but only while the
 * editor is active and ready.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun notifyBodyChange(
    text: String,
    html: String,
    active: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    change: State<(MailEditorBody) -> Unit>,
) {
    if (active.value && ready.value) change.value(MailEditorBody(text, html))
}
