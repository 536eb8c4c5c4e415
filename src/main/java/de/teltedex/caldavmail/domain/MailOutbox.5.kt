package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox internal constructor(
    private val drafts: AccountMailDraftRepository,
) {
    /**
     * Serializes each read-then-write so concurrent enqueues cannot overwrite each other's
     * entries.
     */
    private val mutex = Mutex()
    suspend fun enqueuePrepared(drafts: List<MailDraft>) = mutex.withLock {
        require(drafts.isNotEmpty() && drafts.all { it.encodedMime.isNotBlank() && it.accountKey.isNotBlank() })
        val ids = drafts.map { it.id }.toSet()
        // Duplicate ids within one batch fail here.
        check(ids.size == drafts.size)
        // All-or-nothing: if any id is already queued, the check throws before write, so no part
        // of the batch is stored.
        val current = read(); check(current.none { it.draft.id in ids }); write(current + drafts.map { OutgoingMail(it, OutgoingMailState.QUEUED, true) })
    }

    // Queues a prepared calendar reply unless one with the same id is already queued;
    // returns the state of the existing entry, or null when a new entry was written.
    internal suspend fun enqueuePreparedCalendarReplyOnce(
        draft: MailDraft,
        retainReceipt: Boolean = false,
    ): OutgoingMailState? = mutex.withLock {
        require(
            draft.id.startsWith("calendar-reply:") &&
                draft.encodedMime.isNotBlank() &&
                draft.accountKey.isNotBlank() &&
                draft.remoteMailboxId == "@calendar",
        )
        val current = read()
        // More than one stored entry with this id fails the check.
        val existing = current.filter { it.draft.id == draft.id }.also { check(it.size <= 1) }.singleOrNull()
        if (existing != null) {
            check(existing.draft.accountKey == draft.accountKey) {
                "Calendar reply belongs to a different account"
            }
            // A receipt-retaining request only matches an entry that retains one; a request
            // without retention accepts either.
            check(!retainReceipt || existing.retainCalendarReplyReceipt) {
                "Calendar reply has no retained handoff receipt"
            }
            return@withLock existing.state
        }
        write(
            current +
                OutgoingMail(
                    draft,
                    OutgoingMailState.QUEUED,
                    true,
                    retainReceipt,
                ),
        )
        null
    }
}
