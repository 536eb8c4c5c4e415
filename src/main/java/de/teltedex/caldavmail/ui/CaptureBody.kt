package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Pulls the rich editor's latest body into the form before a draft is built: the WebView reports
 * edits asynchronously, so text typed just before Send or Attach would otherwise be missing. A
 * changed body marks the form edited; an editor that does not answer stops the action with a
 * message instead of sending stale text.
 */
internal suspend fun captureBody(
    bodySnapshot: MailEditorSnapshot,
    i18n: MorgaI18n,
    body: MutableState<MailEditorBody>,
    bodyEdited: MutableState<Boolean>,
    edited: MutableState<Boolean>,
) {
    val read = bodySnapshot.read ?: return
    val latest = try {
        read()
    } catch (timeout: TimeoutCancellationException) {
        throw IllegalStateException(i18n.text("compose.editor_not_ready"), timeout)
    }
    if (latest != null && latest != body.value) {
        body.value = latest
        bodyEdited.value = true
        edited.value = true
    }
}
