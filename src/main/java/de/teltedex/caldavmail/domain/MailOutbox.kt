/*
 * Keeps a persistent outbox of outgoing mail entries, each a draft paired with a state, stored as
 * one encoded list under a single key in SecureTextStorage; every storage write replaces the whole
 * list and bumps a revision counter exposed as changes. Edits are first staged in memory and
 * written later by the autosave loop or an explicit flush, while syncing, sending, discarding and
 * sent-copy completion move entries through their states and call the draft repository. Locks are
 * taken in a fixed order: sentCopyMutex, then draftSyncMutex, then flushMutex, then mutex, which
 * guards each read-modify-write of the list. Editors register callbacks per account and draft id,
 * so background saves skip drafts that are open and can tell editors about a save or a fork.
 */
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
import kotlinx.coroutines.Job
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Outbox over one storage key; onMailAccepted defaults to a no-op and is not called directly in
 * this class.
 */
class MailOutbox(
    private val storage: SecureTextStorage,
    internal val drafts: AccountMailDraftRepository,
    internal val onMailAccepted: suspend (AccountDraft, MailDraft) -> Unit = { _, _ -> },
) {
    // Guards every read-modify-write of the stored list and the uploadingDraft field; it is always
    // the innermost lock.
    internal val mutex = Mutex()
    // Serializes flushes of staged drafts with operations that must not interleave with a flush,
    // such as enqueueCurrentDraft, remove and queueDraftDiscard.
    private val flushMutex = Mutex()
    // Serializes remote draft work (save, discard, fork, reassignment, sent copy); it is taken
    // before flushMutex and mutex, never inside them.
    private val draftSyncMutex = Mutex()
    // Orders sent-copy completion; it is taken before draftSyncMutex.
    private val sentCopyMutex = Mutex()
    // Latest unsaved edit per draft id; staging the same id again replaces the earlier edit,
    // whatever its account.
    private val pendingDrafts = MutableStateFlow<Map<String, MailDraft>>(emptyMap())
    // A key present here means an editor has that account's draft open; each callback receives the
    // previous and the new draft.
    private val openDraftEditors = MutableStateFlow<Map<Pair<String, String>, Set<(MailDraft, MailDraft) -> Unit>>>(emptyMap())
    // Incremented on every storage write and on each editor registration change, so observers only
    // compare values.
    private val revision = MutableStateFlow(0L)
    private val autosaveFailed = MutableStateFlow(false)
    // SupervisorJob keeps one failed delivery job from cancelling the others in this scope.
    private val deliveryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The draft version syncDraft is currently uploading, so a discard queued meanwhile can record
    // that version.
    private var uploadingDraft: MailDraft? = null
    // Set after the first read, so the SENDING-to-REVIEW recovery runs once per instance.
    private var recovered = false
    val changes: StateFlow<Long> = revision
    val saveFailed: StateFlow<Boolean> = autosaveFailed

    // Flushes pending drafts every 400 ms; failures only raise the save-failed flag.
    internal fun startAutosave() {
        // The loop runs in its own scope, separate from deliveryScope.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            while (isActive) {
                delay(400L)
                // With nothing staged no flush runs, so a raised failure flag stays set until a
                // later flush succeeds.
                if (pendingDrafts.value.isNotEmpty()) {
                    try {
                        flushDrafts()
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so the loop ends instead of being recorded as a
                        // save failure.
                        throw cancelled
                    } catch (_: Exception) {
                        autosaveFailed.value = true
                    }
                }
            }
        }
    }

    // Only records the draft in memory; nothing is persisted until a flush. A blank account key or
    // id throws IllegalArgumentException.
    fun stage(draft: MailDraft) {
        require(draft.accountKey.isNotBlank() && draft.id.isNotBlank())
        pendingDrafts.update { it + (draft.id to draft) }
    }

    // Returns an unregister lambda; callbacks sit in a set, so registering the same lambda twice
    // keeps a single entry.
    internal fun registerDraftEditor(id: String, accountKey: String, onBackgroundSaved: (MailDraft, MailDraft) -> Unit): () -> Unit {
        val key = accountKey to id
        openDraftEditors.update { it + (key to (it[key].orEmpty() + onBackgroundSaved)) }
        // Bumping the revision lets observers of list re-filter drafts that are now open.
        revision.update { it + 1L }
        return {
            openDraftEditors.update { current ->
                val next = current[key].orEmpty() - onBackgroundSaved
                // Removing the last callback deletes the key, so hasOpenEditor reports false
                // again.
                if (next.isEmpty()) current - key else current + (key to next)
            }
            revision.update { it + 1L }
        }
    }

    // Returns false and raises the failure flag instead of throwing when the final flush fails.
    suspend fun prepareToClose(): Boolean =
        try {
            flushDrafts()
            true
        } catch (_: Exception) {
            autosaveFailed.value = true
            false
        }

    // NonCancellable keeps a started flush from stopping between the storage write and the
    // clearing of staged entries.
    suspend fun flushDrafts() = withContext(NonCancellable) {
        flushMutex.withLock { flushPendingDraftsLocally() }
    }

    // Callers must hold flushMutex; it snapshots the staged map once and writes all of it in one
    // pass.
    private suspend fun flushPendingDraftsLocally() {
        val pending = pendingDrafts.value
        // An empty snapshot counts as success and clears the failure flag.
        if (pending.isEmpty()) {
            autosaveFailed.value = false
            return
        }
        mutex.withLock {
            val items = read().toMutableList()
            for (draft in pending.values) {
                val index = items.indexOfFirst { it.draft.id == draft.id }
                // A staged id with no stored entry is appended as a new DRAFT.
                if (index < 0) {
                    items.add(OutgoingMail(draft, OutgoingMailState.DRAFT))
                    continue
                }
                // Entries already queued, sending, sent or pending discard are not overwritten;
                // the staged edit is still dropped from the map after the write.
                if (items[index].state == OutgoingMailState.DRAFT) {
                    val stored = items[index].draft
                    // A staged edit cannot move a stored DRAFT to another account; a mismatch
                    // throws before anything is written.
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
            // A draft restaged during this write keeps its staged entry: with v1 snapshotted and
            // v2 staged under id A, pending[A] is v1, which is not identical to v2, so the next
            // flush stores v2.
            write(items)
            // Drop only the entries that were not replaced while writing.
            pendingDrafts.update { current ->
                current.filter { (id, draft) -> pending[id] !== draft }
            }
        }
        // Reached only after a successful write; any exception above propagates and leaves the
        // flag to the caller.
        autosaveFailed.value = false
    }

    // Returns the account's entries without receipt-only calendar replies, in stored order.
    suspend fun list(
        accountKey: String,
        includeOpenDrafts: Boolean = true,
    ): List<OutgoingMail> = mutex.withLock {
        read()
            .filter { it.draft.accountKey == accountKey }
            .filterNot { it.isCalendarReplyReceiptOnly }
            .filter { includeOpenDrafts || it.state != OutgoingMailState.DRAFT || !hasOpenEditor(it.draft) }
    }

    // Flushes first so the stored copy includes staged edits; returns null when the entry is open
    // in an editor, not a DRAFT or owned by another account.
    internal suspend fun recoverDraft(
        accountKey: String,
        id: String,
    ): MailDraft? = draftSyncMutex.withLock {
        flushDrafts()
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

    // Keyed by account and id, so the same id under another account does not count.
    private fun hasOpenEditor(draft: MailDraft): Boolean =
        openDraftEditors.value.containsKey(draft.accountKey to draft.id)

    suspend fun enqueue(draft: MailDraft) {
        enqueueCurrentDraft { draft }
    }

    // The lambda runs only after flushMutex is acquired, so the queued draft is the one current at
    // that moment; staging, flushing and queueing then happen without an autosave flush in
    // between.
    internal suspend fun enqueueCurrentDraft(currentDraft: () -> MailDraft): String = flushMutex.withLock {
        val draft = currentDraft()
        stage(draft)
        flushPendingDraftsLocally()
        mutex.withLock {
            val stored = read()
            // single throws if the flush did not leave exactly one entry with this id.
            val current = stored.single { it.draft.id == draft.id }
            // Only a draft still owned by the same account may be queued.
            check(current.state == OutgoingMailState.DRAFT && current.draft.accountKey == draft.accountKey)
            // At least one of to, cc or bcc must be set; this runs after the flush, so a failure
            // leaves the draft saved as DRAFT.
            require(draft.to.isNotBlank() || draft.cc.isNotBlank() || draft.bcc.isNotBlank())
            // Only the state changes; the content queued is the flushed copy.
            write(stored.map { if (it.draft.id == draft.id) it.copy(state = OutgoingMailState.QUEUED) else it })
        }
        draft.id
    }

    // The returned Job completes normally even when send fails; the outcome is held in the stored
    // state.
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

    internal suspend fun enqueueCalendarCancellation(
        draft: MailDraft,
        account: AccountDraft,
        cancelEvent: suspend () -> Unit,
    ) {
        // Stages and flushes the draft, encodes MIME from the saved copy, then hands both to the
        // three-argument overload.
        draftSyncMutex.withLock {
            require(draft.accountKey == accountKey(account))
            stage(draft)
            flushDrafts()
            val saved = mutex.withLock {
                // Exactly one DRAFT entry with this id must exist after the flush, otherwise this
                // throws before any encoding.
                read().single { it.draft.id == draft.id && it.state == OutgoingMailState.DRAFT }.draft
            }
            // Encoding holds draftSyncMutex but not mutex, so other outbox reads and writes
            // proceed meanwhile.
            val encoded = drafts.prepare(account, saved)
            require(encoded.isNotBlank())
            // The cancellation must finish even if the caller is cancelled meanwhile.
            withContext(NonCancellable) {
                enqueueCalendarCancellation(cancelEvent, saved, encoded)
            }
        }
    }

    suspend fun enqueuePrepared(draft: MailDraft) {
        enqueuePrepared(listOf(draft))
    }

    // All-or-nothing: every draft is checked before a single write. A batch [a, a] fails because
    // one id comes from two drafts, and any id already stored fails the second check.
    suspend fun enqueuePrepared(drafts: List<MailDraft>) = mutex.withLock {
        require(drafts.isNotEmpty() && drafts.all { it.encodedMime.isNotBlank() && it.accountKey.isNotBlank() })
        val ids = drafts.map { it.id }.toSet()
        check(ids.size == drafts.size)
        // Appended entries are queued with prepared set, so send validates them instead of
        // encoding them again.
        val current = read(); check(current.none { it.draft.id in ids }); write(current + drafts.map { OutgoingMail(it, OutgoingMailState.QUEUED, true) })
    }

    // Queues a prepared calendar reply unless one with the same id is already queued;
    // returns the state of the existing entry, or null when a new entry was written.
    internal suspend fun enqueuePreparedCalendarReplyOnce(
        draft: MailDraft,
        retainReceipt: Boolean = false,
    ): OutgoingMailState? = mutex.withLock {
        // Only ids with this prefix, encoded MIME, an account and the "@calendar" mailbox are
        // accepted.
        require(
            draft.id.startsWith("calendar-reply:") &&
                draft.encodedMime.isNotBlank() &&
                draft.accountKey.isNotBlank() &&
                draft.remoteMailboxId == "@calendar",
        )
        val current = read()
        // More than one entry with this id throws; zero gives null.
        val existing = current.filter { it.draft.id == draft.id }.also { check(it.size <= 1) }.singleOrNull()
        if (existing != null) {
            check(existing.draft.accountKey == draft.accountKey) {
                "Calendar reply belongs to a different account"
            }
            // Asking to retain a receipt fails when the existing entry does not retain one;
            // without that request any existing entry passes.
            check(!retainReceipt || existing.retainCalendarReplyReceipt) {
                "Calendar reply has no retained handoff receipt"
            }
            // Idempotent: an existing entry's state is returned and nothing is written.
            return@withLock existing.state
        }
        write(
            current +
                OutgoingMail(
                    draft,
                    OutgoingMailState.QUEUED,
                    true,
                    retainReceipt,
                ),
        )
        null
    }

    // singleOrNull gives null both when no entry and when several match the derived id.
    internal suspend fun preparedCalendarReply(accountKey: String, operationId: String): OutgoingMail? =
        mutex.withLock {
            read().singleOrNull { it.draft.id == calendarReplyMailId(operationId) }?.also {
                // A found entry owned by another account or not a prepared "@calendar" reply
                // throws instead of returning null.
                check(it.draft.accountKey == accountKey && it.prepared && it.draft.remoteMailboxId == "@calendar")
            }
        }

    // No-op when the entry is absent or already stops retaining its receipt.
    internal suspend fun releaseCalendarReplyReceipt(accountKey: String, operationId: String) {
        mutex.withLock {
            val items = read()
            items.singleOrNull { it.draft.id == calendarReplyMailId(operationId) }?.also { current ->
                check(current.draft.accountKey == accountKey && current.prepared && current.draft.remoteMailboxId == "@calendar")
                if (current.retainCalendarReplyReceipt) {
                    // Receipt-only entries are dropped; others just stop retaining the receipt.
                    val cleanupScheduled = if (current.isCalendarReplyReceiptOnly) items.filterNot { item -> item == current } else items.map { outgoing -> if (outgoing == current) outgoing.copy(retainCalendarReplyReceipt = false) else outgoing }
                    write(cleanupScheduled)
                }
            }
        }
    }

    // Foreground sync: it does not skip drafts that are open in an editor, and its Boolean result
    // is dropped.
    suspend fun syncDraft(
        id: String,
        account: AccountDraft,
        onSaved: (MailDraft) -> Unit = {}
    ) {
        syncDraft(id, account, background = false, onSaved = onSaved)
    }

    /**
     * Syncs a draft in the background. On a conflict, a draft without an open editor is forked
     * under a new id in the outbox and the editors registered for it are told about the fork.
     * Returns the sync result, or after a conflict whether the draft was forked.
     */
    internal suspend fun syncDraftInBackground(id: String, account: AccountDraft): Boolean {
        // A normal result or any other exception leaves directly; only a draft conflict falls
        // through to the fork logic.
        val conflict = try {
            return syncDraft(id, account, background = true) { _ -> }
        } catch (e: MailDraftConflictException) {
            e
        }
        return draftSyncMutex.withLock {
            // Staged edits are flushed first so the fork copies the latest stored content.
            flushDrafts()
            var previousDraft: MailDraft? = null
            var forkedDraft: MailDraft? = null
            // Hold both locks while checking for an open editor and rewriting the outbox.
            flushMutex.withLock {
                mutex.withLock {
                    val items = read()
                    val item = items.singleOrNull {
                        it.draft.id == id &&
                            it.draft.accountKey == account.accountKey() &&
                            it.state == OutgoingMailState.DRAFT
                    } ?: return false
                    if (hasOpenEditor(item.draft)) {
                        return false
                    }
                    if (!item.draft.hasCompleteLocalSource()) {
                        // A draft without complete local source is not forked, so the original
                        // conflict reaches the caller.
                        throw conflict
                    }
                    previousDraft = item.draft
                    // The fork drops the remote mailbox, uid and uid validity, so it no longer
                    // refers to the conflicting server copy.
                    forkedDraft = item.draft.copy(
                        id = newCalendarRecordId(),
                        remoteMailboxId = "",
                        remoteUid = "",
                        remoteUidValidity = 0L
                    )
                    write(items.map { candidate ->
                        if (candidate == item) {
                            OutgoingMail(forkedDraft!!, OutgoingMailState.DRAFT)
                        } else {
                            candidate
                        }
                    })
                    // A staged edit under the old id moves to the fork's id; otherwise the next
                    // flush would find no entry for the old id and add it again as a new DRAFT.
                    pendingDrafts.update { drafts ->
                        val pendingDraft = drafts[id] ?: return@update drafts
                        val pendingBase = drafts - id
                        pendingBase + (
                            forkedDraft!!.id to pendingDraft.copy(
                                id = forkedDraft!!.id,
                                remoteMailboxId = "",
                                remoteUid = "",
                                encodedMime = pendingDraft.encodedMime.ifBlank { forkedDraft!!.encodedMime },
                                remoteUidValidity = 0L
                            )
                        )
                    }
                }
            }
            // Callbacks run after flushMutex and mutex are released but while draftSyncMutex is
            // still held.
            val fork = forkedDraft ?: return false
            openDraftEditors.value[account.accountKey() to id].orEmpty().forEach { onFork ->
                onFork(checkNotNull(previousDraft), fork)
            }
            true
        }
    }

    // Stores the draft, then swaps its outbox entry for a copy under a new id.
    internal suspend fun forkConflictedDraft(draft: MailDraft): MailDraft = withContext(NonCancellable) {
        stage(draft)
        flushDrafts()
        mutex.withLock {
            val copy = draft.copy(
                id = newCalendarRecordId(),
                remoteMailboxId = "",
                remoteUid = "",
                remoteUidValidity = 0L,
            )
            val items = read()
            // The stored entry must equal the given draft; this fails if the flush kept stored
            // MIME for a blank one or the entry left DRAFT, and then nothing is rewritten.
            check(
                items.any {
                    it.draft == draft && it.state == OutgoingMailState.DRAFT
                },
            )
            write(
                items.map {
                    if (it.draft.id == draft.id) {
                        OutgoingMail(
                            draft = copy,
                            state = OutgoingMailState.DRAFT,
                        )
                    } else {
                        it
                    }
                },
            )
            copy
        }
    }

    // The routine that saves an account's draft while holding the draft and flush locks, and
    // reports whether a save took place.
    // Members used here:
    //   suspend fun flushDrafts()
    //   suspend fun read(): List<OutgoingMail>
    //   suspend fun write(items: List<OutgoingMail>)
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
        // The editor check runs before and after the flush, because waiting for flushMutex
        // suspends and an editor may open meanwhile.
        return draftSyncMutex.withLock {
            val editorKey = Pair(account.accountKey(), id)
            if (background && openDraftEditors.value.containsKey(editorKey)) return@withLock false
            flushDrafts()
            if (background && openDraftEditors.value.containsKey(editorKey)) return@withLock false
            withContext(NonCancellable) {
                val original = mutex.withLock {
                    read().firstOrNull {
                        it.draft.id == id &&
                            it.draft.accountKey == account.accountKey() &&
                            it.state == OutgoingMailState.DRAFT
                    }
                        ?.also { uploadingDraft = it.draft }
                } ?: return@withContext false

                try {
                    // The upload holds only draftSyncMutex, so drafts can be staged and flushed
                    // during it; the remapping below reconciles those changes.
                    val item = drafts.save(account, original.draft)
                    onSaved(item)
                    // Editors are told about the save even in a foreground sync.
                    openDraftEditors.value[editorKey]?.forEach { sync ->
                        sync(original.draft, item)
                    }
                    // Only a copy with the same id and account that still sits at the pre-save
                    // remote location takes the new one; anything that moved meanwhile is left
                    // alone.
                    fun MailDraft.withSavedLocation() = if (
                        this.id == id &&
                        accountKey == item.accountKey &&
                        hasSameRemoteLocation(original.draft)
                    ) withRemoteLocation(item, original.draft) else this
                    flushMutex.withLock {
                        mutex.withLock {
                            // A draft staged during the upload gets the saved location, so the
                            // next flush does not write the old location back.
                            pendingDrafts.update { pending ->
                                pending[id]
                                    ?.let { pending + (id to it.withSavedLocation()) }
                                    ?: pending
                            }
                            write(
                                read().mapNotNull {
                                    when {
                                        // If the entry is unchanged since the upload began it is
                                        // removed from the outbox; if a flush replaced it
                                        // meanwhile it is kept and given the saved location.
                                        it == original -> null
                                        // Prepared entries that pointed at the old remote location
                                        // are moved to the saved one.
                                        it.prepared && it.draft.hasSameRemoteLocation(original.draft) ->
                                            it.copy(draft = it.draft.withRemoteLocation(item))
                                        else -> it.copy(draft = it.draft.withSavedLocation())
                                    }
                                },
                            )
                        }
                    }
                } catch (exception: Throwable) {
                    // The in-flight marker is cleared on any failure before the error propagates.
                    mutex.withLock { uploadingDraft = null }
                    throw exception
                }

                mutex.withLock { uploadingDraft = null }
                true
            }
        }
    }

    // Queues the discard of a draft, taking the stored, pending and in-flight copies into account.
    internal suspend fun queueDraftDiscard(draft: MailDraft, mayExistOnServer: Boolean) = flushMutex.withLock {
        mutex.withLock {
            val items = read()
            val stored = items.find { it.draft.id == draft.id }
            // A stored entry must belong to the same account and be DRAFT or DISCARD_PENDING;
            // queued or sent mail throws.
            check(stored == null || (stored.draft.accountKey == draft.accountKey && (stored.state == OutgoingMailState.DRAFT || stored.state == OutgoingMailState.DISCARD_PENDING)))
            // Queuing the same discard twice is a no-op.
            if (stored?.state == OutgoingMailState.DISCARD_PENDING) return@withLock
            val pending = pendingDrafts.value[draft.id]
            check(pending == null || pending.accountKey == draft.accountKey)
            val uploading = uploadingDraft?.takeIf { it.id == draft.id && it.accountKey == draft.accountKey }
            // Nothing stored, staged or uploading and nothing possibly on the server means there
            // is nothing to discard, so no entry is written.
            if (!mayExistOnServer && stored == null && pending == null && uploading == null) return@withLock
            // The version being uploaded is preferred, since that is what may reach the server.
            val latest = uploading ?: draft
            // The staged edit is dropped so a later flush cannot bring the draft back as a DRAFT.
            write(items.filterNot { it.draft.id == draft.id } + OutgoingMail(latest, OutgoingMailState.DISCARD_PENDING))
            pendingDrafts.update { it - draft.id }
        }
    }

    // Removes a draft marked for discarding and its outgoing mail under the outbox locks.
    internal suspend fun discardDraftInBackground(
        id: String,
        account: AccountDraft,
    ): Boolean = draftSyncMutex.withLock {
        // Returns false when no DISCARD_PENDING entry exists for this id and account.
        val pending = mutex.withLock {
            read().firstOrNull { item ->
                item.state == OutgoingMailState.DISCARD_PENDING &&
                    item.draft.id == id &&
                    item.draft.accountKey == account.accountKey()
            }
        } ?: return@withLock false

        // The discard and the outbox cleanup run without cancellation so they complete together.
        withContext(NonCancellable) {
            // If the remote discard throws, the entry stays DISCARD_PENDING and a later call can
            // try again.
            drafts.discard(account, pending.draft)
            mutex.withLock {
                // The entry is removed by full equality with the one read before the discard.
                write(read().filterNot { it == pending })
            }
        }
        true
    }

    internal suspend fun reassignDraft(
        previous: MailDraft,
        account: AccountDraft,
        replacement: MailDraft,
    ): MailDraft = draftSyncMutex.withLock {
        // Both drafts share the id, the previous one belongs to the given account, and the
        // replacement targets another account with no remote location.
        require(previous.id == replacement.id && previous.accountKey == account.accountKey())
        require(
            replacement.accountKey.isNotBlank() && previous.accountKey != replacement.accountKey &&
                replacement.remoteMailboxId.isBlank() && replacement.remoteUid.isBlank() &&
                replacement.remoteUidValidity == 0L
        )
        // The reassignment runs to completion even if the caller is cancelled.
        withContext(NonCancellable) { reassignDraftWork(previous, account, replacement) }
    }

    /** The reassignment itself, kept in MailOutboxReassignDraft beside the outbox. */
    private suspend fun reassignDraftWork(previous: MailDraft, account: AccountDraft, replacement: MailDraft): MailDraft =
        MailOutboxReassignDraft(previous, this, account, replacement).reassign()

    // Public entry point: IMAP failures are thrown to the caller.
    suspend fun completeSentCopy(
        id: String,
        account: AccountDraft,
    ) = completeSentCopy(
        id = id,
        account = account,
        draftRemoved = false,
        deferImapFailure = false,
    )

    private suspend fun completeSentCopy(
        id: String,
        account: AccountDraft,
        draftRemoved: Boolean,
        deferImapFailure: Boolean,
    ) = sentCopyMutex.withLock {
        draftSyncMutex.withLock {
            completeSentCopyAfterDraftSync(id, account, draftRemoved, deferImapFailure)
        }
    }

    private suspend fun completeSentCopyAfterDraftSync(
        id: String,
        account: AccountDraft,
        draftRemoved: Boolean,
        deferImapFailure: Boolean
    ) {
        val item = mutex.withLock {
            read().firstOrNull {
                it.draft.id == id && it.draft.accountKey == account.accountKey() && it.state == OutgoingMailState.SENT
            }
        } ?: return
        // Entries whose canStoreSentCopy is false are left unchanged.
        if (!item.canStoreSentCopy) return
        try {
            // Appending to Sent comes first, removing the remote draft second, and the record is
            // finalized only after both succeed.
            drafts.appendSent(account, item.draft.encodedMime)
            // The remote draft is not removed when draftRemoved is set or the entry is in the
            // "@calendar" mailbox.
            if (!draftRemoved && item.draft.remoteMailboxId != "@calendar") drafts.remove(account, item.draft)
            withContext(NonCancellable) {
                finishSentCopyRecord(id, account.accountKey())
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            // IMAP failures are only swallowed when the caller asked to defer them.
            if (!deferImapFailure) throw exception
        }
    }

    private suspend fun finishSentCopyRecord(id: String, accountKey: String) {
        flushMutex.withLock {
            mutex.withLock {
                val items = read()
                // A record already gone leaves nothing to finalize.
                val record = items.singleOrNull { it.draft.id == id } ?: return@withLock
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

    /** Tries a queued mail immediately. Another worker cannot claim one that is SENDING. */
    suspend fun send(id: String, account: AccountDraft, sender: AccountMessageSender): OutgoingMailState {
        // Claims the entry by moving QUEUED to SENDING under mutex; other states are returned
        // unchanged, and an unknown id is reported as SENT.
        var current = mutex.withLock {
            val items = read()
            check(items.none { it.draft.id == id && it.draft.accountKey != accountKey(account) })
            val current = items.singleOrNull { it.draft.id == id } ?: return OutgoingMailState.SENT
            if (current.state != OutgoingMailState.QUEUED) return current.state
            write(items.map { if (it.draft.id == id) it.copy(state = OutgoingMailState.SENDING) else it })
            current
        }
        try {
            // Prepared entries only have their alias validated; others are encoded now and the
            // result is stored before sending.
            if (current.prepared) validateMailDraftAlias(account, current.draft) else {
            val encoded = drafts.prepare(account, current.draft)
            current = current.copy(draft = current.draft.copy(encodedMime = encoded), prepared = true)
            // Store the prepared draft even if the caller is cancelled meanwhile.
            withContext(NonCancellable) { mutex.withLock {
                write(read().map { item ->
                    if (item.draft.id == id) {
                        // The stored item is copied rather than the local one, so fields changed
                        // meanwhile are kept.
                        current = item.copy(draft = item.draft.copy(encodedMime = encoded), state = OutgoingMailState.SENDING, prepared = true)
                        current
                    } else item
                })
            } }
            }
        } catch (error: Exception) {
            // For example, MailDraftRejectedException records INVALID; any other error, including
            // cancellation, puts the mail back to QUEUED.
            val state = when (error) {
                is MailDraftUnavailableException -> OutgoingMailState.DRAFT_MISSING
                is MailDraftRejectedException -> OutgoingMailState.INVALID
                else -> OutgoingMailState.QUEUED
            }
            withContext(NonCancellable) { finish(id, state) }
            // Cancellation is rethrown only after the state is recorded.
            if (error is CancellationException) throw error
            return state
        }
        // Cancelled after preparing but before sending, the mail goes back to QUEUED and
        // ensureActive then throws.
        if (!coroutineContext.isActive) withContext(NonCancellable) { finish(id, OutgoingMailState.QUEUED) }
        coroutineContext.ensureActive()
        // Once sending starts it runs to the end, so its outcome is always recorded.
        // sendOutgoingState records the outcome and hands an accepted mail on (onMailAccepted).
        val claimed = kotlin.jvm.internal.Ref.ObjectRef<OutgoingMail>().apply { element = current }
        val state = withContext(NonCancellable) { sendOutgoingState(sender, account, claimed, this@MailOutbox, id) }
        // The outcome is already stored, so cancellation here only skips the sent-copy step.
        coroutineContext.ensureActive()
        // IMAP failures are deferred so a mail already recorded as SENT is not reported as failed.
        if (state == OutgoingMailState.SENT) completeSentCopy(id, account, draftRemoved = false, deferImapFailure = true)
        return state
    }

    /** Sets the state of the mail with the given id. */
    suspend fun finish(id: String, state: OutgoingMailState) {
        // An unknown id leaves the list unchanged, yet it is still written and the revision
        // bumped.
        mutex.withLock { write(read().map { if (it.draft.id == id) it.copy(state = state) else it }) }
    }

    /** Marks a mail that is in review and has encoded MIME content as sent. */
    suspend fun confirmSentAfterReview(id: String, accountKey: String) {
        mutex.withLock {
            val items = read()
            val current = items.single { it.draft.id == id && it.draft.accountKey == accountKey }
            // Only a REVIEW entry with encoded MIME can be confirmed; single also throws if the id
            // and account match no entry.
            check(current.state == OutgoingMailState.REVIEW && current.draft.encodedMime.isNotBlank())
            write(items.map { if (it.draft.id == id) it.copy(state = OutgoingMailState.SENT) else it })
        }
    }

    /** Puts a mail that is in review back into the queue. */
    suspend fun retryAfterReview(id: String, accountKey: String) {
        mutex.withLock {
            val items = read()
            val current = items.single { it.draft.id == id && it.draft.accountKey == accountKey }
            // Only REVIEW entries can be requeued.
            check(current.state == OutgoingMailState.REVIEW)
            write(items.map { if (it.draft.id == id) it.copy(state = OutgoingMailState.QUEUED) else it })
        }
    }

    // Moves a queued (or invalid, unprepared) mail back to the draft state so it can be edited again.
    suspend fun editQueued(id: String, accountKey: String) = mutex.withLock {
        val items = read()
        val current = items.single { it.draft.id == id && it.draft.accountKey == accountKey }
        // && binds tighter than ||, so INVALID needs an unprepared entry while QUEUED does not;
        // "@calendar" entries are refused in both cases.
        check((current.state == OutgoingMailState.QUEUED || current.state == OutgoingMailState.INVALID && !current.prepared) && current.draft.remoteMailboxId != "@calendar")
        write(items.map {
            if (it.draft.id == id) it.copy(state = OutgoingMailState.DRAFT) else it
        })
    }

    // Replaces a mail whose draft content went missing with a fresh draft under a new record id.
    internal suspend fun recoverMissingDraftForEditing(id: String, accountKey: String): MailDraft = mutex.withLock {
        val items = read()
        val current = items.single { it.draft.id == id && it.draft.accountKey == accountKey }
        check(current.state == OutgoingMailState.DRAFT_MISSING && !current.prepared && current.draft.encodedMime.isBlank())
        // The copy gets a new id and no remote location; the old entry is replaced in place.
        val recovered = current.draft.copy(
            id = newCalendarRecordId(),
            remoteMailboxId = "",
            remoteUid = "",
            remoteUidValidity = 0L
        )
        val mapped = items.map {
            if (it == current) OutgoingMail(recovered, OutgoingMailState.DRAFT) else it
        }
        write(mapped)
        recovered
    }

    // Drops the draft from the outbox (keeping its calendar reply receipt where required)
    // and from the pending drafts, while both locks are held.
    suspend fun remove(id: String, accountKey: String) = flushMutex.withLock {
        mutex.withLock {
            val items = read()
            // A mail being sent cannot be removed, and the id must not be stored under another
            // account.
            check(items.none { it.draft.id == id && it.state == OutgoingMailState.SENDING })
            check(items.none { it.draft.id == id && it.draft.accountKey != accountKey })
            write(
                items.mapNotNull {
                    when {
                        it.draft.id != id -> it
                        // Entries that retain a calendar reply receipt are reduced to that receipt
                        // instead of being dropped.
                        it.retainCalendarReplyReceipt -> it.calendarReplyReceipt()
                        else -> null
                    }
                }
            )
            pendingDrafts.update { current -> current - id }
        }
    }

    suspend fun removeAccount(accountKey: String) {
        flushMutex.withLock {
            mutex.withLock {
                val current = read()
                // An account with mail still sending cannot be removed.
                check(current.none { out ->
                    out.draft.accountKey == accountKey && out.state == OutgoingMailState.SENDING
                })
                // The account's entries are dropped except for retained calendar reply receipts;
                // other accounts' entries pass through unchanged.
                val retainedReceipts = current.mapNotNull { out ->
                    when {
                        out.draft.accountKey == accountKey ->
                            if (out.retainCalendarReplyReceipt) out.calendarReplyReceipt() else null
                        else -> out
                    }
                }
                write(retainedReceipts)
                // Staged edits of that account are dropped as well.
                pendingDrafts.update { current -> current.filterValues { draft -> draft.accountKey != accountKey } }
            }
        }
    }

    internal suspend fun read(): List<OutgoingMail> {
        // Absent stored data decodes to an empty list. Callers hold mutex because this may write.
        val decoded = storage.read(KEY)?.let(MailOutboxCodec::decode).orEmpty()
        if (recovered) return decoded

        // On the first read, mails left in SENDING by an interrupted send go back to REVIEW.
        val recoveredList = decoded.map { out ->
            if (out.state == OutgoingMailState.SENDING) {
                out.copy(state = OutgoingMailState.REVIEW)
            } else {
                out
            }
        }
        // Storage is written only when a state actually changed, e.g. [QUEUED, SENDING] becomes
        // [QUEUED, REVIEW].
        if (recoveredList != decoded) {
            write(recoveredList)
        }
        recovered = true
        return recoveredList
    }

    internal suspend fun write(items: List<OutgoingMail>) {
        // The whole list is encoded and replaces the previous value under the one key.
        storage.write(KEY, MailOutboxCodec.encode(items))
        revision.update { it + 1L }
    }

    private companion object {
        /**
         * Changing this key would make earlier stored outboxes unreadable through read.
         */
        const val KEY = "mail-outbox-v1"
    }
}
