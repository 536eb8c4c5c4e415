package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox {
    internal val mutex = Mutex()
    private val flushMutex = Mutex()
    private val draftSyncMutex = Mutex()
    private val pendingDrafts = MutableStateFlow<Map<String, MailDraft>>(emptyMap())
    private val openDraftEditors = MutableStateFlow<Map<Pair<String, String>, Set<(MailDraft, MailDraft) -> Unit>>>(emptyMap())

    /**
     * Syncs a draft in the background. On a conflict, a draft without an open editor is forked
     * under a new id in the outbox and the editors registered for it are told about the fork.
     * Returns the sync result, or after a conflict whether the draft was forked.
     */
    internal suspend fun syncDraftInBackground(id: String, account: AccountDraft): Boolean {
        val conflict = try {
            // A successful sync returns its result straight away; only a
            // MailDraftConflictException falls through to the fork path below.
            return syncDraft(id, account, background = true) { _ -> }
        } catch (e: MailDraftConflictException) {
            e
        }
        return draftSyncMutex.withLock {
            flushDrafts()
            var previousDraft: MailDraft? = null
            var forkedDraft: MailDraft? = null
            // Hold both locks while checking for an open editor and rewriting the outbox.
            flushMutex.withLock {
                mutex.withLock {
                    val items = read()
                    // No match, or more than one match, returns false and nothing is forked.
                    val item = items.singleOrNull {
                        it.draft.id == id &&
                            it.draft.accountKey == account.accountKey() &&
                            it.state == OutgoingMailState.DRAFT
                    } ?: return false
                    if (hasOpenEditor(item.draft)) {
                        return false
                    }
                    // A draft without a complete local source cannot be forked, so the original
                    // conflict is rethrown.
                    if (!item.draft.hasCompleteLocalSource()) {
                        throw conflict
                    }
                    previousDraft = item.draft
                    forkedDraft = item.draft.copy(
                        id = newCalendarRecordId(),
                        lastSyncError = "",
                        syncState = "",
                        lastModified = 0L
                    )
                    // The fork replaces the matched entry at the same position; other entries are
                    // kept unchanged.
                    write(items.map { candidate ->
                        if (candidate == item) {
                            OutgoingMail(forkedDraft!!, OutgoingMailState.DRAFT)
                        } else {
                            candidate
                        }
                    })
                    // Pending edits under the old id move to the fork's id; a blank encodedMime
                    // falls back to the fork's.
                    pendingDrafts.update { drafts ->
                        val pendingDraft = drafts[id] ?: return@update drafts
                        val pendingBase = drafts - id
                        pendingBase + (
                            forkedDraft!!.id to pendingDraft.copy(
                                id = forkedDraft!!.id,
                                lastSyncError = "",
                                syncState = "",
                                encodedMime = pendingDraft.encodedMime.ifBlank { forkedDraft!!.encodedMime },
                                lastModified = 0L
                            )
                        )
                    }
                }
            }
            val fork = forkedDraft ?: return false
            // Listeners are looked up by the old id and run after mutex and flushMutex are
            // released, still under draftSyncMutex.
            openDraftEditors.value[account.accountKey() to id].orEmpty().forEach { onFork ->
                onFork(checkNotNull(previousDraft), fork)
            }
            true
        }
    }

}
