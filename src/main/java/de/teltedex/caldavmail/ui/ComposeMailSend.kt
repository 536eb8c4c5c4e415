/*
 * Sends a composed mail by queueing it in the outbox and starting delivery. While holding the
 * draftActions mutex, it captures the editor body, builds the current draft and enqueues it,
 * either as a calendar cancellation or as an ordinary draft. The lock yields the draft id, and
 * background sending starts only after the lock is released. Coroutine cancellation is rethrown,
 * other failures set the error state, and sending is reset on every exit.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.text.input.TextFieldValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.calendarCancellationTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("LongMethod")
internal suspend inline fun composeMailSend(
    draftActions: Mutex,
    outbox: MailOutbox,
    activeAccount: AccountDraft,
    messageSender: AccountMessageSender,
    crossinline onSent: (String) -> Unit,
    i18n: MorgaI18n,
    noinline onConfirmCancellation: (suspend (MailDraft, AccountDraft) -> Unit)?,
    bodySnapshot: MailEditorSnapshot,
    body: androidx.compose.runtime.MutableState<MailEditorBody>,
    bodyEdited: androidx.compose.runtime.MutableState<Boolean>,
    edited: androidx.compose.runtime.MutableState<Boolean>,
    initialDraft: MailDraft,
    confirmedDraft: androidx.compose.runtime.MutableState<MailDraft>,
    attachmentMime: androidx.compose.runtime.MutableState<String>,
    senderAccount: androidx.compose.runtime.MutableState<AccountDraft>,
    to: androidx.compose.runtime.MutableState<TextFieldValue>,
    cc: androidx.compose.runtime.MutableState<TextFieldValue>,
    bcc: androidx.compose.runtime.MutableState<TextFieldValue>,
    subject: androidx.compose.runtime.MutableState<TextFieldValue>,
    fromAlias: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
    sending: androidx.compose.runtime.MutableState<Boolean>,
) {
    try {
        // Capturing the body and queueing the draft happen under one lock; sending starts after release.
        val draftId = draftActions.withLock {
            // Runs before currentDraft, which also reads body, so the draft is built from the
            // freshly captured editor content.
            captureBody(bodySnapshot, i18n, body, bodyEdited, edited)
            val draft = currentDraft(
                initialDraft,
                confirmedDraft,
                attachmentMime,
                senderAccount,
                to,
                cc,
                bcc,
                subject,
                body,
                fromAlias,
            )
            val cancellationTarget = draft.calendarCancellationTarget()
            if (cancellationTarget != null) {
                // A cancellation draft without a callback fails here with an
                // IllegalStateException, which the generic catch below turns into the error text.
                val confirm = checkNotNull(onConfirmCancellation) {
                    i18n.text("calendar.cancellation_draft_stale")
                }
                outbox.enqueueCalendarCancellation(
                    draft = draft,
                    account = activeAccount,
                    cancelEvent = {
                        confirm(draft, activeAccount)
                    },
                )
                // The value of the withLock block becomes draftId; this branch yields the draft's
                // own id, and the other yields what enqueueCurrentDraft returns.
                draft.id
            } else {
                // A confirmation callback is only expected for calendar cancellations.
                check(onConfirmCancellation == null)
                // The outbox receives a lambda that rebuilds the draft from the form state, not
                // the draft value built above.
                outbox.enqueueCurrentDraft {
                    currentDraft(
                        initialDraft,
                        confirmedDraft,
                        attachmentMime,
                        senderAccount,
                        to,
                        cc,
                        bcc,
                        subject,
                        body,
                        fromAlias,
                    )
                }
            }
        }
        outbox.sendInBackground(draftId, activeAccount, messageSender)
        onSent(i18n.text("outbox.status.queued"))
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.safeUiError()
    } finally {
        // Resets sending on success, failure and cancellation.
        sending.value = false
    }
}
