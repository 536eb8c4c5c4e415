package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox {
    private val mutex = Mutex()
    private val flushMutex = Mutex()
    private val pendingDrafts = MutableStateFlow<Map<String, MailDraft>>(emptyMap())

    // Drops the draft from the outbox (keeping its calendar reply receipt where required)
    // and from the pending drafts, while both locks are held.
    suspend fun remove(id: String, accountKey: String) = flushMutex.withLock {
        // Lock order is flushMutex then mutex; taking them in the reverse order elsewhere could
        // deadlock.
        mutex.withLock {
            val items = read()
            // A draft being sent cannot be removed; check throws before anything is written.
            check(items.none { it.draft.id == id && it.state == OutgoingMailState.SENDING })
            // Throws if this id belongs to another account.
            check(items.none { it.draft.id == id && it.draft.accountKey != accountKey })
            write(
                items.mapNotNull {
                    when {
                        it.draft.id != id -> it
                        // Keeps a receipt entry in place of the draft.
                        it.retainCalendarReplyReceipt -> it.calendarReplyReceipt()
                        else -> null
                    }
                }
            )
            pendingDrafts.update { current -> current - id }
        }
    }

}
