package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MailOutbox(
    private val drafts: AccountMailDraftRepository
) {
    private val mutex = Mutex()

    private suspend fun completeSentCopyAfterDraftSync(
        id: String,
        account: AccountDraft,
        draftRemoved: Boolean,
        deferImapFailure: Boolean
    ) {
        // The lock covers only the lookup, so the IMAP calls below run without holding it.
        val item = mutex.withLock {
            read().firstOrNull {
                it.draft.id == id && it.draft.accountKey == account.accountKey() && it.state == OutgoingMailState.SENT
            }
        } ?: return
        if (!item.canStoreSentCopy) return
        try {
            drafts.appendSent(account, item.draft.encodedMime)
            if (!draftRemoved && item.draft.remoteMailboxId != "@calendar") drafts.remove(account, item.draft)
            // Once the copy is appended, the record is finished even if cancellation arrives now.
            withContext(NonCancellable) {
                finishSentCopyRecord(id, account.accountKey())
            }
        } catch (cancellation: CancellationException) {
            // Cancellation always propagates, even when IMAP failures are deferred.
            throw cancellation
        } catch (exception: Exception) {
            // IMAP failures are only swallowed when the caller asked to defer them.
            if (!deferImapFailure) throw exception
        }
    }

}
