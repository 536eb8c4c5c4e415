package de.teltedex.caldavmail.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MailOutbox(
    private val drafts: AccountMailDraftRepository,
) {
    private val mutex = Mutex()
    /**
     * Held across the whole discard and taken before mutex; keeping this lock order avoids
     * deadlock.
     */
    private val draftSyncMutex = Mutex()

    // Removes a draft marked for discarding and its outgoing mail under the outbox locks.
    internal suspend fun discardDraftInBackground(
        id: String,
        account: AccountDraft,
    ): Boolean = draftSyncMutex.withLock {
        val pending = mutex.withLock {
            read().firstOrNull { item ->
                item.state == OutgoingMailState.DISCARD_PENDING &&
                    item.draft.id == id &&
                    item.draft.accountKey == account.accountKey()
            }
        } ?: return@withLock false

        // The discard and the outbox cleanup run without cancellation so they complete together.
        withContext(NonCancellable) {
            // Runs without holding mutex.
            drafts.discard(account, pending.draft)
            mutex.withLock {
                // Removes by equality with the snapshot, so an entry changed while mutex was
                // released stays.
                write(read().filterNot { it == pending })
            }
        }
        true
    }

}
