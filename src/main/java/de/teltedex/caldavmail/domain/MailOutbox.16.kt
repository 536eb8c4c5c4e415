package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox {
    /**
     * Serializes each read-modify-write so concurrent calls cannot lose each other's updates.
     */
    private val mutex = Mutex()

    /** Sets the state of the mail with the given id. */
    suspend fun finish(id: String, state: OutgoingMailState) {
        // An unknown id writes the list back unchanged, without error.
        mutex.withLock { write(read().map { if (it.draft.id == id) it.copy(state = state) else it }) }
    }

    /** Marks a mail that is in review and has encoded MIME content as sent. */
    suspend fun confirmSentAfterReview(id: String, accountKey: String) {
        mutex.withLock {
            val items = read()
            // single throws unless exactly one mail matches both id and account key, so a foreign
            // account key fails here.
            val current = items.single { it.draft.id == id && it.draft.accountKey == accountKey }
            // On failure this throws before anything is written.
            check(current.state == OutgoingMailState.REVIEW && current.draft.encodedMime.isNotBlank())
            write(items.map { if (it.draft.id == id) it.copy(state = OutgoingMailState.SENT) else it })
        }
    }

    /** Puts a mail that is in review back into the queue. */
    suspend fun retryAfterReview(id: String, accountKey: String) {
        mutex.withLock {
            val items = read()
            val current = items.single { it.draft.id == id && it.draft.accountKey == accountKey }
            check(current.state == OutgoingMailState.REVIEW)
            write(items.map { if (it.draft.id == id) it.copy(state = OutgoingMailState.QUEUED) else it })
        }
    }
}
