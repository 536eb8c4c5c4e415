/*
 * Copies or moves one previewed message to a target mailbox. It then records the folder, builds a
 * localized summary, offers undo, and calls the removal and sync callbacks. Ordinary failures
 * become user-facing feedback, and cancellation propagates.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.mailboxPathLabel

internal suspend fun transferMessage(
    executor: AccountMessageActionExecutor,
    account: AccountDraft,
    mail: PreviewMail,
    target: Mailbox,
    move: Boolean,
    onTransferFolderUsed: (String) -> Unit,
    i18n: MorgaI18n,
    onMessageRemoved: (String) -> Unit,
    onMailboxMutationSync: (String) -> Unit,
    onUndoAvailable: (MailBatchRequest, MailBatchResult, String) -> Boolean,
    commandFeedback: MutableState<String?>,
    commandBusy: MutableState<Boolean>
) {
    try {
        val result = executor.transfer(
            account,
            mail.mailboxId.orEmpty(),
            mail.id,
            target.id,
            move,
            mail.uidValidity
        )

        // A move the server does not report as removed throws here, before any callback runs, and
        // ends in the error feedback.
        check(!move || result.removed) {
            "Der Server hat das Entfernen aus dem Quellordner nicht bestätigt."
        }

        onTransferFolderUsed(target.id)

        val summary = i18n.text(
            if (move) "mail.moved" else "mail.copied",
            mapOf("folder" to mailboxPathLabel(target))
        )

        val undoSet = offerReaderUndo(
            account,
            mail,
            onUndoAvailable,
            if (move) MailBatchAction.MOVE else MailBatchAction.COPY,
            result,
            summary
        )

        // When an undo is offered, it carries the summary instead of the feedback line.
        commandFeedback.value = if (undoSet) null else summary

        // Only a move reports the message as removed, because a copy leaves the source intact.
        if (move) {
            onMessageRemoved(mail.id)
        }

        onMailboxMutationSync(accountKey(account))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        commandFeedback.value = safeUiError(error)
    } finally {
        // Clears the busy flag on success, failure and cancellation alike.
        commandBusy.value = false
    }
}
