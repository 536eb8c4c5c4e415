/*
 * Builds a mail draft from the compose screen's current field states and hands it to the pop-out
 * callback, while holding a mutex shared with other draft actions. Failures other than
 * cancellation are shown through the error state. The opening-window flag is cleared however the
 * call ends.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ComposeMailSubmitAction(
    private val draftActions: Mutex,
    private val onPopOut: (MailDraft, AccountDraft, MailDraft?) -> Unit,
    private val bodySnapshot: MailEditorSnapshot,
    private val i18n: MorgaI18n,
    private val body: MutableState<MailEditorBody>,
    private val bodyEdited: MutableState<Boolean>,
    private val edited: MutableState<Boolean>,
    private val initialDraft: MailDraft?,
    private val confirmedDraft: MutableState<MailDraft?>,
    private val attachmentMime: MutableState<String>,
    private val senderAccount: MutableState<AccountDraft>,
    private val to: MutableState<TextFieldValue>,
    private val cc: MutableState<TextFieldValue>,
    private val bcc: MutableState<TextFieldValue>,
    private val subject: MutableState<TextFieldValue>,
    private val fromAlias: MutableState<String>,
    private val primaryTemplate: MutableState<MailDraft?>,
    private val error: MutableState<String?>,
    private val openingWindow: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            // Holding draftActions keeps body capture and draft assembly from interleaving with
            // other holders of the same mutex, so the draft comes from one consistent snapshot.
            draftActions.withLock {
                // The editor snapshot is captured into body first because currentDraft below reads
                // body; reversing the order could build the draft from stale content.
                captureBody(bodySnapshot, i18n, body, bodyEdited, edited)
                val draft = currentDraft(
                    initialDraft = initialDraft,
                    confirmedDraft = confirmedDraft,
                    attachmentMime = attachmentMime,
                    senderAccount = senderAccount,
                    to = to,
                    cc = cc,
                    bcc = bcc,
                    subject = subject,
                    body = body,
                    fromAlias = fromAlias,
                )
                val account = senderAccount.value
                val template = primaryTemplate.value
                // When bodyEdited is true the third argument is null; otherwise it is the
                // primaryTemplate value read just above.
                onPopOut(draft, account, if (bodyEdited.value) null else template)
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being turned into a UI error by the generic handler below.
            throw exception
        } catch (exception: Exception) {
            error.value = safeUiError(exception)
        } finally {
            // Resetting in finally clears the flag on success, on a reported error and on
            // cancellation alike.
            openingWindow.value = false
        }
    }
}
