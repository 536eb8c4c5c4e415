/*
 * Wraps offerMailUndo as a three-argument function value, binding the undo state, i18n, executor
 * and sync callback given at construction, so callers supply only the batch request, its result
 * and the folder id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountMessageActionExecutor
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult

import kotlin.jvm.functions.Function3

private class MailWorkspaceOfferUndoReference(
    private val mailUndo: MailUndoState,
    private val i18n: MorgaI18n,
    private val messageActionExecutor: AccountMessageActionExecutor,
    private val onMailboxMutationSync: (String) -> Unit,
) : Function3<MailBatchRequest, MailBatchResult, String, Boolean> {
    /**
     * Returns offerMailUndo's Boolean result unchanged.
     */
    override fun invoke(
        request: MailBatchRequest,
        result: MailBatchResult,
        folderId: String,
    ): Boolean = offerMailUndo(
        mailUndo,
        i18n,
        messageActionExecutor,
        onMailboxMutationSync,
        request,
        result,
        folderId,
    )
}
