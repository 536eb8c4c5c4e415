package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MailOutbox(private val deliveryScope: CoroutineScope) {
    internal val mutex = Mutex()
    private val flushMutex = Mutex()
    private val openDraftEditors =
        MutableStateFlow<Map<Pair<String, String>, Set<(MailDraft, MailDraft) -> Unit>>>(emptyMap())

    private fun hasOpenEditor(draft: MailDraft): Boolean =
        openDraftEditors.value.containsKey(draft.accountKey to draft.id)

    suspend fun enqueue(draft: MailDraft) {
        enqueueCurrentDraft { draft }
    }

    /**
     * currentDraft is read under flushMutex, so concurrent enqueues cannot interleave staging and
     * queuing.
     */
    internal suspend fun enqueueCurrentDraft(currentDraft: () -> MailDraft): String = flushMutex.withLock {
        val draft = currentDraft()
        stage(draft)
        flushPendingDraftsLocally()
        mutex.withLock {
            val stored = read()
            // single throws if the staged id is missing or stored more than once.
            val current = stored.single { it.draft.id == draft.id }
            // Only a draft still owned by the same account may be queued.
            check(current.state == OutgoingMailState.DRAFT && current.draft.accountKey == draft.accountKey)
            // Needs at least one recipient; failing here leaves the draft in DRAFT state.
            require(draft.to.isNotBlank() || draft.cc.isNotBlank() || draft.bcc.isNotBlank())
            write(stored.map { if (it.draft.id == draft.id) it.copy(state = OutgoingMailState.QUEUED) else it })
        }
        draft.id
    }

    internal fun sendInBackground(
        id: String,
        account: AccountDraft,
        sender: AccountMessageSender
    ): Job = deliveryScope.launch {
        try {
            send(id, account, sender)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Delivery errors are not propagated from the background job.
        }
    }
}
