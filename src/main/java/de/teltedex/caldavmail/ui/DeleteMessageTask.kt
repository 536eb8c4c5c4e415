/*
 * Deletes one previewed message on the server through the account's action executor. If the server
 * confirms the removal, it offers an undo, reports the deleted id and asks for a mailbox resync.
 * Any failure is shown as a user-facing error and still triggers the resync. Cancellation is
 * passed through, and the busy flag is cleared on every exit.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult
import de.teltedex.caldavmail.domain.MailSwipeAction
import de.teltedex.caldavmail.domain.accountKey

import java.util.concurrent.CancellationException

private suspend fun deleteMessageTask(
    executor: AccountMessageActionExecutor,
    account: AccountDraft,
    mail: PreviewMail,
    i18n: MorgaI18n,
    onMessageDeleted: (String) -> Unit,
    onMailboxMutationSync: (String) -> Unit,
    onUndoAvailable: (MailBatchRequest, MailBatchResult, String) -> Boolean,
    commandFeedback: MutableState<String>,
    commandBusy: MutableState<Boolean>,
) {
    try {
        val result = executor.execute(
            account = account,
            mailboxId = mail.mailboxId.orEmpty(),
            messageUid = mail.id,
            action = MailSwipeAction.DELETE,
            expectedUidValidity = mail.uidValidity,
        )
        // A result not marked as removed counts as a failure: error() throws
        // IllegalStateException, which the generic catch turns into feedback, so no undo is
        // offered.
        if (!result.removed) {
            error("Der Server hat das Entfernen aus dem Quellordner nicht bestätigt.")
        }
        offerReaderUndo(
            account = account,
            mail = mail,
            onUndoAvailable = onUndoAvailable,
            action = MailBatchAction.DELETE,
            result = result,
            message = i18n.text("mail.deleted_count", mapOf("count" to 1)),
        )
        onMessageDeleted(mail.id)
        onMailboxMutationSync(accountKey(account))
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation keeps propagating and is not shown as an error.
        throw error
    } catch (error: Exception) {
        commandFeedback.value = error.safeUiError()
        onMailboxMutationSync(accountKey(account))
    } finally {
        commandBusy.value = false
    }
}
