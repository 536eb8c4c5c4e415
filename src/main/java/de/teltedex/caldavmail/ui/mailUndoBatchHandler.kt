package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult

/**
 * Binds the fixed undo dependencies so callers pass only request, result and uid; the Boolean
 * returned is offerMailUndo's result unchanged.
 */
private fun mailUndoBatchHandler(
    mailUndo: MailUndoState,
    i18n: MorgaI18n,
    messageActionExecutor: AccountMessageActionExecutor,
    onMailboxMutationSync: (String) -> Unit,
): (MailBatchRequest, MailBatchResult, String) -> Boolean =
    { request, result, uid ->
        offerMailUndo(
            mailUndo,
            i18n,
            messageActionExecutor,
            onMailboxMutationSync,
            request,
            result,
            uid,
        )
    }
