/*
 * Builds and checks one cohort of original-calendar sources, their event records and their
 * deletions, turning source payloads, an incoming event page and the known store snapshot into
 * either a Complete view or a RequiresReplay request. assembleCohort first checks source revisions
 * against every known baseline. It then keeps only page events not older than local knowledge,
 * decodes live ones against a member manifest built from the source groups, and gathers deletions,
 * pending conflict data and clean local rows. A stale source yields a replay by source ids, and a
 * manifest member or orphaned live row that cannot be backed yields a replay by record ids. The
 * finished view passes requireSourceMemberCoverage before it is returned, and
 * affectedLocalRecordIds later maps a view back to the local rows it touches.
 */
package de.teltedex.caldavmail.domain

/**
 * Collects the ids of local rows the view touches: rows whose id is among its records or
 * deletions, rows of a deleted source, and rows carrying an original whose source is in scopes.
 * For example, a plain row of a present source that the view does not name is left out, while an
 * original row of the same source is included.
 */
fun CalendarOriginalRemoteView.Complete.affectedLocalRecordIds(
    local: List<StoredCalendarEvent>
): Set<String> {
    val presentSources = scopes
    val tombstonedSources = deletedSources
        .map { morgaCalendarSourceId(it.id) }.toSet()
    // Live records and deletions count alike, so a row is affected whether the view updates or
    // removes it.
    val remoteRecords = records.map { it.recordId }.toSet() +
        deletions.map { it.id }
    return local
        .filter { row ->
            row.recordId in remoteRecords ||
                row.sourceId in tombstonedSources ||
                (row.original != null && row.sourceId in presentSources)
        }
        .map { it.recordId }
        .toSet()
}

/**
 * Every remotely known, still live event of a covered scope that is an
 * original or belongs to a removed source must be named by this cohort, and
 * no event deletion may lower a known cloud format.
 */
fun CalendarOriginalRemoteView.Complete.requireSourceMemberCoverage(
    known: CalendarEventStoreSnapshot
) {
    val deletedSourceIds = deletedSources
        .map { morgaCalendarSourceId(it.id) }.toSet()
    val presentSourceIds = scopes
    val coveredRecordIds = records.map { it.recordId }.toSet() +
        deletions.map { it.id }
    val members = known.records + known.originalSourceConflicts
        .flatMap { it.records }
    // Members include both stored rows and rows held in pending original-source conflicts, so a
    // pending row cannot escape the check.
    for (row in members) {
        // A row is a settled tombstone only when it is deleted, not dirty, and has either no
        // conflict or a deleted conflict. A deleted, clean row with a live conflict is still
        // treated as live.
        val tombstone = row.deleted && !row.dirty && row.conflict?.deleted != false
        // Throws for a covered-scope row that is an original or belongs to a deleted source, is
        // still live, has been seen remotely through its own, its conflict's or its cloud format's
        // revision, and is neither listed nor deleted by the view. A row with all three revisions
        // at zero never existed remotely and is exempt.
        if (row.sourceId in presentSourceIds &&
            (row.original != null || row.sourceId in deletedSourceIds) && !tombstone &&
            (row.remoteRevision > 0L || (row.conflict?.revision ?: 0L) > 0L ||
                (known.cloudRecordFormats[row.recordId]?.revision ?: 0L) > 0L) &&
            row.recordId !in coveredRecordIds
        ) {
            throw IllegalArgumentException(
                "Der Originalgruppe fehlen entfernte Terminlöschstände " +
                    "oder Kalenderwechsel."
            )
        }
    }
    val rowsByRecord = members.groupBy { it.recordId }
    for (deletion in deletions) {
        // Highest format demanded by any row sharing the deletion's id. groupBy never yields empty
        // lists, so maxOf cannot fail, and a missing id defaults to 1.
        val memberFormat = rowsByRecord[deletion.id]
            ?.maxOf { it.minimumCloudFormat() }
            ?: 1
        val previous = known.cloudRecordFormats[deletion.id]
            ?.minimumVersion
            ?: 1
        // Highest format among pending conflict deletions of the same id, also defaulting to 1.
        val pending = known.originalSourceConflicts
            .flatMap { it.deletions }
            .filter { it.id == deletion.id }
            .maxOfOrNull { it.formatVersion }
            ?: 1
        // The deletion must carry at least the largest of the three. For example, member 2, known
        // 1 and pending 1 rejects a deletion of format 1.
        require(deletion.remote.formatVersion >= maxOf(memberFormat, previous, pending)) {
            "Der Terminlöschbeleg darf das bekannte Originalformat nicht zurücksetzen."
        }
    }
}

/**
 * Forwards to localDocuments so sync code can assemble a cohort directly.
 */
internal suspend fun CalendarOriginalSourceSync.assembleCohort(
    sources: List<CalendarOriginalSourcePayload>,
    incomingEvents: List<CollectionPageRecord>,
    known: CalendarEventStoreSnapshot,
    deletedSources: List<CalendarOriginalConflictDeletion> = emptyList()
): CalendarOriginalRemoteView =
    localDocuments.assembleCohort(sources, incomingEvents, known, deletedSources)

/**
 * Assembles one original-calendar cohort from the source payloads, an
 * incoming event page and the known local state. Returns
 * [CalendarOriginalRemoteView.RequiresReplay] when a source is stale or a
 * member cannot be proven.
 */
internal suspend fun CalendarOriginalDocuments.assembleCohort(
    sources: List<CalendarOriginalSourcePayload>,
    incomingEvents: List<CollectionPageRecord>,
    known: CalendarEventStoreSnapshot,
    deletedSources: List<CalendarOriginalConflictDeletion> = emptyList()
): CalendarOriginalRemoteView {
    // Live and deleted sources share one id list, which all later scope checks use.
    val sourceIds = sources.map { it.calendar.id } +
        deletedSources.map { it.id }
    // Needs at least one source and no id named twice, either within a list or across both.
    require(sourceIds.isNotEmpty() &&
        sourceIds.toSet().size == sourceIds.size)
    deletedSources.forEach {
        // Each deleted-source id must be non-blank, at most 200 characters and on a single line,
        // and must carry a positive revision.
        require(
            it.id.isNotBlank() && it.id.length <= 200 &&
                !it.id.contains('\r') && !it.id.contains('\n') &&
                it.revision > 0L
        )
    }
    // Pending conflict data is indexed by id. Where several conflicts name the same id,
    // associateBy keeps the last one.
    val knownRecords = known.records.associateBy { it.recordId }
    val conflictRecords = known.originalSourceConflicts
        .flatMap { it.records }.associateBy { it.recordId }
    val conflictDeletions = known.originalSourceConflicts
        .flatMap { it.deletions }.associateBy { it.id }
    val conflictSources = known.originalSourceConflicts
        .flatMap { it.sources }.associateBy { it.id }
    val conflictDeletedSources = known.originalSourceConflicts
        .flatMap { it.deletedSources }.associateBy { it.id }
    // Rejects duplicate record ids in the snapshot, which associateBy above would otherwise
    // silently collapse.
    require(knownRecords.size == known.records.size)
    // Live calendars and tombstones are looked up together. If both hold an id, the tombstone wins
    // because it comes last.
    val knownCalendars = (known.calendars + known.calendarTombstones)
        .associateBy { it.id }
    // Sources older than the locally known baseline require a replay.
    val staleScopes = linkedSetOf<String>()
    // Maps each manifest member's record id to its source id and the document/component link it
    // must match.
    val expected = linkedMapOf<String, Pair<String, CalendarOriginalLink>>()
    // Includes deleted sources, so decoded events of a source being removed still count as in
    // scope.
    val acceptedScopes = sourceIds.map { morgaCalendarSourceId(it) }.toSet()
    val acceptedDeletedScopes =
        deletedSources.map { morgaCalendarSourceId(it.id) }.toSet()
    // One guard instance sees every source, source deletion and event in turn, so its state spans
    // the whole cohort.
    val revisionGuard = CalendarRemoteRevisionGuard(known)
    sources.forEach { source ->
        source.encode()
        revisionGuard.source(source)
        val sourceFormat = known.cloudSourceFormats[source.calendar.id]
        // A source needs a positive revision and a format version no lower than the known minimum
        // for that calendar.
        require(source.calendar.revision > 0L &&
            (sourceFormat?.minimumVersion ?: 1) <=
            source.formatVersion)
        // The baseline is the newest revision known from any local place. For example, calendar 5,
        // cloud format 7 and conflicts 0 give 7, so a source at revision 6 is stale.
        val baseline = maxOf(
            knownCalendars[source.calendar.id]?.revision ?: 0L,
            sourceFormat?.revision ?: 0L,
            conflictSources[source.calendar.id]?.revision ?: 0L,
            conflictDeletedSources[source.calendar.id]?.revision ?: 0L
        )
        // Keeps one revision from being accepted both as this live source and as a pending
        // deletion of it; the check after the next loop header mirrors this for deletions.
        require(source.calendar.revision !=
            conflictDeletedSources[source.calendar.id]?.revision)
        if (source.calendar.revision < baseline) {
            staleScopes += source.calendar.id
        }
        source.groups.forEach { group ->
                group.members.forEach { member ->
                    require(expected.put(
                        member.recordId,
                        source.calendar.sourceId to CalendarOriginalLink(
                            group.reference.document, member.component
                        )
                    ) == null)
                }
            }
    }
    deletedSources.forEach { source ->
        revisionGuard.sourceDeletion(source)
        val format = known.cloudSourceFormats[source.id]
        require((format?.minimumVersion ?: 1) <=
            source.formatVersion)
        require(conflictSources[source.id]?.revision != source.revision)
        val baseline = maxOf(
            knownCalendars[source.id]?.revision ?: 0L,
            format?.revision ?: 0L,
            conflictSources[source.id]?.revision ?: 0L,
            conflictDeletedSources[source.id]?.revision ?: 0L
        )
        if (source.revision < baseline) {
            staleScopes += source.id
        }
    }
    // Replay is requested before any event is read, since events of a stale source cannot be
    // judged.
    if (staleScopes.isNotEmpty()) {
        return CalendarOriginalRemoteView.RequiresReplay(
            sourceIds = staleScopes
        )
    }

    val page = linkedMapOf<String, CollectionPageRecord>()
    var previous = 0L
    incomingEvents.forEach {
        val formatVersion = it.remote.formatVersion
        // Page events must be calendar.event, format 1 or 2, and strictly increasing in revision:
        // 3, 5, 9 passes but 3, 3 fails. Because previous starts at 0, every revision is at least
        // 1.
        require(
            it.type == "calendar.event" &&
                formatVersion in 1..2 &&
                it.remote.revision > previous
        )
        previous = it.remote.revision
        revisionGuard.event(it.id, it.remote)
        // An event may not lower the format already required by its cloud record or its local row.
        require(maxOf(
            known.cloudRecordFormats[it.id]?.minimumVersion ?: 1,
            knownRecords[it.id]?.minimumCloudFormat() ?: 1
        ) <= it.remote.formatVersion)
        val baseline = maxOf(
            knownRecords[it.id]?.remoteRevision ?: 0L,
            knownRecords[it.id]?.conflict?.revision ?: 0L,
            known.cloudRecordFormats[it.id]?.revision ?: 0L,
            conflictRecords[it.id]?.remoteRevision ?: 0L,
            conflictDeletions[it.id]?.revision ?: 0L
        )
        // Newer events are kept, and an event equal to the baseline is kept only if its id is
        // already known. With a stored row at baseline 4, revision 4 is kept and revision 3 is
        // dropped as outdated.
        if (it.remote.revision > baseline ||
            (it.remote.revision == baseline &&
            (it.id in knownRecords || it.id in conflictRecords ||
                it.id in conflictDeletions))
        ) page[it.id] = it
    }
    // Live entries are decoded and checked against the source manifest.
    val live = page.values.filterNot { it.remote.deleted }
    val received = live.associate { row ->
        val decoded = CalendarEventStoreCodec.decodeRecord(
            row.remote.payload, row.remote.revision, deleted = false
        )
        // The decoded record must match the page id and an accepted scope, and must carry an
        // original exactly when the page says format 2.
        require(decoded.recordId == row.id &&
            decoded.sourceId in acceptedScopes &&
            (decoded.original != null) == (row.remote.formatVersion == 2)
        )
        require(
            decoded.event.calendarId == decoded.sourceId &&
                decoded.event.origin == CalendarEventOrigin.MORGA_LOCAL
        )
        // An original event must appear in the manifest with the same source and link. error
        // throws IllegalStateException when the manifest lacks the id.
        if (decoded.original != null) {
            val link = expected[row.id] ?: error(
                "Ein empfangener Originaltermin fehlt im Quellenmanifest."
            )
            require(
                decoded.sourceId ==
                    link.first &&
                    decoded.original == link.second
            ) {
                "Empfangener Termin und Quellenmanifest stimmen nicht überein."
            }
        } else {
            // A plain event must not be a manifest member and must belong to a live source of this
            // cohort, not only to a deleted one.
            require(row.id !in expected &&
                sources.any {
                    it.calendar.sourceId == decoded.sourceId
                }
            )
        }
        row.id to decoded
    }
    val deleted = page.values.filter { it.remote.deleted }
        .associateBy { it.id }.toMutableMap()
    // No event named by a source manifest may arrive as deleted.
    require(deleted.keys.none { it in expected }) {
        "Das Quellenmanifest verweist auf einen entfernten Termin."
    }
    // Pending event deletions of a conflict whose sources are all covered by
    // this cohort join it unless newer data for the event exists.
    val coveredScopes = sourceIds.toSet()
    // Only conflicts whose every source id is covered here contribute. A conflict that also spans
    // an outside source keeps its deletions pending.
    known.originalSourceConflicts.forEach { conflict ->
        if (coveredScopes.containsAll(conflict.sourceIds)) conflict.deletions.forEach { tombstone ->
            val safe = tombstone.id !in expected &&
                tombstone.id !in received &&
                tombstone.revision >= maxOf(
                    knownRecords[tombstone.id]?.remoteRevision ?: 0L,
                    knownRecords[tombstone.id]?.conflict?.revision ?: 0L,
                    known.cloudRecordFormats[tombstone.id]?.revision ?: 0L,
                    conflictRecords[tombstone.id]?.remoteRevision ?: 0L,
                    conflictDeletions[tombstone.id]?.revision ?: 0L
                ) && tombstone.revision > (deleted[tombstone.id]?.remote?.revision ?: 0L)
            if (safe) deleted[tombstone.id] = CollectionPageRecord(
                "calendar.event", tombstone.id, CollectionRemote(
                    tombstone.revision, "", true, tombstone.formatVersion
            )
            )
        }
    }
    val missing = linkedSetOf<String>()
    // Starts with received plain events. It then adds current pending plain conflict rows that are
    // not replaced by the page, not deleted, and belong to a live source.
    val records = buildList {
        addAll(received.values.filter { it.original == null })
        addAll(conflictRecords.values.filter { row ->
            row.original == null && row.recordId !in received &&
                row.recordId !in deleted &&
                row.remoteRevision >= maxOf(
                    knownRecords[row.recordId]?.remoteRevision ?: 0L,
                    knownRecords[row.recordId]?.conflict?.revision ?: 0L,
                    known.cloudRecordFormats[row.recordId]?.revision ?: 0L,
                    conflictRecords[row.recordId]?.remoteRevision ?: 0L,
                    conflictDeletions[row.recordId]?.revision ?: 0L
                ) &&
                sources.any { it.calendar.sourceId == row.sourceId }
        })
    }.toMutableList()
    // Every manifest member must be backed by a received, pending or clean
    // local row that matches its binding; otherwise it is missing.
    for ((recordId, link) in expected) {
        // Manifest members are checked against a format ceiling of 2, so any known requirement
        // above 2 is rejected.
        require(maxOf(
            known.cloudRecordFormats[recordId]?.minimumVersion ?: 1,
            knownRecords[recordId]?.minimumCloudFormat() ?: 1
        ) <= 2)
        // A live format-2 event conflict that is at least as new as every known revision can stand
        // in for the member.
        val conflict = knownRecords[recordId]?.conflict?.takeIf {
            !it.deleted && it.formatVersion == 2 && it.revision > 0L &&
                it.revision >= maxOf(
                    knownRecords[recordId]?.remoteRevision ?: 0L,
                    knownRecords[recordId]?.conflict?.revision ?: 0L,
                    known.cloudRecordFormats[recordId]?.revision ?: 0L,
                    conflictRecords[recordId]?.remoteRevision ?: 0L,
                    conflictDeletions[recordId]?.revision ?: 0L
                )
        }
        val conflictRecord = conflictRecords[recordId]
        // A current pending conflict row is preferred. Otherwise the event conflict's payload is
        // decoded and must carry the same record id.
        val conflictRow = if (conflictRecord != null &&
            conflictRecord.remoteRevision >= maxOf(
                knownRecords[recordId]?.remoteRevision ?: 0L,
                knownRecords[recordId]?.conflict?.revision ?: 0L,
                known.cloudRecordFormats[recordId]?.revision ?: 0L,
                conflictRecords[recordId]?.remoteRevision ?: 0L,
                conflictDeletions[recordId]?.revision ?: 0L
            )
        ) {
            conflictRecords.getValue(recordId)
        } else {
            conflict?.let {
                CalendarEventStoreCodec.decodeRecord(
                    it.payload, it.revision, deleted = false
                ).also { decoded -> require(decoded.recordId == recordId) }
            }
        }
        // A clean, acknowledged local row still counts as the current member.
        val localExisting = knownRecords[recordId]?.takeIf {
            !it.dirty && !it.deleted && it.conflict == null &&
                it.remoteRevision > 0L &&
                it.remoteRevision >= maxOf(
                    knownRecords[recordId]?.remoteRevision ?: 0L,
                    knownRecords[recordId]?.conflict?.revision ?: 0L,
                    known.cloudRecordFormats[recordId]?.revision ?: 0L,
                    conflictRecords[recordId]?.remoteRevision ?: 0L,
                    conflictDeletions[recordId]?.revision ?: 0L
                )
        }
        // Priority runs received event, then pending conflict row or decoded conflict, then clean
        // local row. The chosen row must match the manifest's source and link, or the id becomes
        // missing.
        val recovered = conflictRow ?: localExisting
        val row = received[recordId] ?: recovered
        if (row != null && row.sourceId == link.first &&
            row.original == link.second
        ) records += row else missing += recordId
    }
    // Known live rows of a covered scope that the manifest no longer names
    // need an event deletion; without one they are missing.
    val allKnownRecords = (known.records + conflictRecords.values)
        .associateBy { it.recordId }
    // Merging stored and pending rows by id lets pending conflict rows replace stored ones of the
    // same id.
    for (row in allKnownRecords.values) {
        val locallyUncertain =
            row.original != null &&
                (!row.deleted || row.dirty || row.conflict?.deleted == false)
        // Only rows that are live, dirty or have a live conflict are examined, and only if they
        // are originals or belong to a deleted source. Settled tombstones are skipped.
        if (!locallyUncertain &&
            !(row.sourceId in acceptedDeletedScopes &&
                (!row.deleted || row.dirty || row.conflict?.deleted == false))
        ) {
            continue
        }
        // An in-scope row that the manifest no longer names and that no record covers needs a
        // deletion.
        if (row.sourceId in acceptedScopes &&
            row.recordId !in expected &&
            !records.any { it.recordId == row.recordId }
        ) {
            // A row never seen remotely, with no conflict and no cloud revision, has nothing
            // remote to delete and is skipped.
            if (row.remoteRevision <= 0L && row.conflict == null &&
                (known.cloudRecordFormats[row.recordId]?.revision ?: 0L) <= 0L
            ) {
                continue
            }
            if (row.recordId !in deleted) {
                // Same format ceiling of 2 as for manifest members.
                require(maxOf(
                    known.cloudRecordFormats[row.recordId]?.minimumVersion ?: 1,
                    row.minimumCloudFormat()
                ) <= 2)
                val conflictTombstone = conflictDeletions[row.recordId]
                    ?.takeIf {
                        it.revision >= maxOf(
                            knownRecords[row.recordId]?.remoteRevision ?: 0L,
                            knownRecords[row.recordId]?.conflict?.revision ?: 0L,
                            known.cloudRecordFormats[row.recordId]?.revision ?: 0L,
                            conflictRecords[row.recordId]?.remoteRevision ?: 0L,
                            conflictDeletions[row.recordId]?.revision ?: 0L
                        )
                    }
                val eventConflict = knownRecords[row.recordId]?.conflict
                    ?.takeIf {
                        it.deleted && it.formatVersion in 1..2 &&
                            it.revision > 0L &&
                            it.revision >= maxOf(
                                knownRecords[row.recordId]?.remoteRevision ?: 0L,
                                knownRecords[row.recordId]?.conflict?.revision ?: 0L,
                                known.cloudRecordFormats[row.recordId]?.revision ?: 0L,
                                conflictRecords[row.recordId]?.remoteRevision ?: 0L,
                                conflictDeletions[row.recordId]?.revision ?: 0L
                            )
                    }
                // A current pending conflict deletion is preferred, then a current deleted event
                // conflict. Failing both, the record is missing and forces a replay.
                if (conflictTombstone != null) deleted[row.recordId] =
                    CollectionPageRecord(
                    "calendar.event", row.recordId, CollectionRemote(
                        conflictTombstone.revision, "", true,
                        conflictTombstone.formatVersion
                    )
                )
                else if (eventConflict != null) {
                    // A known deleted conflict revision becomes the event deletion.
                    deleted[row.recordId] = CollectionPageRecord(
                        "calendar.event", row.recordId, eventConflict
                    )
                } else missing += row.recordId
            }
        }
    }
    if (missing.isNotEmpty()) {
        return CalendarOriginalRemoteView.RequiresReplay(
            recordIds = missing
        )
    }
    // Format-2 sources are validated against the original records. Without any format-2 source, no
    // record may carry an original.
    if (sources.any { it.formatVersion == 2 }) {
        validateSourceCohort(
            this, sources.filter { it.formatVersion == 2 },
            records.filter { it.original != null }
        )
    } else {
        require(records.none { it.original != null })
    }
    // Deletions are ordered by revision, oldest first.
    val complete = CalendarOriginalRemoteView.Complete(
        sources, records, deleted.values.sortedBy { it.remote.revision },
        deletedSources
    )
    // Final consistency check over the assembled view. It throws rather than returning a replay.
    complete.requireSourceMemberCoverage(known)
    return complete
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("affectedLocalRecordIdsOf")
fun affectedLocalRecordIds(complete: CalendarOriginalRemoteView.Complete, local: List<StoredCalendarEvent>): Set<String> =
    complete.affectedLocalRecordIds(local)
