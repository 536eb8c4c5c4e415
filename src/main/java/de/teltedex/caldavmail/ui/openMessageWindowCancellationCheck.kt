/*
 * Wraps offerMailUndo in a three-argument callback that holds the undo state, texts, executor and
 * sync hook. Batch code then passes only the request, result and uid, and gets back
 * offerMailUndo's Boolean.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.calendarCancellationTarget
import de.teltedex.caldavmail.domain.defaultMailDraftRepository

import java.util.concurrent.CancellationException

private suspend fun openMessageWindowCancellationCheck(
    windowAccount: AccountDraft,
    opened: PreviewMail,
    onOpenCancellationDraft: (MailDraft) -> Unit,
    close: () -> Unit,
    replyDraft: MutableState<MailDraft?>,
    windowError: MutableState<String?>,
) {
    try {
        val repository = defaultMailDraftRepository()
        // A message without a mailbox id is looked up with an empty mailbox string.
        val draft = repository.load(windowAccount, opened.mailboxId.orEmpty(), opened.id, opened.uidValidity)
        // A draft already opened in the meantime wins.
        if (replyDraft.value != null) return
        // A calendar cancellation draft is handed to the caller and the window closes. It never
        // becomes the reply draft.
        if (draft.calendarCancellationTarget() != null) {
            onOpenCancellationDraft(draft)
            close()
            return
        }
        replyDraft.value = draft
    } catch (e: CancellationException) {
        // Coroutine cancellation is rethrown so that it is not shown as a window error.
        throw e
    } catch (e: Exception) {
        // Any other failure is shown in the window through safeUiError instead of propagating.
        windowError.value = safeUiError(e)
    }
}
