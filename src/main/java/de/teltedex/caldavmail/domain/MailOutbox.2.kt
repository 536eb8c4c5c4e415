package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox {
    internal val mutex = Mutex()
    private val draftSyncMutex = Mutex()
    private val pendingDrafts = MutableStateFlow<Map<String, MailDraft>>(emptyMap())
    private val autosaveFailed = MutableStateFlow(false)

    private suspend fun flushPendingDraftsLocally() {
        // This snapshot is taken before locking. Drafts queued later stay pending for the next
        // flush.
        val pending = pendingDrafts.value
        if (pending.isEmpty()) {
            autosaveFailed.value = false
            return
        }
        mutex.withLock {
            val items = read().toMutableList()
            for (draft in pending.values) {
                val index = items.indexOfFirst { it.draft.id == draft.id }
                if (index < 0) {
                    items.add(OutgoingMail(draft, OutgoingMailState.DRAFT))
                    continue
                }
                // Only entries still in DRAFT state are overwritten. A pending draft whose stored
                // entry has moved to another state is dropped unchanged.
                if (items[index].state == OutgoingMailState.DRAFT) {
                    val stored = items[index].draft
                    // A mismatched account throws before write, so nothing is saved, the pending
                    // drafts stay queued and autosaveFailed is not reset.
                    require(stored.accountKey == draft.accountKey)
                    // An unprepared draft without its own MIME keeps the stored MIME for the same remote location.
                    val recovery = if (!items[index].prepared &&
                        draft.encodedMime.isBlank() &&
                        draft.hasSameRemoteLocation(stored)
                    ) {
                        draft.copy(encodedMime = stored.encodedMime)
                    } else {
                        draft
                    }
                    items[index] = OutgoingMail(recovery, OutgoingMailState.DRAFT)
                }
            }
            write(items)
            // Drop only the entries that were not replaced while writing.
            pendingDrafts.update { current ->
                current.filter { (id, draft) -> pending[id] !== draft }
            }
        }
        // This is reached only after write succeeds, so a thrown write leaves the failure flag
        // untouched.
        autosaveFailed.value = false
    }

    suspend fun list(
        accountKey: String,
        includeOpenDrafts: Boolean = true,
    ): List<OutgoingMail> = mutex.withLock {
        read()
            .filter { it.draft.accountKey == accountKey }
            .filterNot { it.isCalendarReplyReceiptOnly }
            .filter { includeOpenDrafts || it.state != OutgoingMailState.DRAFT || !hasOpenEditor(it.draft) }
    }

    internal suspend fun recoverDraft(
        accountKey: String,
        id: String,
    ): MailDraft? = draftSyncMutex.withLock {
        flushDrafts()
        // kotlinx Mutex is not reentrant, so mutex is taken only after flushDrafts returns.
        // draftSyncMutex is always acquired first.
        mutex.withLock {
            read()
                .firstOrNull { item ->
                    item.state == OutgoingMailState.DRAFT &&
                        item.draft.accountKey == accountKey &&
                        item.draft.id == id &&
                        !hasOpenEditor(item.draft)
                }
                ?.draft
        }
    }
}
