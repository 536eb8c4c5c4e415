package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox {
        // Guards reads and writes of the durable outbox.
        internal val mutex = Mutex()
    private val flushMutex = Mutex()
    private val pendingDrafts = MutableStateFlow<Map<String, MailDraft>>(emptyMap())

    private suspend fun finishSentCopyRecord(id: String, accountKey: String) {
        flushMutex.withLock {
            // Take flushMutex before mutex here; taking them in the other order elsewhere could
            // deadlock.
            mutex.withLock {
                val items = read()
                // A missing id, or more than one record with it, ends the call with nothing
                // written.
                val record = items.singleOrNull { it.draft.id == id } ?: return@withLock
                // Throws IllegalStateException for another account's record or one not yet SENT.
                check(record.draft.accountKey == accountKey && record.state == OutgoingMailState.SENT)
                // Keep a receipt entry for calendar replies, otherwise drop the record entirely.
                val updated = if (record.retainCalendarReplyReceipt) {
                    items.map { item -> if (item == record) item.calendarReplyReceipt() else item }
                } else {
                    items.filterNot { it == record }
                }
                write(updated)
                // The pending draft is only dropped once its sent record has been finalized.
                pendingDrafts.update { drafts -> drafts - id }
            }
        }
    }
}
