package de.teltedex.caldavmail.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MailOutbox {
    private val mutex = Mutex()

    // Stores the draft, then swaps its outbox entry for a copy under a new id.
    internal suspend fun forkConflictedDraft(draft: MailDraft): MailDraft = withContext(NonCancellable) {
        // Runs under NonCancellable, so cancelling the caller cannot stop the work between staging
        // and the swap.
        stage(draft)
        flushDrafts()
        mutex.withLock {
            val copy = draft.copy(
                id = newCalendarRecordId(),
                remoteHref = "",
                etag = "",
                localModifiedAtEpochMillis = 0L,
            )
            val items = read()
            // Fails with IllegalStateException unless this exact draft is still queued in DRAFT
            // state after the flush.
            check(
                items.any {
                    it.draft == draft && it.state == OutgoingMailState.DRAFT
                },
            )
            write(
                items.map {
                    if (it.draft.id == draft.id) {
                        OutgoingMail(
                            draft = copy,
                            state = OutgoingMailState.DRAFT,
                        )
                    } else {
                        it
                    }
                },
            )
            copy
        }
    }
}
