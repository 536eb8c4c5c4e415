/*
 * Keeps every calendar event, MOrga calendar definition and cloud sync marker as one encoded
 * snapshot in SecureTextStorage, and each public operation reads, transforms and writes that whole
 * snapshot while holding `mutex`. `read` decodes and checks the stored text and writes it back
 * when decoding repaired it. `write` merges a proposal with the stored state (original sources,
 * source conflicts, tombstones, cloud formats), checks it, encodes it and increments `changes`.
 * CalDAV and device refreshes load outside the store lock, under a per-source lock, and drop their
 * result when the per-source version counter moved during loading. Cloud sync is serialized by
 * `cloudMutex` and calls back into the internal receive and acknowledge methods, while mail
 * invitations and signals go through `upsertLocked`, which keeps stored original documents in step
 * via CalendarOriginalDocuments.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.Pair

/**
 * Only the refresh version counters and per-source refresh locks live in memory; they start empty
 * for each instance, and all other state is in `storage`.
 */
class EncryptedCalendarEventStore(
    private val storage: SecureTextStorage,
) : CalendarEventStore {
    /**
     * Record ids that reference original documents, as of the last read or write; `write` passes
     * them to requireOriginalRetention, and while this is null it reads the ids from storage
     * instead.
     */
    private var lastReadOriginalIds: Set<String>? = null
    /**
     * Guards every read-modify-write of the snapshot and both maps below. Mutex is not reentrant,
     * so `read`, `write`, `upsertLocked`, `replaceSourceLocked` and `withoutEvent` may only run
     * while this lock is already held and must never take it again.
     */
    private val mutex = Mutex()
    /**
     * Serializes whole cloud synchronizations. It is taken before `mutex`, and `mutex` is released
     * between the steps of a sync, so local edits can run between them.
     */
    private val cloudMutex = Mutex()
    /**
     * Per-source counter raised by every local confirmation that touches a source's external
     * events. A missing key reads as null during a refresh but as 0 when raised, so the first
     * raise turns null into 1. Example: a refresh records null, a confirmation sets 1, and the
     * refresh then sees 1 != null and discards its load.
     */
    private val externalRefreshVersions = mutableMapOf<String, Long>()
    /**
     * One lock per source id, created lazily under `mutex` and kept for the life of the store;
     * only one refresh of a given source loads at a time.
     */
    private val externalRefreshLocks = mutableMapOf<String, Mutex>()
    /**
     * Uses the same storage as this store and receives the snapshot from each call.
     */
    private val originals = CalendarOriginalDocuments(storage)
    /**
     * Raised by one on every successful write, so collectors see each change of the stored
     * snapshot.
     */
    override val changes = MutableStateFlow(0L)

    /**
     * Lets code within the module reach the original-document helper of this store.
     */
    internal val originalDocuments: CalendarOriginalDocuments
        get() = originals

    override suspend fun snapshot(): CalendarEventStoreSnapshot =
        mutex.withLock { read() }

    /**
     * Builds the export from the current snapshot, under the lock, so the export and the snapshot
     * it describes belong to the same stored state.
     */
    override suspend fun exportCalendarFile(sourceId: String): CalendarFileExport =
        mutex.withLock {
            val sourceRecord = originals
            val snapshot = read()
            sourceRecord.exportSnapshot(snapshot, sourceId)
        }

    /**
     * Returns the range of the selected sources, with local series expanded; when includeDeclined
     * is false, events whose participationStatus is DECLINED are removed after expansion.
     */
    override suspend fun load(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        includeDeclined: Boolean,
    ): List<CalendarEvent> = mutex.withLock {
        eventsInRange(read(), sourceIds, fromEpochMillis, toEpochMillis)
            .filter { includeDeclined || it.participationStatus != InvitationAnswer.DECLINED }
    }

    /**
     * Both constants hold the same key text. `write` uses StoreKey, and `read` passes the same
     * text directly, so these values must stay equal or reads and writes would address different
     * entries.
     */
    private companion object {
        const val STORAGE_KEY = "calendar-event-store-v1"
        private const val StoreKey = "calendar-event-store-v1"
    }

    // Collects the non-deleted events of the selected sources that touch the range, with local
    // recurring series expanded into their occurrences.
    private fun CalendarEventStoreSnapshot.eventsInRange(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): List<CalendarEvent> {
        // Grouping by source means cancellations and occurrence overrides are only matched against
        // events of the same source. The final sort by start is stable, so events with the same
        // start keep their source order.
        return records
            .asSequence()
            .filter { it.sourceId in sourceIds }
            .groupBy { it.sourceId }
            .values
            .flatMap { sourceRecords ->
                val sourceEvents = withCalendarFileCancellations(sourceRecords.filterNot { it.deleted }.map { it.event })
                // Local overrides of single occurrences, keyed by the uid of their series.
                val overridesByBaseUid = sourceEvents
                    .asSequence()
                    .filter { it.origin == CalendarEventOrigin.MORGA_LOCAL && !it.recurrenceId.isNullOrBlank() }
                    .groupBy { calendarBaseUid(it) }
                // For a local series master, the recurrence ids of its stored overrides are passed
                // as exceptions, so each overridden occurrence appears once, from its stored
                // record, not also from the expansion.
                sourceEvents.flatMap { event ->
                    if (isLocalSeriesMaster(event)) {
                        val overrideIds = overridesByBaseUid[event.uid].orEmpty().mapNotNull { it.recurrenceId }
                        expandLocalSeries(event, overrideIds, fromEpochMillis, toEpochMillis)
                    } else {
                        // An event is kept when it starts before `to` and either ends after `from`
                        // or starts exactly at `from`. Example with from=1000: start 1000, end
                        // 1000 is kept (zero length at the edge), while start 500, end 1000 is
                        // dropped because it ends exactly where the range begins.
                        val overlapsRange = !(event.endEpochMillis <= fromEpochMillis && event.startEpochMillis != fromEpochMillis) &&
                            event.startEpochMillis < toEpochMillis
                        if (overlapsRange) listOf(event) else emptyList()
                    }
                }
            }
            .sortedBy { it.startEpochMillis }
    }

    override suspend fun knownSources(): List<CalendarCollection> =
        mutex.withLock { read().knownSources() }

    /**
     * The name is trimmed and must be 1 to 200 characters; the new definition gets a fresh record
     * id and is appended to the calendars.
     */
    override suspend fun createMorgaCalendar(name: String): MorgaCalendarDefinition =
        mutex.withLock {
            val calendarName = name.trim()
            require(calendarName.isNotEmpty() && calendarName.length <= 200) { "Ungültiger MOrga-Kalendername." }
            val definition = MorgaCalendarDefinition(newCalendarRecordId(), calendarName)
            val current = read()
            write(current.copy(calendars = current.calendars + definition))
            definition
        }

    override suspend fun renameMorgaCalendar(sourceId: String, name: String) {
        mutex.withLock {
            val trimmedName = name.trim()
            // Renaming is stricter than creation: the trimmed name must be 1 to 120 characters
            // with no CR or LF.
            require(trimmedName.isNotEmpty() && trimmedName.length <= 120 && '\n' !in trimmedName && '\r' !in trimmedName) {
                "Ungültiger MOrga-Kalendername."
            }
            // Falls back to a definition with a fixed id and name only when sourceId is the
            // default calendar file source; any other unknown source fails through `error`.
            val snapshot = read()
            // The default calendar file source may not have a stored definition yet.
            val calendar = snapshot.calendars.firstOrNull { it.sourceId == sourceId }
                ?: MorgaCalendarDefinition(
                    "00000000-0000-4000-8000-000000000000",
                    "MOrga"
                ).takeIf { sourceId == defaultCalendarFileSourceId }
                ?: error("Der MOrga-Kalender ist nicht verfügbar.")
            // An unchanged name returns before writing, so neither the version nor the dirty flag
            // changes.
            if (calendar.name == trimmedName) return
            // Raising the version and setting dirty queue the definition for cloud upload.
            val updated = calendar.copy(name = trimmedName, version = calendar.version + 1L, dirty = true)
            // Replaces by definition id; for the fallback definition the filter removes nothing
            // and the definition is stored for the first time.
            write(snapshot.copy(calendars = snapshot.calendars.filterNot { it.id == calendar.id } + updated))
        }
    }

    /**
     * Applies a definition received from the cloud; writes with localOriginalChanges false, so
     * `write` does not run markOriginalSourceEdits on it.
     */
    internal suspend fun receiveCalendarDefinition(id: String, remote: CollectionRemote) {
        mutex.withLock {
            val snapshot = read()
            val updated = snapshot.receiveCalendarCloudDefinition(id, remote)
            // Data classes compare by value, so an unchanged snapshot skips the write and leaves
            // `changes` alone.
            if (updated != snapshot) write(updated, false)
        }
    }

    /**
     * Records that the cloud accepted a sent definition at `revision`; like other cloud callbacks
     * it writes without marking local original edits.
     */
    internal suspend fun acknowledgeCalendarDefinition(
        sent: CollectionRecord,
        revision: Long
    ) {
        mutex.withLock {
            val current = read()
            val updated = current.acknowledgeCalendarCloudSource(sent, revision)
            if (updated != current) write(updated, false)
        }
    }

    /**
     * Parsing and merging of the calendar text are done by `originals` against the current
     * snapshot; this method only writes the prepared snapshot when it differs and returns the
     * prepared result.
     */
    override suspend fun importOriginalCalendarFile(
        text: String,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String,
        expectedUid: String
    ): CalendarImportResult = mutex.withLock {
        val current = read()
        val imported = originals.prepareOriginalImport(
            current,
            text,
            cloudEligible,
            targetSourceId,
            cloudUserId,
            expectedUid
        )
        if (imported.snapshot != current) write(imported.snapshot)
        imported.result
    }

    /**
     * Imports plain events into one importable calendar file source. Keys already present count as
     * duplicates when equal after normalisation and as conflicts otherwise, and nothing existing
     * is overwritten.
     */
    override suspend fun importLocalEvents(
        events: List<CalendarEvent>,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String?
    ): CalendarImportResult = mutex.withLock {
        val current = read()
        // A cloud-eligible import with a user may only go into a store with no owner or the same
        // owner; non-cloud imports, or a null user, skip this check.
        require(
            !cloudEligible || cloudUserId == null ||
                current.cloudUserId.isEmpty() || current.cloudUserId == cloudUserId
        ) {
            "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet."
        }
        // The target must be a calendar file source that reports canImport; otherwise the import
        // throws before anything is read or counted.
        val target = calendarFileSources(current).firstOrNull { source ->
            source.id == targetSourceId && source.canImport
        } ?: throw IllegalArgumentException(
            "Der Zielkalender für den Import ist nicht verfügbar."
        )

        // Stamps an event as a local MOrga event of the target calendar.
        fun CalendarEvent.asImported(): CalendarEvent = copy(
            calendarId = target.id,
            origin = CalendarEventOrigin.MORGA_LOCAL,
            sourceName = target.name,
            resourceId = "",
            etag = ""
        )

        val existingEvents = current.records
            .filter { stored -> stored.sourceId == target.id && !stored.deleted }
            .map(StoredCalendarEvent::event)
        // Keyed by uid plus recurrenceId, so a series master (null recurrenceId) and each of its
        // occurrences are separate keys.
        val occupied = existingEvents
            .groupBy { event -> event.uid to event.recurrenceId }
            .toMutableMap()
        var skipped = 0
        val createdAt = currentMorgaEpochMillis()
        // Incoming events pass through withCalendarFileCancellations together with the existing
        // events of the target before keys are compared.
        val inserted = withCalendarFileCancellations(events, existingEvents).mapNotNull { event ->
            val key = event.uid to event.recurrenceId
            val imported = event.asImported()
            // `occupied` grows as events are inserted, so a second event with the same key in one
            // import is also treated as already present.
            if (key in occupied) {
                // Bestehende Termine werden nicht überschrieben; abweichende Inhalte zählen als Konflikt.
                val comparable = imported
                // A key counts as a conflict when any stored event with that key differs after
                // normalisation; when all are equal it is a plain duplicate and adds nothing to
                // `skipped`.
                if (occupied[key].orEmpty().any { existing ->
                        existing.asImported() != comparable
                    }
                ) {
                    skipped += 1
                }
                null
            } else {
                occupied[key] = listOf(imported)
                StoredCalendarEvent(
                    recordId = newCalendarRecordId(),
                    sourceId = target.id,
                    event = imported,
                    dirty = cloudEligible,
                    modifiedAtEpochMillis = createdAt
                )
            }
        }
        // The limit is checked after all records are built but before the write, so an oversized
        // import stores nothing. Example: 99_990 stored records plus 20 new ones exceed 100_000
        // and throw.
        if (current.records.size + inserted.size > 100_000) {
            throw IllegalArgumentException(
                "Der Terminspeicher hat seine maximale Größe erreicht."
            )
        }
        // When nothing was inserted, no write happens, and the owner stays unchanged even for a
        // cloud-eligible import.
        if (inserted.isNotEmpty()) {
            // The owner is set to cloudUserId only for a cloud-eligible import with a user;
            // otherwise the stored owner is kept.
            val cloudOwner = cloudUserId?.takeIf { cloudEligible } ?: current.cloudUserId
            write(
                current.copy(
                    records = current.records + inserted,
                    cloudUserId = cloudOwner
                )
            )
        }
        // Duplicates are derived from the count of incoming events. Example: 10 events, 6 inserted
        // and 1 conflict give 3 duplicates.
        CalendarImportResult(
            imported = inserted.size,
            duplicates = events.size - inserted.size - skipped,
            conflicts = skipped
        )
    }

    /**
     * Hands the new text, the uid and the records the caller expects to be replaced to
     * `originals`, which builds the replacement snapshot and result.
     */
    override suspend fun replaceMailCalendarFile(
        text: String,
        expectedUid: String,
        expected: List<StoredCalendarEvent>,
        targetSourceId: String,
        cloudEligible: Boolean,
        cloudUserId: String,
    ): CalendarImportResult = mutex.withLock {
        val current = read()
        val replacement = originals.replaceMailCalendarFile(
            current,
            text,
            expectedUid,
            expected,
            targetSourceId,
            cloudEligible,
            cloudUserId,
        )
        // Only persist when the import actually changed the snapshot.
        if (replacement.snapshot != current) write(replacement.snapshot)
        replacement.result
    }

    /**
     * Replaces the stored family of a mail import with the given events, reusing the record ids of
     * matching occurrences.
     */
    override suspend fun confirmMailCalendarImport(sourceId: String, sourceName: String, uid: String, events: List<CalendarEvent>) = mutex.withLock {
        val snapshot = read()
        // Every event must belong to the series `uid`, and at least one event is required.
        require(uid.isNotBlank() && events.isNotEmpty() && events.all { calendarBaseUid(it) == uid })
        val existingFamily = snapshot.mailImportFamily(sourceId, uid)
        // A family member that is dirty, in conflict or bound to an original blocks the
        // confirmation, so it cannot overwrite unsent or original-backed state.
        require(!existingFamily.any { it.dirty || it.conflict != null || it.original != null })
        // Events are deduplicated by uid and recurrenceId, keeping the first; this local
        // `originals` hides the property of the same name in the lambda below.
        val originals = events.distinctBy { it.uid to it.recurrenceId }.map { event ->
            val existing = existingFamily.singleOrNull {
                it.event.uid == event.uid && it.event.recurrenceId == event.recurrenceId
            }
            StoredCalendarEvent(
                recordId = existing?.recordId ?: newCalendarRecordId(),
                sourceId = sourceId,
                event = event.copy(calendarId = sourceId, sourceName = sourceName),
                modifiedAtEpochMillis = currentMorgaEpochMillis()
            )
        }
        // The whole old family is removed before the new records are added, so family members
        // absent from `events` disappear.
        val removedFamilyIds = existingFamily.mapTo(HashSet()) { it.recordId }
        write(snapshot.copy(records = snapshot.records.filterNot { it.recordId in removedFamilyIds } + originals), false)
        // Raised after the write, so a refresh of this source that was already loading discards
        // its result.
        externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1
    }

    /**
     * Public entry that takes the lock and replaces the stored events of one source within the
     * range.
     */
    override suspend fun replaceSource(
        sourceId: String,
        sourceName: String,
        events: List<CalendarEvent>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        cloudEligible: Boolean
    ): Unit = mutex.withLock {
        replaceSourceLocked(sourceId, sourceName, events, fromEpochMillis, toEpochMillis, cloudEligible)
    }

    /**
     * CalDAV refreshes are never cloud-eligible; a null from `load` ends the refresh without a
     * write.
     */
    override suspend fun refreshCalDavSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        load: suspend () -> List<CalendarEvent>?
    ) {
        refreshExternalSource(sourceId, sourceName, from, to, CalendarEventOrigin.CALDAV, false, load)
    }

/**
 * Reloads one CalDAV occurrence. The result is the stored occurrence after the refresh, `expected`
 * when refreshing is not allowed, or null when the server no longer has it.
 */
override suspend fun refreshCalDavOccurrence(
    expected: CalendarEvent,
    refreshAllowed: suspend () -> Boolean,
    load: suspend () -> CalendarEvent?,
): CalendarEvent? {
    // Only CalDAV events with a non-blank uid can be refreshed here; their calendarId is the
    // source whose locks and version are used.
    require(expected.hasCalDavIdentity())
    val sourceId = expected.calendarId
    // The store mutex is held only briefly; the load itself runs outside it.
    val refreshLock = mutex.withLock {
        // Shares the per-source lock with refreshExternalSource, so an occurrence refresh and a
        // full refresh of the same source never load at the same time.
        externalRefreshLocks.getOrPut(sourceId) { Mutex() }
    }
    return refreshLock.withLock {
        // refreshAllowed is asked before and after loading; a false answer returns `expected`
        // unchanged and writes nothing.
        if (!refreshAllowed()) return@withLock expected
        // Recorded before loading; if a confirmation raises the version while `load` runs, the
        // loaded event is discarded below.
        val generation = mutex.withLock { externalRefreshVersions[sourceId] }
        val refreshed = load()
        if (!refreshAllowed()) return@withLock expected
        // A loaded event must still be a CalDAV event for the same stored occurrence as
        // `expected`.
        require(refreshed == null || (refreshed.hasCalDavIdentity() && refreshed.sameStoredOccurrence(expected)))
        mutex.withLock {
            val snapshot = read()
            // The occurrence as currently stored, returned as-is when the loaded data is
            // discarded.
            val result = findOccurrence(snapshot, expected)
            // The source changed while loading; keep the stored state.
            if (externalRefreshVersions[sourceId] != generation) {
                return@withLock result
            }
            if (refreshed == null) {
                // When the server returns nothing, a stored cancellation is kept; otherwise every
                // record for the same stored occurrence is removed, and the write happens only if
                // something was removed.
                if (result?.cancellation != null) return@withLock result
                val records = snapshot.records.filterNot { it.event.sameStoredOccurrence(expected) }
                if (records.size != snapshot.records.size) {
                    write(snapshot.copy(records = records))
                }
                return@withLock null
            }
            // Stores the reloaded event with its attachments replacing the stored ones, never
            // cloud-eligible, and returns the event as stored.
            upsertLocked(
                current = snapshot,
                sourceId = sourceId,
                sourceName = expected.sourceName,
                event = refreshed,
                cloudEligible = false,
                replaceAttachments = true,
            )
        }
    }
}

/**
 * Device refreshes always load a list, stamp DEVICE_LOCAL origin and pass the caller's cloud
 * eligibility through.
 */
override suspend fun refreshDeviceSource(
    sourceId: String,
    sourceName: String,
    from: Long,
    to: Long,
    cloudEligible: Boolean,
    load: suspend () -> List<CalendarEvent>,
) = refreshExternalSource(
    sourceId, sourceName, from, to,
    CalendarEventOrigin.DEVICE_LOCAL, cloudEligible, load,
)

    // Refreshes one external source under its own lock: loads the new events and replaces
    // the stored events for that source if no newer refresh has started meanwhile.
    private suspend fun refreshExternalSource(
        sourceId: String,
        sourceName: String,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        origin: CalendarEventOrigin,
        cloudEligible: Boolean,
        load: suspend () -> List<CalendarEvent>?
    ) {
        // The store lock is held only to look up the per-source lock, and is released before that
        // lock is taken, so no caller holds `mutex` while waiting for a refresh lock.
        val refreshLock = mutex.withLock {
            externalRefreshLocks.getOrPut(sourceId) { Mutex() }
        }
        refreshLock.withLock {
            // The version is recorded before loading, under the store lock, and compared again
            // after loading.
            val version = mutex.withLock { externalRefreshVersions[sourceId] }
            // A null list returns from the whole function; `withLock` is inline, so the return
            // unlocks the per-source lock.
            val events = load() ?: return
            mutex.withLock {
                // A changed version means the source was touched after loading started.
                if (externalRefreshVersions[sourceId] == version) {
                    // All loaded events get the origin of this refresh before being merged.
                    val eventsByOrigin = events.map { it.copy(origin = origin) }
                    replaceSourceLocked(sourceId, sourceName, eventsByOrigin, fromEpochMillis, toEpochMillis, cloudEligible)
                }
            }
        }
    }

    /**
     * Removes a CalDAV series moved to another calendar from its source; nothing is added to the
     * target here.
     */
    override suspend fun confirmCalDavSeriesMove(
        sourceId: String,
        targetId: String,
        resourceId: String
    ) {
        mutex.withLock {
            // The resource id must be non-blank and source and target must differ.
            require(resourceId.isNotBlank() && sourceId != targetId)
            val snapshot = read()
            // Drop the moved series from the source calendar.
            val records = snapshot.records.filterNot { record ->
                record.sourceId == sourceId &&
                    record.event.origin == CalendarEventOrigin.CALDAV &&
                    record.event.resourceId == resourceId
            }
            // Written even when no record matched, which still raises `changes`.
            write(snapshot.copy(records = records))
            // Both calendars' versions are raised, so refreshes of either calendar that were
            // loading during the move are discarded.
            listOf(sourceId, targetId).forEach { calendarId ->
                externalRefreshVersions[calendarId] = (externalRefreshVersions[calendarId] ?: 0L) + 1L
            }
        }
    }

    /**
     * Applies a saved or deleted CalDAV occurrence edit to the stored records of the same resource
     * and etag.
     */
    override suspend fun confirmCalDavGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent,
        deleted: Boolean
    ) {
        mutex.withLock {
            val snapshot = read()
            val calendarId = expected.calendarId
            // Only records of this source with CALDAV origin, the same resource id and the same
            // etag as `expected` are touched; a record whose etag already differs is left as it
            // is.
            val records = snapshot.records.mapNotNull { record ->
                if (
                    record.sourceId == calendarId &&
                    record.event.origin == CalendarEventOrigin.CALDAV &&
                    record.event.resourceId == expected.resourceId &&
                    record.event.etag == expected.etag
                ) {
                    if (
                        record.event.uid == expected.uid &&
                        record.event.recurrenceId == expected.recurrenceId
                    ) {
                        // A deleted occurrence is removed outright instead of becoming a
                        // tombstone; otherwise the record takes the saved event.
                        if (deleted) null else record.copy(event = saved)
                    } else {
                        // Other occurrences of the same resource share the new etag.
                        record.copy(event = record.event.copy(etag = saved.etag))
                    }
                } else {
                    record
                }
            }
            // Always written, then the version is raised, so a running refresh of this calendar
            // discards its load.
            write(snapshot.copy(records = records))
            externalRefreshVersions[calendarId] = (externalRefreshVersions[calendarId] ?: 0L) + 1L
        }
    }

    // Stores the saved occurrence, or drops the expected one when nothing was saved,
    // then bumps the refresh version of the calendar.
    override suspend fun confirmDeviceGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent?,
        cloudEligible: Boolean,
    ) = mutex.withLock {
        // The expected event must carry a device occurrence key.
        require(deviceCalendarOccurrenceKey(expected) != null)
        val current = read()
        val calendarId = expected.calendarId
        if (saved != null) {
            // upsertLocked writes the snapshot itself.
            upsertLocked(current, calendarId, expected.sourceName, saved, cloudEligible, false)
        } else {
            // With cloud eligibility the removed records become dirty tombstones; without it they
            // are dropped.
            val updated = withoutEvent(current, calendarId, expected, cloudEligible)
            if (updated != current) {
                write(updated)
            }
        }
        // Raised even when nothing changed, so any refresh of this calendar loading meanwhile is
        // discarded.
        externalRefreshVersions[calendarId] = (externalRefreshVersions[calendarId] ?: 0L) + 1L
    }

    // Replaces the stored events of one source within [from, to) with the incoming set: matching records are
    // merged, unmatched ones are marked deleted when the source is cloud-eligible and dropped otherwise.
    private suspend fun replaceSourceLocked(
        sourceId: String,
        sourceName: String,
        events: List<CalendarEvent>,
        from: Long,
        to: Long,
        cloudManaged: Boolean
    ) {
        // Everything below runs on one snapshot and ends in a single write, so the caller must
        // hold `mutex`.
        val snapshot = read()
        val now = currentMorgaEpochMillis()
        // Incoming events keyed by identity; when two events share an identity, the later one
        // wins.
        val stableIdentities = events.associateBy(::identity)
        // A record is in scope when it is of this source and strictly overlaps [from, to), or when
        // it has a CalDAV identity among the incoming events, so a CalDAV event moved out of the
        // window is still matched. Example: from 1000, to 2000, a record from 2000 to 2500 is only
        // in scope through its identity.
        val (inScope, outsideScope) = snapshot.records.partition { record ->
            record.sourceId == sourceId && (
                (record.event.endEpochMillis > from && record.event.startEpochMillis < to) ||
                    (hasCalDavIdentity(record.event) && identity(record.event) in stableIdentities)
                )
        }
        // In-scope records by identity; when two in-scope records share one identity, only the
        // later one is in this map.
        val records = inScope.associateBy { identity(it.event) }
        // Out-of-scope records are carried over untouched.
        val retained = outsideScope.toMutableList()
        // Records that some incoming event matches exactly; the fallback search below skips them,
        // so an exact match can't be taken by another event's fallback.
        val reservedIds = stableIdentities.keys.mapNotNull { identity -> records[identity]?.recordId }.toSet()
        val matchedIds = linkedSetOf<String>()
        stableIdentities.forEach { (identity, incoming) ->
            val exact = records[identity]
            // Only incoming events without a CalDAV identity and without an exact match look for a
            // fallback, among in-scope records not yet matched or reserved.
            val fallback = if (exact == null && !hasCalDavIdentity(incoming)) {
                records.values
                    .filter { it.recordId !in matchedIds && it.recordId !in reservedIds }
                    .getOrNull(calendarEventUpsertIndex(records.values.filter { it.recordId !in matchedIds && it.recordId !in reservedIds }, sourceId, incoming))
            } else {
                null
            }
            val previous = exact ?: fallback
            previous?.let { matchedIds += it.recordId }
            val normalizedIncoming = incoming.copy(calendarId = sourceId, sourceName = sourceName)
            // Without a previous record, a new occurrence is merged against the live series master
            // of the same source and base uid, if one is stored.
            val remoteVersion = previous?.event ?: snapshot.records.firstOrNull {
                !it.deleted && it.sourceId == sourceId && calendarBaseUid(it.event) == calendarBaseUid(incoming) && it.event.recurrenceId.isNullOrBlank()
            }?.event
            val event = mergeCalendarEventFromSource(remoteVersion, normalizedIncoming)
            // Records in conflict, or holding a pending local deletion (deleted and dirty), are
            // kept unchanged and the incoming event is not applied to them.
            retained += if (previous?.conflict == null && !(previous != null && previous.deleted && previous.dirty)) {
                if (previous == null) {
                    StoredCalendarEvent(
                        recordId = newCalendarRecordId(),
                        sourceId = sourceId,
                        event = event,
                        dirty = cloudManaged,
                        modifiedAtEpochMillis = now
                    )
                } else if (previous.event == event && !previous.deleted) {
                    // Unchanged content only updates dirty: a cloud-managed record that never
                    // reached the cloud (remoteRevision 0) becomes dirty.
                    previous.copy(
                        dirty = previous.dirty || cloudManaged && previous.remoteRevision == 0L
                    )
                } else {
                    // Changed content, or a revived tombstone, is stored with deleted cleared and
                    // the local version raised by one.
                    previous.copy(
                        event = event,
                        dirty = previous.dirty || cloudManaged,
                        deleted = false,
                        localVersion = previous.localVersion + 1,
                        modifiedAtEpochMillis = now
                    )
                }
            } else {
                requireNotNull(previous)
            }
        }
        // In-scope records no incoming event matched: cancellations, conflicts and pending local
        // deletions stay, cloud-managed records become dirty tombstones, and all others are
        // dropped.
        records.values
            .filterNot { it.recordId in matchedIds }
            .forEach { previous ->
                when {
                    previous.event.cancellation != null && !previous.deleted -> retained += previous
                    previous.conflict != null || previous.deleted && previous.dirty -> retained += previous
                    cloudManaged -> {
                        retained += previous.copy(
                            dirty = true,
                            deleted = true,
                            localVersion = previous.localVersion + 1,
                            modifiedAtEpochMillis = now
                        )
                    }
                }
            }
        // Always writes, even when nothing changed, so `changes` is raised on every refresh that
        // gets this far.
        write(
            snapshot.copy(
                records = retained
            )
        )
    }

    // Stores the event under the lock; CalDAV-origin events bump the source's external refresh version.
    override suspend fun upsert(
        sourceId: String,
        sourceName: String,
        event: CalendarEvent,
        cloudEligible: Boolean,
        replaceAttachments: Boolean,
    ): CalendarEvent = mutex.withLock {
        // The CalDAV version bump happens after upsertLocked has written, so refreshes loading
        // during this upsert discard their result.
        val snapshot = read(); upsertLocked(snapshot, sourceId, sourceName, event, cloudEligible, replaceAttachments).also { if (event.origin == CalendarEventOrigin.CALDAV) externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L }
    }

    /**
     * Applies a received invitation, answered by `participant` with `answer`, to the local MOrga
     * calendar `sourceId` and returns the event as stored.
     */
    override suspend fun receiveLocalInvitation(calendar: String, participant: String, answer: InvitationAnswer, sourceId: String): CalendarEvent = mutex.withLock {
        // The uid the request text refers to, used to find the stored family before the request is
        // parsed.
        val current = read(); val requestUid = calendarOriginalRequestUid(calendar)
        // Collects the non-empty interpretation time zones of the family's original documents;
        // more than one distinct zone is rejected, and none gives an empty context.
        val contexts = current.records.filter { !it.deleted && it.sourceId == sourceId && calendarBaseUid(it.event) == requestUid }.mapNotNull { it.original?.document?.interpretationTimeZone?.takeIf(String::isNotEmpty) }.distinct()
        require(contexts.size <= 1) { "Die Originalserie besitzt widerspr\u00fcchliche Zeitzonenkontexte." }
        val context = contexts.singleOrNull().orEmpty()
        // One key means a single-component request; several keys mean a series request, whose
        // master (blank recurrenceId) is read from the file.
        val requestKeys = inspectGeneratedCalendarExport(calendar, context)
        val request = if (requestKeys.size == 1) readReceivedCalendarRequestInContext(calendar, context) else readCalendarFileInContext(calendar, context).single { it.recurrenceId.isNullOrBlank() }
        // With several keys, the key with an empty recurrenceId is used; `single` fails when there
        // is no such key or more than one.
        val requestKey = requestKeys.singleOrNull() ?: requestKeys.single { it.recurrenceId.isEmpty() }
        // The target must be an importable calendar file source; its name becomes the source name
        // of the stored event.
        val source = calendarFileSources(current).firstOrNull { it.id == sourceId && it.canImport } ?: error("Der verkn\u00fcpfte MOrga-Kalender ist noch nicht verf\u00fcgbar.")
        val family = current.records.filter { !it.deleted && it.sourceId == sourceId && calendarBaseUid(it.event) == calendarBaseUid(request) }
        // A whole-series request is answered through the original-bound local series master, if there is exactly one.
        if (request.recurrenceId.isNullOrBlank()) family.singleOrNull { it.original != null && it.event.recurrenceId.isNullOrBlank() }?.let { stored ->
            val next = receiveOriginalSeriesRequest(originals, current, stored, calendar, participant, answer, true)
            // Writes only on change and returns the updated master record's event.
            if (next != current) write(next); return@withLock next.records.single { it.recordId == stored.recordId }.event
        }
        // From here on, multi-component requests are rejected.
        require(requestKeys.size == 1) { "F\u00fcr die vollst\u00e4ndige Einladung fehlt eine eindeutig originalgebundene lokale Serie." }
        // Every live family member must have the same organizer as the request, compared
        // case-insensitively.
        check(family.all { it.event.organizer.equals(request.organizer, true) }) { "Der Termin ist einem anderen Einladenden zugeordnet." }
        // The participant's entry in attendeeStatuses is added or replaced with the answer.
        val event = request.copy(calendarId = sourceId, origin = CalendarEventOrigin.MORGA_LOCAL, sourceName = source.name, participationStatus = answer, attendeeStatuses = request.attendeeStatuses + (participant to answer))
        // Records whose original component is the same occurrence as the request key.
        val matching = current.records.filter { record -> val key = record.original?.component; record.sourceId == sourceId && key != null && key.uid == requestKey.uid && key.valueType == requestKey.valueType && ((key.recurrenceId.isEmpty() && requestKey.recurrenceId.isEmpty()) || (key.recurrenceId.isNotEmpty() && requestKey.recurrenceId.isNotEmpty() && calendarRecurrenceMatches(record.event.recurrenceId.orEmpty(), record.event.timeZoneId, request.recurrenceId.orEmpty(), request.timeZoneId))) }
        // Live matches are preferred; only when all matches are deleted are deleted ones
        // considered.
        val candidates = matching.filterNot { it.deleted }.ifEmpty { matching }
        require(candidates.size <= 1) { "Das urspr\u00fcngliche Terminvorkommen ist nicht eindeutig zugeordnet." }
        // Without an original match, the record is found by the general upsert index.
        val existing = candidates.singleOrNull() ?: current.records.getOrNull(calendarEventUpsertIndex(current.records, sourceId, event))
        // The sequence is checked against the matching record, or else the family's single series
        // master; two masters are rejected.
        val versionBasis = existing?.event ?: family.filter { it.event.recurrenceId.isNullOrBlank() }.let { masters -> require(masters.size <= 1) { "Die zugeh\u00f6rige Terminserie ist nicht eindeutig zugeordnet." }; masters.singleOrNull()?.event }
        // The request may not be older than what is stored. Example: stored sequence 3 rejects a
        // request with sequence 2 and accepts 3 or higher.
        check(versionBasis == null || versionBasis.sequence <= request.sequence) { "Im Kalender liegt bereits eine neuere Version dieses Termins." }
        // A record bound to an original document is updated through the original, and the event of
        // that same record is returned.
        if (existing?.original != null) {
            val next = receiveStoredOriginalRequest(originals, current, existing, calendar, participant, answer, true)
            if (next != current) write(next); return@withLock next.records.single { it.recordId == existing.recordId }.event
        }
        // An occurrence request needs either a stored record or a local series master in the
        // family.
        require(event.recurrenceId.isNullOrBlank() || existing != null || family.any { isLocalSeriesMaster(it.event) }) { "Die zugeh\u00f6rige Terminserie wurde nicht gefunden." }
        // A single occurrence of an original-bound series becomes a new record next to its master.
        if (!event.recurrenceId.isNullOrBlank() && family.any { it.original != null }) {
            val masters = family.filter { it.original != null && isLocalSeriesMaster(it.event) }
            require(masters.size == 1 && existing == null) { "Das urspr\u00fcngliche Serienvorkommen ist nicht eindeutig zugeordnet." }
            // Rejects the request when an override for the same recurrence is already stored in
            // this source.
            require(current.records.none { record -> record.sourceId == sourceId && calendarBaseUid(record.event) == requestKey.uid && !record.event.recurrenceId.isNullOrBlank() && calendarRecurrenceMatches(record.event.recurrenceId.orEmpty(), record.event.timeZoneId, request.recurrenceId.orEmpty(), request.timeZoneId) }) { "F\u00fcr dieses Serienvorkommen liegt bereits eine gespeicherte Fassung vor." }
            val next = receiveNewOriginalRequest(originals, current, masters.single(), calendar, participant, answer, true)
            write(next)
            // The new occurrence is the only record whose id was not in the snapshot before.
            val previousIds = current.records.mapTo(HashSet()) { it.recordId }
            return@withLock next.records.single { it.recordId !in previousIds }.event
        }
        // Everything else is stored as a plain local upsert, never marked for cloud upload.
        upsertLocked(current = current, sourceId = sourceId, sourceName = source.name, event = event, cloudEligible = false, replaceAttachments = false)
    }

    // Merges the incoming event into the stored snapshot, updates the linked original or creates an
    // original occurrence for a series master, and writes the updated snapshot.
    private suspend fun upsertLocked(
        current: CalendarEventStoreSnapshot,
        sourceId: String,
        sourceName: String,
        event: CalendarEvent,
        cloudEligible: Boolean,
        replaceAttachments: Boolean,
        originalParticipant: String? = null,
        originalCancellation: Boolean = false
    ): CalendarEvent {
        // The event takes the target source's id and name before it is matched, so matching and
        // storage use the same source.
        val newEvent = event.copy(calendarId = sourceId, sourceName = sourceName)
        // An index of -1 means no stored record matches, and a new record is appended.
        val index = calendarEventUpsertIndex(current.records, sourceId, newEvent)
        val existingRecord = current.records.getOrNull(index)
        // With replaceAttachments, the incoming attachments replace the merged ones, so
        // attachments can also be removed.
        val merged = mergeCalendarEventFromSource(existingRecord?.event, newEvent).let { merged ->
            if (replaceAttachments) merged.copy(attachments = newEvent.attachments) else merged
        }
        val records = current.records.toMutableList()
        val stored = records.getOrNull(index)
        val updatedRecord = stored?.let {
            // An unchanged, live record only updates dirty: cloudEligible marks it dirty when it
            // never reached the cloud (remoteRevision 0).
            if (it.event == merged && !it.deleted) it.copy(dirty = it.dirty || (cloudEligible && it.remoteRevision == 0L))
            else it.copy(event = merged, dirty = it.dirty || cloudEligible, deleted = false, modifiedAtEpochMillis = currentMorgaEpochMillis(), localVersion = it.localVersion + 1)
        } ?: StoredCalendarEvent(newCalendarRecordId(), sourceId, merged, dirty = cloudEligible, modifiedAtEpochMillis = currentMorgaEpochMillis())
        // Replaces the record in place, keeping its position, or appends the new record.
        if (index >= 0) records[index] = updatedRecord else records += updatedRecord
        var working = current.copy(records = records)
        // The original document is edited only when the original projection of the event changed,
        // so edits outside that projection leave the document alone.
        if (updatedRecord.original != null && current.records.getOrNull(index)?.event?.let(::originalProjection) !=
            originalProjection(merged)
        ) {
            working = originals.editStoredOriginal(working, updatedRecord, originalParticipant, cancellation = originalCancellation)
        } else if (index < 0 && !merged.recurrenceId.isNullOrBlank()) {
            val candidates = current.records.filter { candidate ->
                !candidate.deleted &&
                    candidate.sourceId == sourceId &&
                    candidate.event.uid == merged.calendarBaseUid() &&
                    candidate.event.isLocalSeriesMaster() &&
                    candidate.original != null
            }
            if (candidates.isNotEmpty()) {
                require(candidates.size == 1) { "Die Originalserie ist nicht eindeutig zugeordnet." }
                working = originals.createStoredOriginalOccurrence(
                    working,
                    updatedRecord,
                    candidates.single(),
                    participant = originalParticipant,
                    cancellation = originalCancellation
                )
            }
        }
        // Returns the event as stored after the original processing, which can differ from
        // `merged`.
        write(working)
        return working.records.first { it.recordId == updatedRecord.recordId }.event
    }

    /**
     * Records [participant]'s answer on a locally organized event. Throws [CalendarGridConflict]
     * when the stored occurrence no longer matches [expected] or the participant isn't invited.
     */
    override suspend fun updateLocalParticipation(
        expected: CalendarEvent,
        participant: String,
        answer: InvitationAnswer
    ) = mutex.withLock {
        // The stored occurrence must still match what the caller saw; any difference in the
        // checked fields throws CalendarGridConflict.
        val snapshot = read()
        val current = findOccurrence(snapshot, expected)
            ?.takeIf {
                // Only live local events with an organizer can be answered, the participant must
                // be an invited attendee, and the organizer can't answer their own event.
                it.origin == CalendarEventOrigin.MORGA_LOCAL &&
                    it.cancellation == null &&
                    it.sequence == expected.sequence &&
                    it.participationStatus == expected.participationStatus &&
                    it.organizer.isNotBlank() &&
                    it.organizer.equals(expected.organizer, ignoreCase = true) &&
                    !it.organizer.equals(participant, ignoreCase = true) &&
                    it.attendees.any { attendee -> attendee.equals(participant, true) }
            }
            ?: throw CalendarGridConflict()
        // Any key equal to the participant ignoring case is removed first. Example: {"A@x":
        // ACCEPTED} answered by "a@x" with DECLINED gives {"a@x": DECLINED}.
        val attendeeStatuses =
            current.attendeeStatuses
                .filterKeys { !it.equals(participant, ignoreCase = true) } + (participant to answer)
        // An occurrence drops its recurrence rule so it is stored as a single override; a master
        // keeps its rule.
        val updated =
            current.copy(
                participationStatus = answer,
                attendeeStatuses = attendeeStatuses,
                recurrenceRule =
                    if (current.recurrenceId.isNullOrBlank()) {
                        current.recurrenceRule
                    } else {
                        null
                    }
            )
        // Cloud eligibility follows store ownership, and the participant is passed on so the
        // original document records the reply.
        upsertLocked(
            current = snapshot,
            sourceId = updated.calendarId,
            sourceName = current.sourceName,
            event = updated,
            cloudEligible = snapshot.cloudUserId.isNotEmpty(),
            replaceAttachments = false,
            originalParticipant = participant
        )
    }

    override suspend fun editLocalGridOccurrence(
        expected: CalendarEvent,
        proposal: CalendarEvent?,
        cloudEligible: Boolean,
    ): CalendarEvent = mutex.withLock {
        // Only grid-editable occurrences outside "team-calendar:" calendars may be edited here.
        require(isGridEditableOccurrence(expected) && !expected.calendarId.startsWith("team-calendar:"))
        val sourceId = expected.calendarId
        val current = read()
        // The occurrence is looked up in the expanded view, so occurrences generated from a series
        // master can be edited before they have a record.
        val window = gridOccurrenceWindow(expected)
        val existing = current.eventsInRange(setOf(sourceId), window.first, window.last)
            .singleOrNull {
                it.uid == expected.uid &&
                    it.recurrenceId == expected.recurrenceId &&
                    isGridEditableOccurrence(it)
            } ?: throw CalendarGridConflict()
        // The stored schedule must still equal what the caller saw.
        if (!sameGridSchedule(existing, expected)) throw CalendarGridConflict()
        val seriesUid = calendarBaseUid(existing)
        // A pending cloud conflict on the series master (null recurrenceId) or on this occurrence
        // blocks the edit.
        val conflicting = current.records.any { record ->
            record.sourceId == sourceId &&
                record.conflict != null &&
                calendarBaseUid(record.event) == seriesUid &&
                (record.event.recurrenceId == null || record.event.recurrenceId == existing.recurrenceId)
        }
        if (conflicting) throw CalendarGridConflict()
        // The edit raises the sequence, stores the occurrence without a rule and clears the etag;
        // a missing proposal time keeps the current one.
        val edited = existing.copy(
            startEpochMillis = proposal?.startEpochMillis ?: existing.startEpochMillis,
            endEpochMillis = proposal?.endEpochMillis ?: existing.endEpochMillis,
            sequence = existing.sequence + 1,
            recurrenceRule = null,
            etag = "",
        )
        val sourceName = existing.sourceName
        // A null proposal removes the occurrence; the bumped copy is still returned.
        if (proposal == null) {
            write(withoutEvent(current, sourceId, existing, cloudEligible))
            edited
        } else {
            // End may equal start, so zero-length occurrences are allowed.
            require(edited.endEpochMillis >= edited.startEpochMillis)
            // For a generated occurrence no record matches, so upsertLocked stores a new override.
            upsertLocked(current, sourceId, sourceName, edited, cloudEligible, true)
        }
    }

    /**
     * Moves a whole local series master, with its overrides, to another calendar.
     */
    override suspend fun moveLocalSeries(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean,
    ): CalendarEvent = moveLocalFamily(original, edited, cloudEligible, true)

    /**
     * Moves a single non-recurring local event to another calendar.
     */
    override suspend fun moveLocalEvent(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean,
    ): CalendarEvent = moveLocalFamily(original, edited, cloudEligible, false)

    private suspend fun moveLocalFamily(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean,
        series: Boolean,
    ): CalendarEvent = mutex.withLock {
        // The original must be a local master-level event (no recurrenceId) whose series flag
        // matches the chosen operation.
        require(
            original.origin == CalendarEventOrigin.MORGA_LOCAL &&
                original.uid.isNotBlank() &&
                original.recurrenceId.isNullOrBlank() &&
                isLocalSeriesMaster(original) == series
        )
        // The edited event keeps the uid and moves to a different, non-blank calendar.
        require(
            edited.origin == CalendarEventOrigin.MORGA_LOCAL &&
                edited.uid == original.uid &&
                edited.recurrenceId.isNullOrBlank() &&
                edited.calendarId.isNotBlank() &&
                edited.calendarId != original.calendarId
        )
        val current = read()
        val active = current.records.filterNot { it.deleted }
        val target = active.filter { it.sourceId == edited.calendarId }
        // Every live record of the target calendar must be a local MOrga event.
        check(target.all { it.event.origin == CalendarEventOrigin.MORGA_LOCAL }) {
            "Der Zielkalender ist kein lokaler MOrga-Kalender."
        }
        // The target may not already hold an event of the same series uid.
        check(target.none { calendarBaseUid(it.event) == original.uid }) {
            "Im Zielkalender gibt es bereits einen Termin mit dieser Serienkennung."
        }
        val family = active.filter {
            it.sourceId == original.calendarId &&
                it.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                calendarBaseUid(it.event) == original.uid
        }
        val master = family.singleOrNull { it.event.recurrenceId.isNullOrBlank() }
        // The stored master must equal `original`, a single event must have no overrides, and no
        // family member may be in conflict; otherwise the caller must reopen.
        check(
            master?.event == original &&
                (series || family.size == 1) &&
                family.none { it.conflict != null }
        ) { "Der Termin hat sich geändert. Bitte erneut öffnen." }
        // Families with stored original documents are moved by moveStoredOriginalFamily, and the
        // event stored for the master is returned.
        val result = if (family.any { it.original != null }) {
            // Families with stored original documents are moved together with those documents.
            val next = moveStoredOriginalFamily(originals, current, family, edited, cloudEligible)
            write(next)
            // The check above guarantees a master whose event equals `original`, so the `!!` can't
            // fail.
            next.records.single { it.recordId == master!!.recordId }.event
        } else {
            val ids = family.map { it.recordId }.toHashSet()
            val now = currentMorgaEpochMillis()
            val next = current.records.map { record ->
                if (record.recordId !in ids) {
                    record
                } else {
                    // The master takes the edited content; overrides keep their own content and
                    // only change calendar.
                    val target = if (record == master) edited else record.event
                    record.copy(
                        sourceId = edited.calendarId,
                        event = target.copy(
                            calendarId = edited.calendarId,
                            sourceName = edited.sourceName,
                        ),
                        dirty = record.dirty || cloudEligible,
                        modifiedAtEpochMillis = now,
                        localVersion = record.localVersion + 1,
                    )
                }
            }
            write(current.copy(records = next))
            // Returns `edited` as passed in, not the stored copy with its rewritten calendar
            // fields.
            edited
        }
        result
    }

    // The delete operation and the helper that removes one event from a snapshot.
    // They use these members of the class:
    //   private suspend fun read(): CalendarEventStoreSnapshot
    //   suspend fun write(snapshot: CalendarEventStoreSnapshot, ...), every parameter after the snapshot has a default
    //   private fun identity(event: CalendarEvent): String
    override suspend fun delete(sourceId: String, event: CalendarEvent, cloudEligible: Boolean) {
        mutex.withLock {
            val current = read()
            val updated = current.withoutEvent(sourceId, event, cloudEligible)
            if (updated != current) write(updated)
            // Deleting a CalDAV event raises its source version even when nothing was stored, so a
            // running refresh can't bring the event back.
            if (event.origin == CalendarEventOrigin.CALDAV) {
                externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
            }
        }
    }

    // Deleting a single occurrence of a local series adds an EXDATE to its master record.
    private suspend fun CalendarEventStoreSnapshot.withoutEvent(
            sourceId: String,
            event: CalendarEvent,
            cloudEligible: Boolean
    ): CalendarEventStoreSnapshot {
        // Runs on this snapshot without writing; the caller writes the result.
        val baseUid = event.calendarBaseUid()
        // For an override of a local series, the live master of the same source and base uid is
        // located so the occurrence can be excluded there.
        val localMasterIndex =
                if (
                        event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                                !event.recurrenceId.isNullOrBlank()
                ) {
                    records.indexOfFirst { stored ->
                        stored.sourceId == sourceId &&
                                !stored.deleted &&
                                stored.event.uid == baseUid &&
                                stored.event.isLocalSeriesMaster()
                    }
                } else {
                    -1
                }
        val matchingIndexes =
                records.indices.filter { index ->
                    val stored = records[index]
                    // Deleted records and records of other sources never match.
                    if (stored.deleted || stored.sourceId != sourceId) return@filter false
                    // Records with the same identity as the event always match.
                    if (identity(stored.event) == identity(event)) return@filter true
                    // A master-level event without a device occurrence key matches every record
                    // with its non-blank resource id, so deleting it removes all occurrences
                    // stored for that resource.
                    val sameExternalResource =
                            (event.recurrenceId.isNullOrBlank() &&
                                    deviceCalendarOccurrenceKey(event) == null) &&
                                    event.resourceId.isNotBlank() &&
                                    stored.event.resourceId == event.resourceId
                    // Same non-blank uid and same recurrenceId also match.
                    val sameRecurrence =
                            event.uid.isNotBlank() &&
                                    stored.event.uid == event.uid &&
                                    stored.event.recurrenceId == event.recurrenceId
                    // Deleting a local series master also matches every local record of that
                    // series, overrides included.
                    val localSeries =
                            event.isLocalSeriesMaster() &&
                                    stored.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                                    stored.event.calendarBaseUid() == baseUid
                    sameExternalResource || sameRecurrence || localSeries
                }
        // Nothing to remove and no master to update returns the same snapshot, so callers skip the
        // write.
        if (matchingIndexes.isEmpty() && localMasterIndex < 0) return this
        // When `originals` handles the selection for original-bound records it returns the whole
        // result, and the plain removal below is skipped.
        originals.removeOriginalSelection(
                        this,
                        sourceId,
                        event,
                        matchingIndexes.mapTo(HashSet()) { records[it].recordId },
                        cloudEligible
                )
                ?.let {
                    return it
                }
        val updatedRecords = records.toMutableList()
        if (localMasterIndex >= 0) {
            val master = updatedRecords[localMasterIndex]
            val recurrenceId = requireNotNull(event.recurrenceId)
            // An 8-character recurrence id produces the date form of the exclusion; any other id
            // produces the date-time form.
            val exclusion =
                    if (recurrenceId.length == 8) {
                        "EXDATE;VALUE=DATE:$recurrenceId"
                    } else {
                        "EXDATE:$recurrenceId"
                    }
            val properties = master.event.recurrenceProperties
            // Lines are compared exactly, so repeating the same deletion adds no second exclusion.
            if (properties.lineSequence().none { it == exclusion }) {
                // The exclusion is appended with CRLF separators and a trailing CRLF; an empty
                // property block is filtered out, so no blank first line appears.
                updatedRecords[localMasterIndex] =
                        master.copy(
                                event =
                                        master.event.copy(
                                                recurrenceProperties =
                                                        listOf(
                                                                        properties.trimEnd('\r', '\n'),
                                                                        exclusion
                                                                )
                                                                .filter { it.isNotEmpty() }
                                                                .joinToString(
                                                                        separator = "\r\n",
                                                                        postfix = "\r\n"
                                                                )
                                        ),
                                dirty = master.dirty || cloudEligible,
                                modifiedAtEpochMillis = currentMorgaEpochMillis(),
                                localVersion = master.localVersion + 1L
                        )
            }
        }
        // Cloud-eligible deletions become dirty tombstones so the deletion can be uploaded;
        // otherwise the records are removed, from the highest index down so the remaining indexes
        // stay valid.
        if (cloudEligible) {
            matchingIndexes.forEach { index ->
                updatedRecords[index] =
                        updatedRecords[index].copy(
                                dirty = true,
                                deleted = true,
                                modifiedAtEpochMillis = currentMorgaEpochMillis(),
                                localVersion = updatedRecords[index].localVersion + 1L
                        )
            }
        } else {
            matchingIndexes.asReversed().forEach { updatedRecords.removeAt(it) }
        }
        return copy(records = updatedRecords)
    }

    /** Remova os nossos registos MORGA_LOCAL que correspondem ao convite cancelado. */
    override suspend fun removeLocalCancelled(
        ownEmail: String,
        invitation: CalendarInvitationDetails,
        cloudEligible: Boolean
    ): Boolean = mutex.withLock {
        // Collects stored local events and unstored occurrences of local series that the
        // cancellation covers, then deletes them one by one from a running snapshot.
        val snapshot = read()
        val stored = snapshot.records.asSequence()
            .filterNot(CalendarEventStoreRecord::deleted)
            .map(CalendarEventStoreRecord::event)
            .filter { event ->
                event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                    calendarCancellationMatches(ownEmail, event, invitation)
            }
        // Includes occurrences of series that are already cancelled, so every matching instance is
        // considered.
        val virtual = snapshot.unstoredLocalOccurrences(
            uid = invitation.uid,
            organizer = invitation.organizer,
            recurrenceId = invitation.recurrenceId,
            timeZoneId = recurrenceTimeZone(invitation),
            includeCancelled = true
        ).filter { event -> calendarCancellationMatches(ownEmail, event, invitation) }
        // Sorted by calendar id so deletions run in a fixed order.
        val cancelled = (stored + virtual).sortedBy { event -> event.calendarId }
        var current = snapshot
        // Each deletion works on the result of the previous one; an unstored occurrence of a local
        // series is excluded on its master.
        cancelled.forEach { event -> current = withoutEvent(current, event.calendarId, event, cloudEligible) }
        if (current != snapshot) write(current)
        // True when the cancellation changed the stored state.
        current != snapshot
    }

    /**
     * Stores occurrences of local series that a mail signal changes but that have no record yet;
     * returns whether any were added.
     */
    override suspend fun applyToUnstoredLocalOccurrence(ownEmail: String, signal: CalendarMailSignal, cloudEligible: Boolean): Boolean = mutex.withLock {
        // A signal without a recurrence id concerns no single occurrence, so nothing is done.
        if (signal.recurrenceId.isBlank()) return@withLock false
        val current = read()
        val targets = current.unstoredLocalOccurrences(signal.uid, signal.organizer, signal.recurrenceId, signal.timeZoneId)
        // Only occurrences the signal actually changes become new records; unchanged ones are
        // skipped.
        val added = targets.mapNotNull { event ->
            val updated = applyCalendarSignal(
                ownEmail = ownEmail,
                event = event,
                signal = signal
            )
            if (updated == event) null else {
                StoredCalendarEvent(
                    recordId = newCalendarRecordId(),
                    sourceId = event.calendarId,
                    event = updated,
                    dirty = cloudEligible,
                    modifiedAtEpochMillis = currentMorgaEpochMillis()
                )
            }
        }
        if (added.isEmpty()) return@withLock false
        // Records are added one at a time, so each can be linked to the single original-bound
        // series master of its source.
        val next = added.fold(current) { snapshot, record ->
            val withRecord = snapshot.copy(records = snapshot.records + record)
            val masters = withRecord.records
                .filter { stored ->
                    !stored.deleted && stored.sourceId == record.sourceId && stored.event.uid == calendarBaseUid(record.event) && stored.event.isLocalSeriesMaster() && stored.original != null
                }
            if (masters.isEmpty()) return@fold withRecord
            require(masters.size == 1) { "Die Originalserie ist nicht eindeutig zugeordnet." }
            originals.createStoredOriginalOccurrence(
                snapshot = withRecord,
                edited = record,
                master = masters.single(),
                participant = signal.sender.takeIf { signal.method == "REPLY" },
                cancellation = signal.method == "CANCEL"
            )
        }
        write(next)
        true
    }

    override suspend fun applyMailSignal(
        ownEmail: String,
        event: CalendarEvent,
        signal: CalendarMailSignal,
        cloudEligible: Boolean
    ): CalendarEvent = mutex.withLock {
        val snapshot = read()
        // The signal is applied to the stored record the upsert index finds for this event, if
        // there is one.
        val targetIndex = calendarEventUpsertIndex(snapshot.records, event.calendarId, event)
        val stored = snapshot.records.getOrNull(targetIndex)
        // A stored tombstone absorbs the signal: its event is returned and nothing is written.
        if (stored?.deleted == true) return@withLock stored.event
        val storedEvent = stored?.event
        // A stored CalDAV event is merged with the incoming copy; otherwise the stored event wins,
        // or the incoming event when none is stored.
        val base = if (storedEvent?.origin == CalendarEventOrigin.CALDAV) {
            mergeCalendarEventFromSource(storedEvent, event)
        } else {
            storedEvent ?: event
        }
        val next = applyCalendarSignal(ownEmail, base, signal)
        // A signal that changes nothing returns without writing.
        if (next == base) return@withLock base
        // An original-bound record in conflict can't take a signal until the conflict is resolved.
        if (stored?.original != null && stored.conflict != null) {
            throw IllegalArgumentException("Bitte den Kalenderkonflikt vor der Antwortübernahme auflösen.")
        }
        upsertLocked(
            current = snapshot,
            sourceId = next.calendarId,
            sourceName = next.sourceName,
            event = next,
            cloudEligible = cloudEligible,
            replaceAttachments = false,
            originalParticipant = if (signal.method == "REPLY") signal.sender else null,
            originalCancellation = signal.method == "CANCEL"
        )
    }

    // Occurrences of local recurring series matching the given instance that have no stored record yet.
    private fun CalendarEventStoreSnapshot.unstoredLocalOccurrences(
        uid: String,
        organizer: String,
        recurrenceId: String,
        timeZoneId: String,
        includeCancelled: Boolean = false
    ): List<CalendarEvent> {
        // Without a recurrence id there is no single occurrence to look for.
        if (recurrenceId.isBlank()) return emptyList()
        val masters = records.filter { record ->
            val series = record.event
            !record.deleted &&
                isLocalSeriesMaster(series) &&
                (includeCancelled || series.cancellation == null) &&
                series.uid == uid &&
                series.organizer.equals(organizer, ignoreCase = true)
        }
        if (masters.isEmpty()) return emptyList()
        // The occurrence is searched for in a window of two days (172_800_000 ms) on each side of
        // its computed start, so it is found even when its stored start lies up to two days away
        // from that value.
        val targetMillis = calendarRecurrenceEpoch(recurrenceId, timeZoneId)
        val margin = 2L * 24L * 60L * 60L * 1000L
        return masters.mapNotNull { master ->
            val alreadyStored = records.any { record ->
                record.sourceId == master.sourceId &&
                    calendarEventMatches(record.event, uid, organizer, recurrenceId, timeZoneId)
            }
            if (alreadyStored) return@mapNotNull null
            // Stored overrides are ignored here because the check above already excluded sources
            // with a stored record.
            expandLocalSeries(
                master = master.event,
                exceptions = emptyList(),
                from = targetMillis - margin,
                to = targetMillis + margin
            ).firstOrNull { occurrence ->
                calendarEventMatches(occurrence, uid, organizer, recurrenceId, timeZoneId)
            }?.copy(recurrenceRule = null)
        }
    }

    /**
     * Feeds a stored record through the normal cloud receive path: deleted records carry an empty
     * payload, and records bound to an original use format version 2.
     */
    override suspend fun applyRemote(record: StoredCalendarEvent) {
        receiveCloud(
            id = record.recordId,
            remote = CollectionRemote(
                revision = record.remoteRevision,
                payload = if (record.deleted) {
                    ""
                } else {
                    CalendarEventStoreCodec.encodeRecord(record)
                },
                deleted = record.deleted,
                formatVersion = if (record.original == null) 1 else 2
            )
        )
    }

    // Runs under the store's mutex: checks that the store belongs to the same user, marks
    // unsynced local events as dirty and writes the result back if anything changed.
    override suspend fun queueLocalCalendarsForSync(userId: String) = mutex.withLock {
        // Requires a non-blank user and rejects a store owned by another user.
        require(userId.isNotBlank())
        val current = read()
        if (current.cloudUserId.isNotEmpty() && current.cloudUserId != userId) {
            throw IllegalArgumentException("Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet.")
        }
        // Only live local records that are clean and never reached the cloud (remoteRevision 0)
        // are marked dirty, each with a raised local version.
        val records = current.records.map { record ->
            val event = record.event
            if (
                event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                !record.deleted &&
                !record.dirty &&
                record.remoteRevision == 0L
            ) {
                record.copy(dirty = true, localVersion = record.localVersion + 1)
            } else {
                record
            }
        }
        // The owner is set only when some record changed; a store with nothing to queue keeps its
        // owner.
        if (records != current.records) {
            write(current.copy(records = records, cloudUserId = userId))
        }
    }

    // Takes the cloud lock, commits the calendar store under its own lock when the store
    // belongs to the given user, and then runs the collection synchronizer.
    override suspend fun synchronizeCloud(
        userId: String,
        transport: CollectionTransport,
        syncedDeviceSources: Set<String>,
        ensureDefaultCalendar: Boolean
    ): CollectionSyncResult = cloudMutex.withLock {
        // A blank user fails before any lock on the store is taken.
        require(userId.isNotBlank())
        // The local preparation runs inside transport.commitLocally and under the store lock, and
        // is finished before the synchronizer starts.
        transport.commitLocally { mutex.withLock {
            val current = read()
            var snapshot = current
            if (current.cloudUserId.isNotEmpty() && current.cloudUserId != userId) {
                throw IllegalArgumentException(
                    "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet. Es wurden keine Daten übertragen."
                )
            }
            // A store not yet initialized, or without an owner, is claimed for this user; the
            // copy's first positional property is set to 0L.
            if (!current.coreInitialized ||
                !current.calendarCatalogInitialized ||
                current.cloudUserId.isEmpty()
            ) {
                snapshot =
                    current.copy(
                        0L,
                        cloudUserId = userId,
                        coreInitialized = true,
                        calendarCatalogInitialized = true
                    )
            }
            // The default calendar is added only when it is neither defined nor tombstoned, so a
            // deleted default calendar isn't recreated.
            if (ensureDefaultCalendar &&
                current.calendars.none { it.id == "00000000-0000-4000-8000-000000000000" } &&
                current.calendarTombstones.none { it.id == "00000000-0000-4000-8000-000000000000" }
            ) {
                snapshot =
                    snapshot.copy(
                        calendars = snapshot.calendars + MorgaCalendarDefinition(
                            id = "00000000-0000-4000-8000-000000000000",
                            name = "MOrga"
                        )
                    )
            }
            if (snapshot != current) write(snapshot)
        } }
        // The synchronizer runs under cloudMutex but outside `mutex`, and reaches this store
        // through CalendarCollectionSyncStore, whose calls take `mutex` again.
        CollectionSynchronizer(
            CalendarCollectionSyncStore(this, syncedDeviceSources),
            setOf("calendar.event", "calendar.source")
        ).synchronize(transport)
    }

    /**
     * Decides one cloud conflict, keeping the remote or the local version.
     */
    override suspend fun resolveCloudConflict(
        record: StoredCalendarEvent,
        useRemote: Boolean,
    ) {
        mutex.withLock {
            val current = read()
            val local = current.records.firstOrNull { it.recordId == record.recordId }
                ?: throw IllegalStateException("Termin nicht mehr vorhanden.")
            // The caller's record must still carry the stored local version and conflict, and must
            // be in conflict at all; otherwise CalendarConflictChanged is thrown.
            if (local.localVersion != record.localVersion || local.conflict != record.conflict || record.conflict == null) {
                throw CalendarConflictChanged()
            }
            val overview = calendarCloudConflictOverview(current)
            // The record must appear in the conflict overview, so a conflict is resolved through a
            // record the overview lists.
            require(overview.events.any { it.recordId == local.recordId }) {
                "Bitte den zusammengehörigen Kalenderkonflikt vollständig entscheiden."
            }
            // The resolution, original documents included, is done by
            // resolveStoredOriginalConflict and written in one step.
            write(resolveStoredOriginalConflict(originals, current, local, useRemote))
        }
    }

    /**
     * Applies one received cloud event and writes without marking local original edits.
     */
    internal suspend fun receiveCloud(
        id: String,
        remote: CollectionRemote,
    ) = mutex.withLock {
        val current = read()
        val next = receiveCalendarCloudEvent(current, id, remote)
        // Only persist when the incoming cloud event actually changed the snapshot
        if (next != current) write(next, false)
    }

    // Checks a conflict for original sources against the stored snapshot, then stores it in place of
    // any earlier conflict for the same sources.
    internal suspend fun stageOriginalSourceConflict(
        view: CalendarOriginalRemoteView.Complete,
        revision: Long,
    ): Unit = mutex.withLock {
        // Every check below must pass before the conflict is stored; any failed require leaves the
        // snapshot untouched.
        val current = read()
        // The remote view is first checked by CalendarRemoteRevisionGuard against the current
        // snapshot.
        val conflict = CalendarOriginalSourceConflict.from(view, revision)
        CalendarRemoteRevisionGuard(current).view(conflict.view())
        val existing = current.originalSourceConflicts.singleOrNull { it.sourceIds == conflict.sourceIds }
        // An older conflict for the same sources is ignored.
        if (existing != null && conflict.remoteRevision < existing.remoteRevision) return
        // The same revision must carry identical content, or the remote state is contradictory.
        if (existing != null && conflict.remoteRevision == existing.remoteRevision) {
            require(conflict == existing) { "Die entfernte Quellenrevision ist widersprüchlich." }
            return
        }
        // Content equal to the stored conflict except for its revision is ignored, so no write
        // happens.
        if (existing != null && conflict.copy(remoteRevision = existing.remoteRevision) == existing) return
        // Stored conflicts that share any source with the new one are replaced by it.
        val superseded = current.originalSourceConflicts.filter { prior ->
            prior.sourceIds.any { it in conflict.sourceIds }
        }
        // The new conflict must cover all sources of each conflict it replaces and may not be
        // older than any of them.
        require(
            superseded.all { prior ->
                conflict.sourceIds.containsAll(prior.sourceIds) &&
                    revision >= prior.remoteRevision
            },
        )
        // The revision may not be older than the store's sync revision.
        require(revision >= current.syncRevision)
        val currentDefinitions = (current.calendars + current.calendarTombstones).associateBy { it.id }
        // Each source revision must be at least the highest known definition or format revision of
        // that calendar, and its required format version may not exceed 2.
        for ((calendarId, sourceRevision) in view.sourceRevisions) {
            val definitionRevision = currentDefinitions[calendarId]?.revision ?: 0L
            val formatRevision = current.cloudSourceFormats[calendarId]?.revision ?: 0L
            require(
                sourceRevision >= maxOf(definitionRevision, formatRevision) &&
                    (current.cloudSourceFormats[calendarId]?.minimumVersion ?: 1) <= 2,
            )
        }
        val baseline = current.records.associateBy { it.recordId }
        // Each remote record's revision must reach the known baseline, and its required format
        // version may not exceed 2.
        conflict.records.forEach { remote ->
            val previous = baseline[remote.recordId]
            require(
                remote.remoteRevision >= baselineRevision(baseline, current, remote.recordId) &&
                    (
                        current.cloudRecordFormats[remote.recordId]?.minimumVersion ?: 1
                        ) <= 2,
            )
            // When the remote record has the same revision as a clean, conflict-free, live local
            // record, both must agree on original, source and original projection.
            require(
                previous == null ||
                    previous.dirty ||
                    previous.conflict != null ||
                    previous.remoteRevision != remote.remoteRevision ||
                    previous.deleted ||
                    (
                        previous.original == remote.original &&
                            previous.sourceId == remote.sourceId &&
                            previous.event.originalProjection() == remote.event.originalProjection()
                        ),
            )
        }
        // Deletions obey the same revision and format rules as records.
        conflict.deletions.forEach { deletion ->
            require(
                deletion.revision >= baselineRevision(baseline, current, deletion.id) &&
                    (
                        current.cloudRecordFormats[deletion.id]?.minimumVersion ?: 1
                        ) <= 2,
            )
        }
        view.requireSourceMemberCoverage(current)
        // With no version-2 source definitions, no record may carry an original; otherwise the
        // original-bound records must form a valid cohort with those definitions.
        val definitions = view.sources.filter { it.formatVersion == 2 }
        if (definitions.isEmpty()) {
            require(view.records.none { it.original != null })
        } else {
            originals.validateSourceCohort(
                sources = definitions,
                records = view.records.filter { it.original != null },
            )
        }
        // The conflict replaces any stored conflict for the same source set and is written as
        // cloud state.
        write(
            current.copy(
                originalSourceConflicts =
                    current.originalSourceConflicts
                        .filterNot { it.sourceIds == conflict.sourceIds } + conflict,
            ),
            false,
        )
    }

    // Highest revision known for the event: stored remote revision, pending conflict, or cloud record format.
    private fun baselineRevision(
        records: Map<String, StoredCalendarEvent>,
        current: CalendarEventStoreSnapshot,
        id: String
    ): Long = maxOf(
        records[id]?.remoteRevision ?: 0L,
        records[id]?.conflict?.revision ?: 0L,
        current.cloudRecordFormats[id]?.revision ?: 0L
    )

    /**
     * Applies the caller's decision on a source conflict, provided the store still equals the
     * snapshot the caller saw.
     */
    override suspend fun resolveOriginalSourceConflict(
        expected: CalendarEventStoreSnapshot,
        conflict: CalendarOriginalSourceConflict,
        useRemote: Boolean
    ) {
        mutex.withLock {
            read().run {
                // A changed store, or a conflict no longer stored, throws CalendarConflictChanged.
                if (this != expected || conflict !in originalSourceConflicts) throw CalendarConflictChanged()
                val newestScopes = conflict.view().originalScopes
                // Keeping the remote side takes the resolved cohort directly; keeping the local
                // side also normalizes the active original sources to the conflict's scopes.
                val combined = if (useRemote) resolveOriginalSourceCohort(this, conflict, true, currentMorgaEpochMillis())
                else normalizeActiveOriginalSources(originals, resolveOriginalSourceCohort(this, conflict, false, currentMorgaEpochMillis()), newestScopes)
                // Tombstoned calendars that are present again after the resolution
                val restoredIds = calendarTombstones.map { it.id }.filter { id -> combined.calendars.any { it.id == id } }.toSet()
                // Writes with the conflict's scopes as replaced scopes, the calendars revived by
                // the decision and the conflict marked as resolved.
                write(combined, false, newestScopes, restoredIds, setOf(conflict))
            }
        }
    }

    // Fails with CalendarConflictChanged when the stored snapshot no longer matches `expected`.
    internal suspend fun adoptOriginalSourceIndex(
        expected: CalendarEventStoreSnapshot,
        scopes: Set<String>,
        bindings: List<CalendarOriginalSource>
    ) {
        mutex.withLock {
            val current = read()
            if (current != expected) throw CalendarConflictChanged()
            // Unchanged bindings skip the write.
            val next = current.withAuthoritativeOriginalSources(scopes, bindings)
            if (next != current) write(next, replacingOriginalSourceScopes = scopes)
        }
    }

    // Fails with CalendarConflictChanged when the stored snapshot no longer matches `expected`.
    internal suspend fun queueCalendarSourceDeletion(
        expected: CalendarEventStoreSnapshot,
        remote: MorgaCalendarDefinition
    ) {
        mutex.withLock {
            val current = read()
            if (current != expected) throw CalendarConflictChanged()
            // The deleted calendar's source becomes a replaced original scope, so `write` requires
            // the proposal to hold authority over it.
            val next = current.withCalendarSourceDeletion(remote)
            write(next, replacingOriginalSourceScopes = setOf(remote.sourceId))
        }
    }

    /**
     * Restores an empty calendar from its tombstone, provided the store equals the snapshot the
     * caller saw.
     */
    internal suspend fun restoreEmptyCalendarSource(expected: CalendarEventStoreSnapshot, id: String): Unit = mutex.withLock {
        val current = read()
        if (current != expected) throw CalendarConflictChanged()
        val proposed = withRestoredEmptyCalendar(current, id)
        // The restored calendar must be present exactly once in the proposal.
        val calendar = proposed.calendars.single { it.id == id }
        // Passed as a restored source, so `write` checks that the tombstone exists now and is gone
        // from the proposal.
        write(proposed, replacingOriginalSourceScopes = setOf(calendar.sourceId), restoringCalendarSources = setOf(id))
    }

    /**
     * Applies one cloud page under the store lock. The page revisions must rise
     * strictly after the stored revision (or from zero on replay) and must not
     * pass [cursor]; the snapshot is written only if the page changed it.
     */
    internal suspend fun receiveCloudPage(records: List<CollectionPageRecord>, cursor: Long, expectedCursor: Long? = null, replay: Boolean = false): Unit = mutex.withLock {
        val current = read()
        // When given, expectedCursor must still equal the stored sync revision.
        require(expectedCursor == null || current.syncRevision == expectedCursor) { "Der Kalenderbestand wurde zwischenzeitlich synchronisiert." }
        require(cursor >= current.syncRevision) { "Die Kalenderrevision ist zurückgegangen." }
        // Revisions must rise strictly, staying at or below the cursor. Example: stored revision
        // 10 and cursor 15 accept 11, 13 and reject 10 or 16; on replay the count starts at 0.
        var last = if (replay) 0L else current.syncRevision
        records.forEach { record ->
            require(record.remote.revision > last && record.remote.revision <= cursor) { "Ungültige Reihenfolge der Kalenderseite." }
            last = record.remote.revision
        }
        val prepared = prepareCalendarCloudRecords(originals, current, records, cursor)
        if (prepared.snapshot == current) return
        // Calendars that were tombstoned and are present again after the page are passed as
        // restored sources.
        write(prepared.snapshot, false, prepared.replacedScopes, current.calendarTombstones.map { it.id }.toSet().intersect(prepared.snapshot.calendars.map { it.id }.toSet()))
    }

    /**
     * Reads the stored snapshot under the store lock, prepares the scoped relocations and
     * writes the resulting snapshot when it changed. Returns the blocked relocations.
     */
    internal suspend fun receiveScopedCloud(
        calendarId: String,
        userId: String,
        records: List<CollectionPageRecord>,
        revision: Long,
        remoteChoices: Map<Pair<String, String>, Pair<Long, Long>>,
        ownPublicationEcho: Boolean,
        departures: List<CollectionDeparture>,
        confirmations: List<Pair<CollectionRecord, Long>>,
    ): Set<String> = mutex.withLock {
        val current = read()
        val prepared = originals.prepareScopedCalendarRelocations(
            current,
            calendarId,
            userId,
            records,
            revision,
            remoteChoices,
            ownPublicationEcho,
            departures,
            confirmations,
        )
        val protectedState = prepared.snapshot
        // When nothing changed, the blocked relocations are returned without a write.
        if (protectedState == current) return@withLock prepared.blockedRelocations
        // Conflicts that disappear from the prepared snapshot are passed as resolved, and revived
        // tombstoned calendars as restored.
        write(
            protectedState,
            false,
            prepared.replacedScopes,
            current.calendarTombstones.map(MorgaCalendarDefinition::id).toSet() intersect
                protectedState.calendars.map(MorgaCalendarDefinition::id).toSet(),
            current.originalSourceConflicts
                .filter { conflict -> conflict !in protectedState.originalSourceConflicts }
                .toSet(),
        )
        prepared.blockedRelocations
    }

    // Discards the scoped local calendar data after checking that the stored snapshot still matches the expected one.
    internal suspend fun discardScopedLocal(
        calendarId: String,
        userId: String,
        records: List<CollectionPageRecord>,
        revision: Long,
        departures: List<CollectionDeparture>,
        expected: CalendarEventStoreSnapshot,
        discardedIds: Set<String>,
    ): Unit = mutex.withLock {
        // Applies the local discard of one calendar, provided the store equals the compared
        // snapshot.
        val current = read()
        require(current == expected) {
            "Die lokalen Kalenderfassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        val plan = originals.prepareScopedLocalDiscard(
            current = current,
            calendarId = calendarId,
            userId = userId,
            records = records,
            revision = revision,
            departures = departures,
            discardedIds = discardedIds,
        )
        // Always writes the plan, as cloud state, with the same restored and resolved sets as
        // receiveScopedCloud.
        write(
            proposed = plan.snapshot,
            localOriginalChanges = false,
            replacingOriginalSourceScopes = plan.replacedScopes,
            restoringCalendarSources = current.calendarTombstones.map { it.id }.toSet() intersect
                plan.snapshot.calendars.map { it.id }.toSet(),
            resolvedOriginalSourceConflicts = current.originalSourceConflicts
                .filter { it !in plan.snapshot.originalSourceConflicts }.toSet(),
        )
    }
    /**
     * Copies an original family under a new uid into another calendar, provided the store equals
     * the compared snapshot.
     */
    internal suspend fun copyScopedFamily(
        expected: CalendarEventStoreSnapshot,
        sourceId: String,
        raw: String,
        interpretationTimeZone: String,
        newUid: String,
    ): MorgaDavCopyResult = mutex.withLock {
        val current = read()
        require(current == expected) {
            "Die lokalen Kalenderfassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        // The target must still be a valid copy target.
        val target = calendarCopyTarget(current, sourceId)
            ?: throw IllegalArgumentException("Der Zielkalender ist nicht mehr verfügbar.")
        // An empty interpretation zone falls back to the default original zone before
        // normalisation.
        val replacementTimeZone = normalizeCalendarOriginalTimeZone(
            interpretationTimeZone.ifEmpty { calendarOriginalDefaultTimeZone() },
        )
        val copy = copyCalendarOriginalFamily(raw, newUid, replacementTimeZone)
        // The copy is imported as cloud-eligible for the store's current owner.
        val import = prepareOriginalImport(
            originals,
            current,
            copy,
            true,
            sourceId,
            current.cloudUserId,
            newUid,
            replacementTimeZone,
        )
        // Every component must be newly imported; any duplicate or conflict fails before the
        // write.
        require(import.result.imported > 0 && import.result.duplicates == 0 && import.result.conflicts == 0)
        write(import.snapshot)
        MorgaDavCopyResult(target, import.result.imported)
    }

    /**
     * Records the cloud's acceptance of one sent event at `revision`.
     */
    internal suspend fun acknowledgeCloud(sent: CollectionRecord, revision: Long) {
        mutex.withLock {
            val current = read()
            val next = acknowledgeCalendarCloudEvent(current, sent, revision)
            if (next != current) write(next, false)
        }
    }

    internal suspend fun acknowledgeCloudBatch(records: List<Pair<CollectionRecord, Long>>) = mutex.withLock {
        val encoded = records.map { it.first.type to it.first.id }
        // Each type and id pair may appear only once in the batch.
        require(encoded.distinct().size == records.size)
        // Only calendar records with a positive version, a format version from 1 to 65_535 and a
        // revision above the sent one are accepted; checked before anything is applied.
        require(records.all { (sent, revised) ->
            sent.type in setOf("calendar.source", "calendar.event") && sent.version > 0 &&
                sent.minimumFormatVersion in 1..65_535 &&
                revised > sent.revision })
        // An empty batch passes all checks and returns without reading the store.
        if (records.isEmpty()) return@withLock
        val target = read(); var current = target
        for ((sent, revised) in records) {
            // Acknowledgements are applied in order to a running snapshot, which is written once
            // at the end.
            current = when (sent.type) {
                "calendar.source" -> acknowledgeCalendarCloudSource(current, sent, revised)
                "calendar.event" -> acknowledgeCalendarCloudEvent(current, sent, revised)
                else -> error("Unbekannter Kalenderdatensatz.")
            }
        }
        if (current != target) write(current, false)
    }

    internal suspend fun advanceCloud(cursor: Long, rewind: Boolean = false) = mutex.withLock {
        val snapshot = read()
        // Moving the cursor backwards is only allowed when rewinding explicitly.
        require(rewind || cursor >= snapshot.syncRevision)
        // An unchanged cursor skips the write.
        if (cursor != snapshot.syncRevision)
            write(snapshot.copy(syncRevision = cursor))
    }

    private suspend fun read(): CalendarEventStoreSnapshot {
        // A missing entry gives an empty snapshot and no original ids, without a write.
        val encoded = storage.read("calendar-event-store-v1")
            ?: return CalendarEventStoreSnapshot().also { lastReadOriginalIds = emptySet() }
        var repaired = false
        // The decoder reports repairs through the callback, which asks for the repaired text to be
        // stored.
        val decoded = CalendarEventStoreCodec.decode(encoded) { repaired = true }
        // Retention is checked against the decoded snapshot itself, which can drop entries that
        // are no longer valid.
        val retained = decoded.retainOriginalSourceConflicts(decoded)
            .retainCalendarTombstones(decoded)
        validateSnapshot(originals, retained)
        // Set before the repair write below, so that write checks retention against this snapshot.
        lastReadOriginalIds = originalReferenceRecordIds(retained)
        // Persist the snapshot again when decoding repaired it or retention changed it.
        if (repaired || retained != decoded) write(retained, repaired)
        return retained
    }

    private suspend fun write(
        proposed: CalendarEventStoreSnapshot,
        localOriginalChanges: Boolean = true,
        replacingOriginalSourceScopes: Set<String> = emptySet(),
        restoringCalendarSources: Set<String> = emptySet(),
        resolvedOriginalSourceConflicts: Set<CalendarOriginalSourceConflict> = emptySet()
    ) {
        // The stored state is decoded again, with decodeForRetention, as the base for the
        // retention steps.
        val current = storage.read(StoreKey)
            ?.let(CalendarEventStoreCodec::decodeForRetention)
            ?: CalendarEventStoreSnapshot()
        // Every restored calendar must be tombstoned now, present in the proposal and no longer
        // tombstoned there.
        require(
            restoringCalendarSources.all { id ->
                current.calendarTombstones.any { it.id == id } &&
                    proposed.calendars.any { it.id == id } &&
                    proposed.calendarTombstones.none { it.id == id }
            }
        )
        // Replacing original scopes requires the proposal to be authoritative for all of them and
        // to pass scope validation.
        if (replacingOriginalSourceScopes.isNotEmpty()) {
            require(
                proposed.authoritativeOriginalSourceScopes
                    .containsAll(replacingOriginalSourceScopes)
            )
            validateOriginalSourceScopes(proposed)
        }
        // Original sources are retained first, then source conflicts, then tombstones, each
        // against the stored state.
        val retained = retainCalendarTombstones(
            retainOriginalSourceConflicts(
                retainOriginalSources(
                    proposed,
                    current,
                    replacingOriginalSourceScopes
                ),
                current,
                resolvedOriginalSourceConflicts
            ),
            current,
            restoringCalendarSources
        )
        // Local changes mark edits of original sources before cloud formats are retained;
        // cloud-received writes skip the marking.
        val normalized = retainCloudFormats(
            if (localOriginalChanges) markOriginalSourceEdits(retained, current) else retained,
            current
        )
        // Record ids must be unique.
        check(normalized.records.mapTo(HashSet()) { it.recordId }.size == normalized.records.size)
        // Without ids from an earlier read, the stored snapshot is read again to get them.
        val previousOriginalIds = lastReadOriginalIds
            ?: storage.read(StoreKey)
                ?.let { originalReferenceRecordIds(CalendarEventStoreCodec.decodeForRetention(it)) }
            ?: emptySet()
        // The new snapshot must still retain the original-bound records known before.
        requireOriginalRetention(normalized, previousOriginalIds)
        validateSnapshot(originals, normalized)
        val encoded = CalendarEventStoreCodec.encode(normalized)
        storage.write(StoreKey, encoded)
        lastReadOriginalIds = originalReferenceRecordIds(normalized)
        // Raised only after the storage write, so a failed check or write leaves `changes`
        // unchanged.
        changes.value += 1
    }

    /**
     * True only for CalDAV events with a non-blank uid.
     */
    private fun CalendarEvent.hasCalDavIdentity(): Boolean =
        origin == CalendarEventOrigin.CALDAV && uid.isNotBlank()

    /**
     * Returns a stable identity key for an event.
     *
     * A CalDAV event with a non-blank `uid` is identified by `uid` and
     * `recurrenceId`, separated by a unit separator character. Any other
     * event uses [calendarEventIdentity].
     */
    private fun identity(event: CalendarEvent): String =
        if (event.hasCalDavIdentity()) "${event.uid}\u001F${event.recurrenceId.orEmpty()}"
        else calendarEventIdentity(event)

    /** Called as a plain function by the store code; the same rule as the extension. */
    @JvmName("hasCalDavIdentityOf")
    private fun hasCalDavIdentity(event: CalendarEvent): Boolean =
        event.hasCalDavIdentity()

    /** Called as a plain function by the store code; the same rule as the extension. */
    @JvmName("eventsInRangeOf")
    private fun eventsInRange(snapshot: CalendarEventStoreSnapshot, sourceIds: Set<String>, fromEpochMillis: Long, toEpochMillis: Long): List<CalendarEvent> =
        snapshot.eventsInRange(sourceIds, fromEpochMillis, toEpochMillis)

    /** Called as a plain function by the store code; the same rule as the extension. */
    @JvmName("withoutEventOf")
    private suspend fun withoutEvent(snapshot: CalendarEventStoreSnapshot, sourceId: String, event: CalendarEvent, cloudEligible: Boolean): CalendarEventStoreSnapshot =
        snapshot.withoutEvent(sourceId, event, cloudEligible)
}
