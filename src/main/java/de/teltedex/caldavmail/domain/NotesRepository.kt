/*
 * Stores note books, sections and pages in a collection store and funnels every write through one
 * mutex. Editor snapshots go into an unbounded queue drained by a single background writer, which
 * merges bursts of autosaves for the same note before calling persist. save and flush queue an
 * item carrying a deferred and wait until the writer completes it. The written map remembers, per
 * note id, the editor baseline and the payload last stored from it, so later autosaves from that
 * editor are not taken for conflicting edits. A successful change posts a conflated signal that,
 * for a non-local scope with autoSync, starts a debounced sync round.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * With scope "local", records are stored with enabled false and no sync loop is started; any other
 * scope stores records enabled for sync.
 */
class NotesRepository internal constructor(
    val scope: String,
    internal val store: CollectionStore,
    autoSync: Boolean = false,
) {
    /**
     * Held by every mutating method and by persist. Mutex is not reentrant, so code running under
     * it must not call flush, save or another locking method.
     */
    internal val mutex = Mutex()
    /**
     * Note id to (editor baseline, payload stored for that baseline). persistLocked treats the
     * second value as an extra accepted base when an incoming note has the same baseline.
     */
    private val written = mutableMapOf<String, Pair<String?, String>>()
    /**
     * Keyed by type and id; resolve drops the entry for the record it resolves.
     */
    internal val attemptedUploads = mutableMapOf<Pair<String, String>, CollectionRecord>()
    /**
     * note null is a flush marker; done null marks a fire-and-forget autosave, while a non-null
     * done means a caller is waiting.
     */
    private data class Save(val note: NoteDocument?, val done: CompletableDeferred<Unit>?)
    // Unbounded, so callers can enqueue snapshots without suspending; one
    // writer coalesces bursts before entering the repository mutex.
    private val pending = Channel<Save>(Int.MAX_VALUE)
    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other.
     */
    private val writer = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the message of the last failed write; only a later successful write of a note clears
     * it, and flush reads it to report success.
     */
    val saveError = MutableStateFlow<String?>(null)
    val syncError = MutableStateFlow<String?>(null)
    /**
     * Conflated, so any number of triggers during a running sync leave at most one pending round.
     */
    private val syncSignals = Channel<Unit>(Channel.CONFLATED)

    init {
        if (autoSync && scope != "local") {
            writer.launch {
                val pilot = defaultMorgaCloudController()
                for (signal in syncSignals) {
                    // Debounce: edits arriving during these two seconds are served by this round.
                    delay(2_000)
                    // Discards the signal that may have arrived during the delay, so it does not
                    // start a second round straight away.
                    while (syncSignals.tryReceive().isSuccess) Unit
                    // Failures reported through the third callback end up in syncError.
                    retryNoteSynchronization(
                        { syncStep1(pilot, this@NotesRepository) },
                        { syncStep2(pilot, this@NotesRepository) },
                        { syncError.value = it.message },
                    )
                }
            }
        }
        writer.launch {
            var carry: Save? = null
            while (true) {
                // carry is an item taken while coalescing that could not be merged; it is handled
                // before the channel is read again. receiveCatching yields null only once the
                // channel is closed, which ends the loop.
                val first = carry ?: pending.receiveCatching().getOrNull() ?: break
                carry = null
                var latest = first
                // Saves awaited by a caller and flush markers are written
                // without a quiet period, in the order they were queued.
                if (latest.done == null) {
                    // Wait briefly and merge further autosave snapshots of the
                    // same note; anything else is carried to the next round.
                    delay(150)
                    while (true) {
                        val next = pending.tryReceive().getOrNull() ?: break
                        // Example: autosave A1, autosave A2 and save(B) queued within the 150 ms
                        // window; A2 replaces A1 and is written, B becomes carry and is written
                        // next round without a delay. A flush marker or an awaited save for the
                        // same note is carried too, so queue order is kept.
                        val coalescesDocument = next.done == null &&
                            next.note?.id == latest.note?.id
                        if (coalescesDocument) {
                            latest = next
                        } else {
                            carry = next
                            break
                        }
                    }
                }
                try {
                    latest.note?.let {
                        // Only queued autosaves pass autosave true; an awaited save takes the
                        // stricter path, where a conflicting write is rejected instead of
                        // preserved.
                        persist(it, autosave = latest.done == null)
                        saveError.value = null
                    }
                    // For a flush marker nothing is written; completing it tells flush that every
                    // earlier item has been handled.
                    latest.done?.complete(Unit)
                } catch (failure: Exception) {
                    // An awaited save rethrows this failure from done.await(); an autosave only
                    // leaves the message in saveError.
                    saveError.value = failure.message
                    latest.done?.completeExceptionally(failure)
                }
            }
        }
    }

    fun enqueue(note: NoteDocument) {
        // trySend on an unbounded channel fails only when the channel is closed, so check turns
        // that case into an IllegalStateException.
        check(pending.trySend(Save(note, null)).isSuccess)
    }

    /**
     * Suspends until the writer has stored this note, throwing what the write threw; awaited saves
     * are never merged with autosaves.
     */
    suspend fun save(note: NoteDocument) {
        val done = CompletableDeferred<Unit>()
        pending.send(Save(note, done))
        done.await()
    }

    /**
     * The marker goes behind every item queued before it, and the writer handles items one at a
     * time, so all earlier snapshots have been attempted once done completes. A failure from an
     * earlier write that no later write cleared still makes this return false.
     */
    suspend fun flush(): Boolean {
        val done = CompletableDeferred<Unit>()
        pending.send(Save(null, done))
        done.await()
        return saveError.value == null
    }

    private val synchronizer = CollectionSynchronizer(
        NotesSyncStore(this),
        NOTE_TYPES,
        groupForPush = ::noteUploadGroups,
    )

    /**
     * syncError is cleared only when synchronizing returns normally; a thrown failure leaves it
     * unchanged.
     */
    suspend fun synchronize(transport: CollectionTransport): CollectionSyncResult =
        withContext(Dispatchers.Default) {
            synchronizer.synchronize(SynchronizingTransport(transport, this@NotesRepository))
                .also { syncError.value = null }
        }

    /**
     * Includes deleted and conflicted records; only the type filter is applied.
     */
    suspend fun records(): List<CollectionRecord> = withContext(Dispatchers.Default) {
        store.snapshot().records.filter { it.type in NOTE_TYPES }
    }

    suspend fun documents(): List<NoteDocument> = workspaceSnapshot().documents

    /**
     * Documents exclude deleted records and are sorted by title, then id; the conflict list also
     * keeps deleted records that carry a conflict.
     */
    internal suspend fun workspaceSnapshot(): NotesWorkspaceSnapshot = withContext(Dispatchers.Default) {
        val all = records()
        NotesWorkspaceSnapshot(
            all.filterNot { it.deleted }
                .map { NotesCodec.decode(it.type, it.id, it.payload) }
                .sortedWith(compareBy<NoteDocument> { it.title }.thenBy { it.id }),
            all.filter { it.conflict != null },
        )
    }

    internal suspend fun reminderDocuments(): List<NoteDocument> = withContext(Dispatchers.Default) {
        // Use the header index where the store offers one; otherwise fall back
        // to the ordinary snapshot.
        val reminderHeaders = (store as? NotesImageStore)?.indexSnapshot() ?: store.snapshot()
        reminderHeaders.records
            .asSequence()
            .filter { !it.deleted && it.type in NOTE_TYPES }
            .map { record ->
                NotesCodec.decode(
                    record.type,
                    record.id,
                    record.payload,
                    true,
                )
            }
            .map { note ->
                // Reminder scheduling needs no element text.
                note.copy(elements = note.elements.map {
                    // Element text is blanked, so the returned documents carry no note content.
                    it.copy(text = "")
                })
            }
            .sortedWith(compareBy<NoteDocument> { it.title }.thenBy { it.id })
            .toList()
    }

    /**
     * Reads the stored document under the lock, so the rename applies to the current stored state,
     * not an editor snapshot. With autosave false, a record with an unresolved conflict makes the
     * write throw.
     */
    suspend fun rename(id: String, title: String) = withContext(Dispatchers.Default) {
        mutex.withLock {
            val note = documents().firstOrNull { it.id == id } ?: error("Die Notiz wurde inzwischen entfernt.")
            persistLocked(note.copy(title = title.trim()))
        }
    }

    /**
     * Returns false when the page is gone or has no matching reminder to turn off.
     */
    internal suspend fun turnOffReminder(key: NotesReminderKey): Boolean = withContext(Dispatchers.Default) {
        // Queued editor snapshots must be written before the stored page is
        // read and changed.
        check(flush()) { "Pending note edits could not be saved." }
        mutex.withLock {
            val record = records().firstOrNull {
                it.type == "notes.page" && it.id == key.pageId && !it.deleted
            } ?: return@withLock false
            check(record.conflict == null) {
                "Resolve the note conflict before changing its reminder."
            }
            val current = NotesCodec.decode(record.type, record.id, record.payload)
            val updated = current.withReminderOff(key) ?: return@withLock false
            // Captured before persistLocked replaces the written entry for this page.
            val preserveUnflushedStroke = written[key.pageId]?.takeIf { (_, payload) ->
                payload == record.payload
            }
            persistLocked(updated)
            // If the editor's last write was the stored payload, record the
            // new payload for that editor baseline as well.
            if (preserveUnflushedStroke != null) {
                // persistLocked stored the entry under the decoded page's baseline; this restores
                // the editor's baseline, so its next autosave from that baseline still matches the
                // accepted payload and is not treated as a conflict.
                written[key.pageId] = preserveUnflushedStroke.first to NotesCodec.encode(updated)
            }
            true
        }
    }

    internal suspend fun reorderChildren(
        parentId: String,
        sourceId: String,
        targetId: String,
        expected: List<String>,
    ) = withContext(Dispatchers.Default) {
        mutex.withLock {
            // Moving a row onto itself changes nothing and skips the sibling checks.
            if (sourceId == targetId) return@withLock
            val documents = documents()
            val parent = documents.firstOrNull { it.id == parentId }
                ?: error("Die Notiz wurde inzwischen entfernt.")
            val childType = when (parent.type) {
                "notes.book" -> "notes.section"
                "notes.section" -> "notes.page"
                else -> error("Blätter haben keine untergeordneten Notizen.")
            }
            val current = orderedNoteChildren(documents, parent, childType).map(NoteDocument::id)
            // expected is the order the caller saw; any change since then, or either row missing,
            // rejects the reorder.
            require(current == expected && sourceId in current && targetId in current) {
                "Die Reihenfolge hat sich inzwischen geändert. Bitte erneut sortieren."
            }
            // Both rows must still be siblings. Keeping the order-field
            // mutation inside this mutex also prevents a competing write from
            // committing between read and write and losing the other change.
            val reordered = current.toMutableList().apply {
                // Example: [a,b,c,d], source a, target c: index 2, removing a gives [b,c,d],
                // inserting at 2 gives [b,c,a,d]. Moving up, source d onto b: index 1, giving
                // [a,d,b,c]. Source lands after a target below it and before a target above it.
                val index = indexOf(targetId)
                remove(sourceId)
                add(index, sourceId)
            }
            // Runs with autosave false, so a conflicted parent makes the reorder throw.
            persistLocked(parent.copy(childOrder = reordered))
        }
    }

    /**
     * Writes through store.edit directly because persistLocked rejects any parent change.
     */
    internal suspend fun move(id: String, fromParent: String, toParent: String) = withContext(Dispatchers.Default) {
        mutex.withLock {
            val activeRecords = records().filter { !it.deleted }.associateBy(CollectionRecord::id)
            val record = activeRecords[id]
                ?: error("Die Notiz wurde inzwischen entfernt.")
            val requiredParentType = when (record.type) {
                "notes.section" -> "notes.book"
                "notes.page" -> "notes.section"
                else -> error("Nur Blätter und Bereiche können verschoben werden.")
            }
            // The target must be active, of the parent type this record needs, and free of
            // conflicts.
            val target = activeRecords[toParent]?.takeIf { it.type == requiredParentType && it.conflict == null }
                ?: error("Das Ziel ist nicht mehr verfügbar.")
            // A page's target section must itself sit in an active, conflict-free book.
            if (requiredParentType == "notes.section") {
                val section = NotesCodec.decode(target.type, target.id, target.payload)
                val book = section.parent?.let { parentId -> activeRecords[parentId] }
                require(book != null && book.type == "notes.book" && book.conflict == null) {
                    "Das Zielnotizbuch ist nicht mehr verfügbar."
                }
            }
            require(record.conflict == null) { "Bitte zuerst den Synchronisationskonflikt auflösen." }
            val note = NotesCodec.decode(record.type, record.id, record.payload)
            // Already under the target: a repeated request ends here without writing.
            if (note.parent == toParent) return@withLock
            // fromParent is the parent the caller saw; a different stored parent means someone
            // else moved the note.
            require(note.parent == fromParent) { "Die Notiz wurde inzwischen verschoben. Bitte erneut auswählen." }
            val saved = store.edit(record.type, record.id, NotesCodec.encode(note.copy(parent = toParent)))
            if (saved.enabled != (scope != "local")) {
                store.enable(record.type, setOf(record.id), scope != "local")
            }
            // The stored payload no longer matches what the editor last wrote, so that payload
            // stops counting as an accepted base.
            written.remove(record.id)
            syncSignals.trySend(Unit)
            // Reschedule reminders so they reflect the new location.
            scheduleNotesReminders(scope)
        }
    }

    /**
     * Returns true when nothing is left to delete, false when the subtree differs from
     * confirmedIds, and throws when any confirmed record has a conflict.
     */
    suspend fun deleteSubtree(id: String, confirmedIds: Set<String>) = withContext(Dispatchers.Default) {
        mutex.withLock {
            val allRecords = records()
            val documents = allRecords.filterNot { it.deleted }.map { NotesCodec.decode(it.type, it.id, it.payload) }
            val subtree = notesSubtree(documents, id)
            if (subtree.isEmpty()) return@withLock true
            // A peer may have added a child while the deletion dialog was open.
            // Never delete beyond the exact subtree the user confirmed.
            if (subtree.map(NoteDocument::id).toSet() != confirmedIds) return@withLock false
            require(allRecords.none { it.id in confirmedIds && it.conflict != null }) {
                "Bitte zuerst den Synchronisationskonflikt auflösen."
            }
            // The whole subtree is marked deleted in a single store call, parents and children
            // together.
            store.markDeleted(subtree.mapTo(mutableSetOf()) { it.type to it.id })
            confirmedIds.forEach(written::remove)
            syncSignals.trySend(Unit)
            scheduleNotesReminders(scope)
            true
        }
    }


    /**
     * records() includes deleted entries, so a deleted book or section still counts as existing
     * here.
     */
    suspend fun ensureStarterNotebook() {
        mutex.withLock {
            val all = records()
            val existingBook = all.firstOrNull { it.type == "notes.book" }
            // Insert the default notebook and its first section in one
            // operation, so a notebook is never stored without its section.
            val frameworkObjects = buildList {
                if (existingBook == null) {
                    val book = NoteDocument(
                        id = "07df703e-051c-43a2-bcb5-5fe61303a79b",
                        type = "notes.book",
                        title = "Notizbuch",
                    )
                    add(book)
                }
                // Only the starter book gets the starter section; a different
                // existing book keeps its own sections.
                if ((existingBook == null || existingBook.id == "07df703e-051c-43a2-bcb5-5fe61303a79b" && !existingBook.deleted) &&
                    all.none { it.type == "notes.section" }
                ) {
                    add(
                        NoteDocument(
                            id = "39e3fb7b-0d61-4e4d-8e7a-ae0ac90e6eb8",
                            type = "notes.section",
                            parent = "07df703e-051c-43a2-bcb5-5fe61303a79b",
                            title = "Bereich 1",
                        ),
                    )
                }
            }
            // An empty list returns without touching the store.
            insertNotebookStructure(frameworkObjects)
        }
    }

    /**
     * Returns the new section rather than the book; both are stored together by
     * insertNotebookStructure.
     */
    suspend fun createNotebook(title: String, firstSectionTitle: String): NoteDocument = withContext(Dispatchers.Default) {
        mutex.withLock {
            val book = NoteDocument(id = newCalendarRecordId(), type = "notes.book", title = title.trim())
            val section = NoteDocument(
                id = newCalendarRecordId(),
                type = "notes.section",
                parent = book.id,
                title = firstSectionTitle.trim(),
            )
            insertNotebookStructure(listOf(book, section))
            section
        }
    }

    private suspend fun insertNotebookStructure(documents: List<NoteDocument>) {
        // Nothing is inserted and no sync is signalled for an empty list.
        if (documents.isEmpty()) return
        val records = documents.map { document ->
            val payload = NotesCodec.encode(document)
            NotesCodec.decode(document.type, document.id, payload)
            CollectionRecord(
                type = document.type,
                id = document.id,
                payload = payload,
                enabled = scope != "local",
            )
        }
        // The whole structure is inserted in one store operation.
        store.insertNew(records)
        syncSignals.trySend(Unit)
    }

    /**
     * Called only by the writer loop; takes the mutex for a single write.
     */
    private suspend fun persist(note: NoteDocument, autosave: Boolean) {
        mutex.withLock { persistLocked(note, autosave) }
    }

    /**
     * Caller must hold the mutex. Merges the incoming note with the stored record, then edits it
     * normally or hands it to preserveConflict.
     */
    private suspend fun persistLocked(note: NoteDocument, autosave: Boolean = false) {
        val allRecords = records()
        val current = allRecords.firstOrNull { it.id == note.id }
        if (current != null) require(current.type == note.type) { "Notizzuordnung darf nicht geändert werden." }
        val currentDocument = current?.let { NotesCodec.decode(it.type, it.id, it.payload) }
        // The payload last written for this note from the same baseline also
        // counts as a base of the editor.
        val acceptedPayload = written[note.id]?.takeIf { (baseline, _) -> baseline == note.baseline }?.second
        val baseline = note.baseline
        // Rebasing applies only to autosaves of existing, non-deleted pages that carry a baseline.
        val editorBase = if (baseline != null && autosave && note.type == "notes.page" &&
            current != null && !current.deleted
        ) {
            NotesCodec.decode(note.type, note.id, baseline)
        } else null
        // Moves go through move(), not the editor: an autosave keeps the
        // stored parent when it differs from the snapshot's parent.
        val localParentMovedDuringSave = editorBase != null &&
            currentDocument != null &&
            currentDocument.parent != note.parent
        // Keep a title that was renamed since the editor's baseline, unless
        // the editor itself changed it to something else.
        val localTitleRenamedDuringSave = editorBase != null &&
            currentDocument != null &&
            currentDocument.title != editorBase.title &&
            (
                note.title == editorBase.title ||
                    note.title == currentDocument.title
                )
        // followUnchangedReminderDates adjusts reminder dates using the editor base and the stored
        // document before parent and title are merged.
        val preparedForConflictAcceptance = if (editorBase != null && currentDocument != null) {
            note.followUnchangedReminderDates(editorBase, currentDocument)
        } else note
        val prepared = if (currentDocument == null) {
            preparedForConflictAcceptance
        } else {
            preparedForConflictAcceptance.copy(
                parent = if (localParentMovedDuringSave) currentDocument.parent else note.parent,
                title = if (localTitleRenamedDuringSave) currentDocument.title else note.title,
            )
        }
        val payload = NotesCodec.encode(prepared)
        NotesCodec.decode(prepared.type, prepared.id, payload)
        // A section needs an active book and a page an active section as parent; a book has none.
        if (note.type != "notes.book") {
            val requiredParent = if (note.type == "notes.section") "notes.book" else "notes.section"
            require(allRecords.any { it.id == prepared.parent && it.type == requiredParent && !it.deleted }) {
                "Übergeordnetes Element fehlt."
            }
        }
        // An identical stored payload ends here: written is not updated, and neither reminders nor
        // sync are triggered.
        if (current != null && !current.deleted && current.payload == payload) return
        // Tree ownership changes go through move(); reject a save that would
        // change the parent.
        require(currentDocument == null || currentDocument.parent == prepared.parent) {
            "Notizzuordnung darf nicht geändert werden."
        }
        // Example: editor baseline P0 and written holding (P0, P1); stored P1 equals
        // acceptedPayload, so not changed. If another write stored P2, it is changed and the
        // rebase check below decides.
        val localChangedSinceBase = current != null && current.payload !in setOf(acceptedPayload, baseline)
        // The stored payload still counts as the editor's base if it equals a
        // captured base rebased the same way as this save.
        val currentBase = !localChangedSinceBase || editorBase != null && listOfNotNull(baseline, acceptedPayload)
            .any { capturedBase ->
                val capturedDocument = NotesCodec.decode(note.type, note.id, capturedBase)
                val capturedPrepared = capturedDocument.followUnchangedReminderDates(
                    editorBase,
                    currentDocument!!,
                    note,
                ).copy(
                    parent = if (localParentMovedDuringSave) prepared.parent else capturedDocument.parent,
                    title = if (localTitleRenamedDuringSave) prepared.title else capturedDocument.title,
                )
                NotesCodec.encode(capturedPrepared) == current!!.payload
            }
        // New records, or active conflict-free records whose stored payload is a base of this
        // save, are edited normally.
        val persisted = when {
            current == null || current.conflict == null && currentBase && !current.deleted ->
                store.edit(note.type, note.id, payload)
            else -> {
                // Only autosaves reach preserveConflict, and only for records with a revision
                // above zero or an existing conflict, excluding deleted records that are also
                // dirty.
                require(
                    autosave &&
                        (current.revision > 0L || current.conflict != null) &&
                        (!current.deleted || !current.dirty)
                ) {
                    "Das Blatt wurde inzwischen geändert. Deine Eingabe bleibt geöffnet. Bitte die aktuelle Fassung neu laden und vergleichen."
                }
                store.preserveConflict(note.type, note.id, payload)
            }
        }
        // Keyed by the incoming baseline so the editor's next autosave from it accepts this
        // payload.
        written[note.id] = note.baseline to persisted.payload
        if (persisted.enabled != (scope != "local")) {
            store.enable(note.type, setOf(note.id), scope != "local")
        }
        scheduleNotesReminders(scope)
        syncSignals.trySend(Unit)
    }

    suspend fun resolve(record: CollectionRecord, useRemote: Boolean) {
        mutex.withLock {
            // Under the lock, so no queued write can land between resolving and clearing the
            // editor state.
            store.resolve(record.type, record.id, useRemote)
            written.remove(record.id)
            attemptedUploads.remove(record.type to record.id)
            // Keeping the local version has to be uploaded, so trigger a sync.
            if (!useRemote) syncSignals.trySend(Unit)
            scheduleNotesReminders(scope)
        }
    }

    /**
     * Copies the local scope's active notes into this scope and then rewrites the local records.
     */
    suspend fun adoptLocal() {
        // Adopting into the local scope itself is refused.
        require(scope != "local")
        val local = defaultNotesRepository()
        require(local.flush()) { "Lokale Notizen konnten noch nicht vollständig gespeichert werden." }
        val source = local.records().filter { !it.deleted }
        // Books, then sections, then pages, so each parent exists before persistLocked checks for
        // it.
        listOf("notes.book", "notes.section", "notes.page").forEach { type ->
            source.filter { it.type == type }.forEach { record ->
                val current = records().firstOrNull { it.id == record.id }
                // A record already here must be active and identical; anything else stops the
                // adoption.
                require(current == null || (!current.deleted && current.payload == record.payload)) {
                    "Notiz wurde bereits abweichend übernommen."
                }
                // Goes through the writer queue, so this method must not hold the mutex while
                // saving.
                save(NotesCodec.decode(type, record.id, record.payload))
            }
        }
        // Update the local records only after every note has been saved here.
        source.forEach { record ->
            local.store.edit(record.type, record.id, record.payload, true)
        }
        // Reschedules reminders for the local scope whose records were just rewritten.
        if (source.isNotEmpty()) scheduleNotesReminders(local.scope)
    }

}
