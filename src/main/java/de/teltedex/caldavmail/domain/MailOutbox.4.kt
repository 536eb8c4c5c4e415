package de.teltedex.caldavmail.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MailOutbox(
    private val drafts: AccountMailDraftRepository,
) {
    private val mutex = Mutex()
    private val draftSyncMutex = Mutex()

    internal suspend fun enqueueCalendarCancellation(
        draft: MailDraft,
        account: AccountDraft,
        cancelEvent: suspend () -> Unit,
    ) {
        draftSyncMutex.withLock {
            require(draft.accountKey == accountKey(account))
            stage(draft)
            flushDrafts()
            // Locks are always taken as draftSyncMutex, then mutex.
            val saved = mutex.withLock {
                // Throws unless exactly one entry with this id is still in DRAFT state after the
                // flush.
                read().single { it.draft.id == draft.id && it.state == OutgoingMailState.DRAFT }.draft
            }
            val encoded = drafts.prepare(account, saved)
            // A blank encoding throws here, so cancelEvent never runs without a prepared mail.
            require(encoded.isNotBlank())
            // The cancellation must finish even if the caller is cancelled meanwhile.
            withContext(NonCancellable) {
                cancelEvent()
            }
        }
    }

    suspend fun enqueuePrepared(draft: MailDraft) {
        enqueuePrepared(listOf(draft))
    }
}
