package de.teltedex.caldavmail.domain

/**
 * Hosted DAV view of a MOrga-owned personal calendar, as MorgaHostedDavContacts is for a book:
 * each UID family of the calendar is one .ics resource DAV clients see. What a DAV client wrote
 * is received into the calendar's records (and through the record log into the store), this
 * device's changed families are published, and a family changed on both sides comes back as a
 * conflict to review. The pull of the calendar's records goes through MorgaHostedDavCalendarPrivate.
 */
class MorgaHostedDavCalendars(
    private val collection: MorgaOwnedCollection,
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val events: EncryptedCalendarEventStore,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit,
) {
    private val private = MorgaHostedDavCalendarPrivate(collection, session, key, resources, service, events, commit, guard)
    private val sourceId = morgaCalendarSourceId(collection.id)

    suspend fun synchronize(): MorgaDavCalendarSyncResult {
        // Receipts of interrupted operations are applied before any state is read.
        recover(::finishRecovered)
        private.pull()
        var states = current()
        val conflicts = mutableListOf<MorgaDavCalendarConflict>()
        var received = 0
        for (state in states.filter { it.pending }) {
            val family = family(state)
            val remote = text(state)
            // A family changed here that differs from the DAV client's version waits for review.
            val local = exported(family)
            if (family.any { it.dirty } && local != remote) {
                conflicts += conflict(state, family, local, remote, "local_changed")
                continue
            }
            if (receive(state, family, remote, null)) received++
        }
        if (received > 0) states = current()
        var published = 0
        val blocked = conflicts.mapTo(HashSet()) { it.uri }
        val snapshot = events.snapshot()
        val bound = snapshot.records.filter { it.sourceId == sourceId }
        for (family in snapshot.calDavFamilies(sourceId)) {
            val rows = bound.filter { it.recordId in family.recordIds }
            val state = states.firstOrNull { state -> !state.deleted && state.records.any { it.id in family.recordIds } }
                ?: states.firstOrNull { it.uri == "${family.uid}.ics" }
            if (state?.pending == true || state?.uri in blocked) continue
            val text = events.originalDocuments.exportCalDavFamily(snapshot, sourceId, family).icalendar
            val same = state != null && !state.deleted && state.contentHash == service.plaintextHash(text)
            if (same && rows.none { it.dirty }) continue
            publish(rows, text, state, family.uid)
            published++
        }
        // A family deleted here leaves its live resource: the deletion goes out too.
        for (state in states.filter { !it.pending && !it.deleted && it.uri !in blocked }) {
            val rows = bound.filter { row -> state.records.any { it.id == row.recordId } }
            if (rows.isEmpty() || rows.any { !it.deleted }) continue
            publish(rows, null, state, "")
            published++
        }
        return MorgaDavCalendarSyncResult(published, received, conflicts)
    }

    /**
     * Settles a reviewed conflict: the DAV client's version replaces the family, or this device's
     * version is taken for the resource and then published over it.
     */
    suspend fun resolve(reviewed: MorgaDavCalendarConflict, choice: MorgaDavConflictResolution): MorgaDavCalendarSyncResult {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch)
        recover(::finishRecovered)
        private.pull()
        val state = current().single { it.uri == reviewed.uri }
        val family = family(state)
        // The reviewed conflict must still describe the current versions on both sides.
        require(
            state.pending && state.revision == reviewed.davRevision &&
                family.associate { it.recordId to it.localVersion } == reviewed.localVersions,
        ) { "Die Kalenderfassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        if (choice != MorgaDavConflictResolution.LOCAL) {
            receive(state, family, text(state), choice)
            return MorgaDavCalendarSyncResult(0, 1, emptyList())
        }
        receive(state, family, exported(family), choice)
        return synchronize()
    }

    /** A moved family kept as a new family of this calendar, taken from [source]'s version. */
    suspend fun copyMoved(reviewed: MorgaDavCalendarConflict, source: MorgaDavCopySource): MorgaDavCopyResult {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch)
        val raw = requireNotNull(if (source == MorgaDavCopySource.LOCAL) reviewed.local?.takeIf { reviewed.localCopyTarget != null } else reviewed.remote?.takeIf { reviewed.davCopyTarget != null })
        var result: MorgaDavCopyResult? = null
        commit {
            guard()
            result = events.copyScopedFamily(events.snapshot(), sourceId, raw, reviewed.interpretationTimeZone, newCalendarRecordId())
            guard()
        }
        return requireNotNull(result)
    }

    /** Drops this device's copy of a moved family, as the move says. */
    suspend fun discardMovedLocal(reviewed: MorgaDavCalendarConflict) {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch && reviewed.discardLocalIds.isNotEmpty())
        recover(::finishRecovered)
        private.pull()
        private.discardLocal(events.snapshot(), reviewed.discardLocalIds)
    }

    /** Retires the DAV resource of a moved family, then synchronizes again. */
    suspend fun discardMovedDav(reviewed: MorgaDavCalendarConflict): MorgaDavCalendarSyncResult {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch && reviewed.canDiscardDav)
        recover(::finishRecovered)
        private.pull()
        val state = current().single { it.uri == reviewed.uri }
        require(state.revision == reviewed.davRevision) { "Die Kalenderfassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        val pending = pending("publish", state.uri, state.revision, emptyList())
        resources.operations().retireMoved(pending.id, pending.uri, pending.expectedDavRevision, pending.expectedSyncRevision, begin(pending), true)
        recover(::finishRecovered)
        return synchronize()
    }

    private suspend fun current(): List<MorgaDavResourceState> {
        val list = ArrayList<MorgaDavResourceState>()
        var after = ""
        var snapshot: MorgaDavStatePage? = null
        while (true) {
            val page = resources.current(after, snapshot = snapshot)
            if (snapshot == null) snapshot = page
            // Every page must report the revision the pull held, so two states never mix.
            require(page.syncRevision == private.syncRevision) {
                "Der Kalender wurde zwischenzeitlich geändert. Bitte erneut aktualisieren."
            }
            list += page.resources
            require(list.size <= 100000 && list.map { it.uri }.distinct().size == list.size)
            after = page.nextAfter
            if (!page.hasMore) return list
        }
    }

    /** The stored records a resource is bound to, or else the family of the resource's UID. */
    private suspend fun family(state: MorgaDavResourceState): List<StoredCalendarEvent> {
        val rows = events.snapshot().records.filter { it.sourceId == sourceId }
        val bound = rows.filter { row -> state.records.any { it.id == row.recordId } }
        if (bound.isNotEmpty() || state.deleted) return bound
        val uid = text(state)?.let(::calendarOriginalRequestUid) ?: return emptyList()
        return rows.filter { it.event.calendarBaseUid() == uid }
    }

    private suspend fun text(state: MorgaDavResourceState): String? {
        val raw = resources.resource(state.uri, state.revision)
        return if (raw.deleted) null else requireNotNull(raw.resourceBase64).calendarOriginalBytes().decodeToString(throwOnInvalidSequence = true)
    }

    /** This device's version of a family as DAV clients would read it; null once it is deleted. */
    private suspend fun exported(family: List<StoredCalendarEvent>): String? {
        val snapshot = events.snapshot()
        val ids = family.filterNot { it.deleted }.mapTo(HashSet()) { it.recordId }
        val current = snapshot.calDavFamilies(sourceId).singleOrNull { it.recordIds == ids } ?: return null
        return events.originalDocuments.exportCalDavFamily(snapshot, sourceId, current).icalendar
    }

    private suspend fun conflict(state: MorgaDavResourceState, family: List<StoredCalendarEvent>, local: String?, remote: String?, reason: String) =
        MorgaDavCalendarConflict(
            collection.id,
            collection.keyEpoch,
            state.uri,
            state.revision,
            requireNotNull(private.syncRevision),
            events.snapshot().calendars.singleOrNull { it.id == collection.id }?.version ?: 0L,
            family.associate { it.recordId to it.localVersion },
            local,
            remote,
            reason,
        )

    /** The family's records as the record log takes them, encrypted with the collection key. */
    private suspend fun changes(snapshot: CalendarEventStoreSnapshot, ids: Set<String>): List<Pair<CollectionRecord, MorgaSyncChange>> {
        val sync = CalendarOriginalRecordSync(service, session, key, events.originalDocuments)
        return calendarCollectionSnapshot(snapshot, emptySet()).records
            .filter { it.type == "calendar.event" && it.id in ids }
            .map { it to sync.externalize(it).copy(collectionId = collection.id) }
    }

    /**
     * Takes [text] (null: deleted) into the family through the record log; false when it already
     * holds it. The records reach the store through the private pull that finishes the operation.
     */
    private suspend fun receive(
        state: MorgaDavResourceState,
        family: List<StoredCalendarEvent>,
        text: String?,
        choice: MorgaDavConflictResolution?,
    ): Boolean {
        guard()
        val snapshot = events.snapshot()
        val uid = family.firstOrNull()?.event?.calendarBaseUid() ?: text?.let(::calendarOriginalRequestUid) ?: return false
        val prepared = if (choice == MorgaDavConflictResolution.LOCAL) {
            CalendarDavPreparedChange(snapshot, family.mapTo(HashSet()) { it.recordId })
        } else {
            events.originalDocuments.prepareCalDavReplacement(snapshot, sourceId, uid, family, text, true, session.userId)
        }
        val changed = changes(prepared.snapshot, prepared.changedRecordIds)
        if (changed.isEmpty()) return false
        // Events kept with their original file need the calendar's source in the same format.
        val definition = prepared.snapshot.calendars.single { it.id == collection.id }
        val source = if (minimumCloudSourceFormat(prepared.snapshot, definition) == 2 &&
            (private.records["calendar.source" to collection.id]?.formatVersion ?: 1) < 2
        ) {
            val change = CalendarOriginalSourceSync(service, session, key, events.originalDocuments)
                .externalize(prepared.snapshot, collection.id).copy(collectionId = collection.id)
            listOf(CollectionRecord(change.type, change.id, "", definition.revision, definition.version) to change)
        } else {
            emptyList()
        }
        val sent = source + changed
        // The versions sent are the ones stored now, so the pull that finishes the receive takes
        // the accepted records in place of them.
        val stored = calendarCollectionSnapshot(snapshot, emptySet()).records.associate { (it.type to it.id) to it.version }
        val pending = pending(
            "receive", state.uri, state.revision,
            sent.map { (record, change) -> MorgaDavSentRecord(record.type, record.id, change.expectedRevision, stored[record.type to record.id] ?: 1, change.formatVersion) },
            choice,
        )
        val durable = begin(pending)
        resources.operations().receive(
            pending.id, pending.uri, pending.expectedDavRevision, pending.expectedSyncRevision,
            sent.map { it.second }, resolution = choice, durability = durable,
        )
        recover(::finishRecovered)
        return true
    }

    /** Publishes a family (null text: its deletion) to its resource, with the records that changed here. */
    private suspend fun publish(rows: List<StoredCalendarEvent>, text: String?, state: MorgaDavResourceState?, uid: String) {
        guard()
        val sent = changes(events.snapshot(), rows.filter { it.dirty }.mapTo(HashSet()) { it.recordId })
        val pending = pending(
            "publish", state?.uri ?: "$uid.ics", state?.revision ?: 0,
            sent.map { (record, change) -> MorgaDavSentRecord(record.type, record.id, change.expectedRevision, record.version, change.formatVersion) },
        )
        val durable = begin(pending)
        resources.operations().publish(
            pending.id, pending.uri, pending.expectedDavRevision, pending.expectedSyncRevision,
            text?.encodeToByteArray()?.let(::calendarOriginalBase64),
            rows.map { MorgaDavPublicationBinding("calendar.event", it.recordId, it.remoteRevision) },
            sent.map { it.second }.ifEmpty { null },
            durability = durable,
        )
        recover(::finishRecovered)
    }

    private fun pending(action: String, uri: String, revision: Long, records: List<MorgaDavSentRecord>, resolution: MorgaDavConflictResolution? = null) =
        MorgaDavPendingOperation(newCalendarRecordId(), collection.id, collection.keyEpoch, action, uri, revision, requireNotNull(private.syncRevision), records, resolution = resolution)

    /** Received records come in with the private pull; sent ones are acknowledged before it. */
    internal suspend fun finishRecovered(pending: MorgaDavPendingOperation, receipt: MorgaDavOperationReceipt) {
        require(pending.collectionId == collection.id && pending.epoch == collection.keyEpoch)
        if (pending.action == "receive") {
            private.pull(pending, receipt)
            return
        }
        commit {
            guard()
            val revisions = receipt.sync.validatedRevisions(pending.records.map { it.acknowledgement() })
            events.acknowledgeCloudBatch(pending.records.map { it.acknowledgement() to revisions.getValue(it.type to it.id) })
            guard()
        }
        private.pull()
    }
}
