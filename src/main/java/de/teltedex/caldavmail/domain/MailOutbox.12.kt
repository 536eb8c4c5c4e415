package de.teltedex.caldavmail.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MailOutbox(
) {
    private val draftSyncMutex = Mutex()
    private val sentCopyMutex = Mutex()

    internal suspend fun reassignDraft(
        previous: MailDraft,
        account: AccountDraft,
        replacement: MailDraft,
    ): MailDraft = draftSyncMutex.withLock {
        // Same draft id, and previous must belong to account.
        require(previous.id == replacement.id && previous.accountKey == account.accountKey())
        // The replacement must move to a different, nonblank account and carry no remote mailbox,
        // UID or UID validity.
        require(
            replacement.accountKey.isNotBlank() && previous.accountKey != replacement.accountKey &&
                replacement.remoteMailboxId.isBlank() && replacement.remoteUid.isBlank() &&
                replacement.remoteUidValidity == 0L
        )
        // The reassignment runs to completion even if the caller is cancelled.
        withContext(NonCancellable) { reassignDraftWork(previous, account, replacement) }
    }

    suspend fun completeSentCopy(
        id: String,
        account: AccountDraft,
    ) = completeSentCopy(
        id = id,
        account = account,
        draftRemoved = false,
        deferImapFailure = false,
    )

    private suspend fun completeSentCopy(
        id: String,
        account: AccountDraft,
        draftRemoved: Boolean,
        deferImapFailure: Boolean,
    ) = sentCopyMutex.withLock {
        // Locks are taken as sentCopyMutex, then draftSyncMutex; taking them in the opposite order
        // elsewhere could deadlock against this path.
        draftSyncMutex.withLock {
            completeSentCopyAfterDraftSync(id, account, draftRemoved, deferImapFailure)
        }
    }

}
