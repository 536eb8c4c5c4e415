package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox {
    internal val mutex = Mutex()
    private val flushMutex = Mutex()
    private val pendingDrafts = MutableStateFlow<Map<String, MailDraft>>(emptyMap())
    private var uploadingDraft: MailDraft? = null

    // Queues the discard of a draft, taking the stored, pending and in-flight copies into account.
    internal suspend fun queueDraftDiscard(draft: MailDraft, mayExistOnServer: Boolean) = flushMutex.withLock {
        mutex.withLock {
            val items = read()
            val stored = items.find { it.draft.id == draft.id }
            // A stored item from another account, or in any other state, throws
            // IllegalStateException.
            check(stored == null || (stored.draft.accountKey == draft.accountKey && (stored.state == OutgoingMailState.DRAFT || stored.state == OutgoingMailState.DISCARD_PENDING)))
            // A discard already queued makes repeat calls a no-op.
            if (stored?.state == OutgoingMailState.DISCARD_PENDING) return@withLock
            val pending = pendingDrafts.value[draft.id]
            check(pending == null || pending.accountKey == draft.accountKey)
            val uploading = uploadingDraft?.takeIf { it.id == draft.id && it.accountKey == draft.accountKey }
            // Nothing stored, pending or uploading and never on the server means nothing to
            // delete, so no discard record is written.
            if (!mayExistOnServer && stored == null && pending == null && uploading == null) return@withLock
            // Records the in-flight upload's copy when one exists, since that version may reach
            // the server.
            val latest = uploading ?: draft
            write(items.filterNot { it.draft.id == draft.id } + OutgoingMail(latest, OutgoingMailState.DISCARD_PENDING))
            pendingDrafts.update { it - draft.id }
        }
    }
}
