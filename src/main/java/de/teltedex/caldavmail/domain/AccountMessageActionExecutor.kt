/*
 * Declares the operations on one message, found by mailbox ID and UID in a given account, that
 * return a MessageActionResult and take the UID validity the caller expects. Implementations must
 * supply execute, setRead and transfer. The interface gives default bodies for undoTransfer and
 * batch.
 */
package de.teltedex.caldavmail.domain

interface AccountMessageActionExecutor {
    suspend fun execute(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        action: MailSwipeAction,
        expectedUidValidity: Long,
    ): MessageActionResult

    suspend fun setRead(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        read: Boolean,
        expectedUidValidity: Long,
    ): MessageActionResult

    suspend fun transfer(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        targetMailboxId: String,
        move: Boolean,
        expectedUidValidity: Long,
    ): MessageActionResult

    suspend fun undoTransfer(
        account: AccountDraft,
        target: MailTransferTarget,
        sourceMailboxId: String,
        sourceUidValidity: Long,
        removeCopy: Boolean,
    ) {
        // Undo has no default: any implementation that does not override it throws on every call.
        throw UnsupportedOperationException()
    }

    /**
     * The default passes the request, together with this executor itself, to
     * executeMailBatchSequentially.
     */
    suspend fun batch(
        account: AccountDraft,
        request: MailBatchRequest,
    ): MailBatchResult = executeMailBatchSequentially(account, request, this)
}
