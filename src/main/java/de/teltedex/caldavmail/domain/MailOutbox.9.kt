package de.teltedex.caldavmail.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// This file holds one section of the MailOutbox class: the routine that saves an account's
// draft while holding the draft and flush locks, and reports whether a save took place.
// Members used here but declared in other sections:
//   suspend fun flushDrafts()
//   suspend fun read(): List<OutgoingMail>
//   suspend fun write(items: List<OutgoingMail>)
class MailOutbox(
    private val drafts: AccountMailDraftRepository,
) {
    private val mutex = Mutex()
    private val flushMutex = Mutex()
    private val draftSyncMutex = Mutex()
    private val pendingDrafts = MutableStateFlow<Map<String, MailDraft>>(emptyMap())
    private val openDraftEditors =
        MutableStateFlow<Map<Pair<String, String>, Set<((MailDraft, MailDraft) -> Unit)>>>(emptyMap())
    private var uploadingDraft: MailDraft? = null

    /**
 * Saves the outgoing draft [id] of [account] and reports whether it took place.
 * @param id the id of the mail draft
 * @param account the account whose connection is used
 * @param background skips the save while an editor has the draft open
 */
private suspend fun syncDraft(
        id: String,
        account: AccountDraft,
        background: Boolean,
        onSaved: (MailDraft) -> Unit,
    ): Boolean {
        return draftSyncMutex.withLock {
            val editorKey = Pair(account.accountKey(), id)
            if (background && openDraftEditors.value.containsKey(editorKey)) return@withLock false
            flushDrafts()
            // Checked again because flushDrafts suspends, and an editor may open the draft during
            // it.
            if (background && openDraftEditors.value.containsKey(editorKey)) return@withLock false
            // Not cancellable, so that uploadingDraft is always cleared and the outbox is updated
            // once the remote save has gone through.
            withContext(NonCancellable) {
                // Returns false when no DRAFT-state entry matches both the id and the account.
                val original = mutex.withLock {
                    read().firstOrNull {
                        it.draft.id == id &&
                            it.draft.accountKey == account.accountKey() &&
                            it.state == OutgoingMailState.DRAFT
                    }
                        ?.also { uploadingDraft = it.draft }
                } ?: return@withContext false

                // The outbox mutex is not held during the remote save, so other outbox work is not
                // blocked meanwhile.
                try {
                    val item = drafts.save(account, original.draft)
                    onSaved(item)
                    openDraftEditors.value[editorKey]?.forEach { sync ->
                        sync(original.draft, item)
                    }
                    fun MailDraft.withSavedLocation() = if (
                        this.id == id &&
                        accountKey == item.accountKey &&
                        hasSameRemoteLocation(original.draft)
                    ) withRemoteLocation(item, original.draft) else this
                    // Locks are taken as flushMutex, then mutex.
                    flushMutex.withLock {
                        mutex.withLock {
                            pendingDrafts.update { pending ->
                                pending[id]
                                    ?.let { pending + (id to it.withSavedLocation()) }
                                    ?: pending
                            }
                            write(
                                read().mapNotNull {
                                    when {
                                        // Only the exact entry that was read is dropped. If that
                                        // entry was edited during the save, it no longer equals
                                        // it, so it stays and gets the saved location.
                                        it == original -> null
                                        // Prepared entries that share the original's remote
                                        // location are moved to the saved location.
                                        it.prepared && it.draft.hasSameRemoteLocation(original.draft) ->
                                            it.copy(draft = it.draft.withRemoteLocation(item))
                                        else -> it.copy(draft = it.draft.withSavedLocation())
                                    }
                                },
                            )
                        }
                    }
                } catch (exception: Throwable) {
                    // Cleared before rethrowing, so a failed save leaves no draft marked as
                    // uploading.
                    mutex.withLock { uploadingDraft = null }
                    throw exception
                }

                mutex.withLock { uploadingDraft = null }
                true
            }
        }
    }

}
