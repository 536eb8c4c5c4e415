package de.teltedex.caldavmail.domain

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/** Coalesces mail-refresh requests while one refresh is waiting or running. */
class MailRefreshRequests {
    private val pending = MutableStateFlow<MailRefreshKind?>(null)

    /**
     * FULL is never downgraded: an INBOX request made while FULL is pending leaves FULL in place.
     */
    fun request(kind: MailRefreshKind) {
        pending.update { current ->
            if (current == MailRefreshKind.FULL) current else kind
        }
    }

    suspend fun next(): MailRefreshKind {
        pending.first { it != null }
        // Requests made within this short window collapse into the one
        // refresh below.
        delay(200)
        // Reading and clearing in one atomic step means a later request starts the next round.
        return checkNotNull(pending.getAndUpdate { null })
    }
}
