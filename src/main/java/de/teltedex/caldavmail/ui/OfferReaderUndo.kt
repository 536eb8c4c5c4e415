package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailBatchAction
import de.teltedex.caldavmail.domain.MailBatchRequest
import de.teltedex.caldavmail.domain.MailBatchResult
import de.teltedex.caldavmail.domain.MessageActionResult
import de.teltedex.caldavmail.domain.accountKey

/**
 * The reader acts on one message; this turns that action into the one-message batch the list's
 * undo handler takes, so both offer undo the same way. Returns whether an undo was offered.
 */
internal fun offerReaderUndo(
    account: AccountDraft,
    mail: PreviewMail,
    onUndoAvailable: (MailBatchRequest, MailBatchResult, String) -> Boolean,
    action: MailBatchAction,
    result: MessageActionResult,
    message: String,
): Boolean {
    val target = result.transferTarget ?: return false
    val request = MailBatchRequest(
        accountKey = accountKey(account),
        sourceMailboxId = mail.mailboxId.orEmpty(),
        messageIds = setOf(mail.id),
        action = action,
        sourceUidValidity = mail.uidValidity,
        targetMailboxId = target.mailboxId,
    )
    return onUndoAvailable(request, MailBatchResult(setOf(mail.id), emptySet(), null, transferTargets = mapOf(mail.id to target)), message)
}
