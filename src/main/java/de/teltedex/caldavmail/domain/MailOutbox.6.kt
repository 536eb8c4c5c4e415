package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox(private val mutex: Mutex) {

    internal suspend fun preparedCalendarReply(accountKey: String, operationId: String): OutgoingMail? =
        mutex.withLock {
            // singleOrNull yields null both when no entry matches and when several share the id.
            read().singleOrNull { it.draft.id == calendarReplyMailId(operationId) }?.also {
                // Throws IllegalStateException if the entry belongs to another account, is
                // unprepared, or isn't in "@calendar".
                check(it.draft.accountKey == accountKey && it.prepared && it.draft.remoteMailboxId == "@calendar")
            }
        }

    internal suspend fun releaseCalendarReplyReceipt(accountKey: String, operationId: String) {
        mutex.withLock {
            val items = read()
            items.singleOrNull { it.draft.id == calendarReplyMailId(operationId) }?.also { current ->
                check(current.draft.accountKey == accountKey && current.prepared && current.draft.remoteMailboxId == "@calendar")
                // Without a retained receipt nothing is written, so releasing twice is a no-op.
                if (current.retainCalendarReplyReceipt) {
                    // Receipt-only entries are dropped; others just stop retaining the receipt.
                    val cleanupScheduled = if (current.isCalendarReplyReceiptOnly) items.filterNot { item -> item == current } else items.map { outgoing -> if (outgoing == current) outgoing.copy(retainCalendarReplyReceipt = false) else outgoing }
                    write(cleanupScheduled)
                }
            }
        }
    }

    suspend fun syncDraft(
        id: String,
        account: AccountDraft,
        onSaved: (MailDraft) -> Unit = {}
    ) {
        // Foreground sync.
        syncDraft(id, account, background = false, onSaved = onSaved)
    }

}
