package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult
import java.util.concurrent.CancellationException

/**
 * Offers undo for a finished move, copy or delete: undoing moves each message back from where the
 * server put it (a copy is removed instead), then syncs the account's folders. Only messages whose
 * new place the server reported can come back, so without any there is no offer and false is
 * returned; the caller then shows [label] as plain feedback.
 */
internal fun offerMailUndo(
    mailUndo: MailUndoState,
    i18n: MorgaI18n,
    messageActionExecutor: AccountMessageActionExecutor,
    onMailboxMutationSync: (String) -> Unit,
    request: MailBatchRequest,
    result: MailBatchResult,
    label: String,
): Boolean {
    if (request.action.readValue != null || result.transferTargets.isEmpty()) return false
    val account = mailUndo.findAccount(request.accountKey) ?: return false
    mailUndo.offer(label) {
        try {
            result.transferTargets.values.forEach { target ->
                messageActionExecutor.undoTransfer(
                    account,
                    target,
                    request.sourceMailboxId,
                    request.sourceUidValidity,
                    request.action == MailBatchAction.COPY,
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            mailUndo.report(error.safeUiError(i18n::text))
        } finally {
            onMailboxMutationSync(request.accountKey)
        }
    }
    return true
}
