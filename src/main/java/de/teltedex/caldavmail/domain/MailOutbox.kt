package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox(
    private val storage: SecureTextStorage,
    private val drafts: AccountMailDraftRepository,
    private val onMailAccepted: suspend (AccountDraft, MailDraft) -> Unit = { _, _ -> },
) {
    private val mutex = Mutex()
    private val flushMutex = Mutex()
    private val draftSyncMutex = Mutex()
    private val sentCopyMutex = Mutex()
    private val pendingDrafts = MutableStateFlow<Map<String, MailDraft>>(emptyMap())
    private val openDraftEditors = MutableStateFlow<Map<Pair<String, String>, Set<(MailDraft, MailDraft) -> Unit>>>(emptyMap())
    private val revision = MutableStateFlow(0L)
    private val autosaveFailed = MutableStateFlow(false)
    private val deliveryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var uploadingDraft: MailDraft? = null
    private var recovered = false
    val changes: StateFlow<Long> = revision
    val saveFailed: StateFlow<Boolean> = autosaveFailed

    // Flushes pending drafts every 400 ms; failures only raise the save-failed flag.
    internal fun startAutosave() {
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            while (isActive) {
                delay(400L)
                if (pendingDrafts.value.isNotEmpty()) {
                    try {
                        flushDrafts()
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so cancelling the scope ends the loop instead
                        // of being recorded as a save failure.
                        throw cancelled
                    } catch (_: Exception) {
                        autosaveFailed.value = true
                    }
                }
            }
        }
    }

    fun stage(draft: MailDraft) {
        require(draft.accountKey.isNotBlank() && draft.id.isNotBlank())
        // Drafts are keyed by id alone, so restaging the same id replaces the earlier pending
        // copy.
        pendingDrafts.update { it + (draft.id to draft) }
    }

    internal fun registerDraftEditor(id: String, accountKey: String, onBackgroundSaved: (MailDraft, MailDraft) -> Unit): () -> Unit {
        val key = accountKey to id
        openDraftEditors.update { it + (key to (it[key].orEmpty() + onBackgroundSaved)) }
        // Bumping the revision lets observers of changes react to editors opening or closing.
        revision.update { it + 1L }
        return {
            openDraftEditors.update { current ->
                val next = current[key].orEmpty() - onBackgroundSaved
                // The key is dropped once its last callback is removed, so the map never keeps
                // empty sets.
                if (next.isEmpty()) current - key else current + (key to next)
            }
            revision.update { it + 1L }
        }
    }

    // Reports failure as false and raises the save-failed flag instead of throwing.
    suspend fun prepareToClose(): Boolean =
        try {
            flushDrafts()
            true
        } catch (_: Exception) {
            autosaveFailed.value = true
            false
        }

    // Runs without cancellation so a flush already started still finishes when the caller is
    // cancelled, for example while closing.
    suspend fun flushDrafts() = withContext(NonCancellable) {
        flushMutex.withLock { flushPendingDraftsLocally() }
    }

}
