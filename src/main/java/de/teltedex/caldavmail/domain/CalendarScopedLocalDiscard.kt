/*
 * Works out which locally created rows of one calendar may be dropped and builds the relocation
 * plan that follows. Rows are screened on their own and then accepted or refused per UID family.
 * The fetched frames are rebuilt into a remote snapshot and compared with the local snapshot once
 * the rows are dropped. Relocation is prepared once on the untouched snapshot and once on the
 * reduced one, with successor versions only when the two snapshots match.
 */
package de.teltedex.caldavmail.domain

/**
 * Returns the requested rows that can be discarded. A UID family is only kept
 * when every requested row and every active row of that family is eligible on
 * its own; otherwise none of its rows are returned.
 */
internal fun discardableScopedCalendarRows(
    current: CalendarEventStoreSnapshot,
    calendarId: String,
    frames: Map<Pair<String, String>, CollectionRemote>,
    departures: Map<String, CollectionDeparture>,
    ids: Set<String>,
): Set<String> {
    val sourceId = morgaCalendarSourceId(calendarId)
    val revisions = CalendarRemoteRevisionGuard(current)
    // Requested ids with no row in the snapshot are skipped, so the result can be smaller than
    // ids.
    val candidates = current.records.filter { it.recordId in ids }
    val eligible = candidates.filter { record ->
        val remoteId = morgaCalendarRecordId(record.sourceId)
        // Rows of this calendar's own source need a calendar.event departure strictly newer than
        // the known revision: known 4 with departure 5 qualifies, while departure 4 does not.
        val outgoing = record.sourceId == sourceId &&
            departures[record.recordId]?.let {
                it.type == "calendar.event" &&
                    it.revision > revisions.knownRevision("calendar.event", record.recordId)
            } == true
        // Rows of any other source are checked against a fetched calendar.event frame instead of a
        // departure.
        val incoming = record.sourceId != sourceId &&
            frames["calendar.event" to record.recordId]?.let {
                it.revision > revisions.knownRevision("calendar.event", record.recordId)
            } == true
        // The row also needs a resolvable remote id and local origin, and must be free of
        // conflicts, both on the row and in any original-source conflict naming that id.
        remoteId != null &&
            record.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
            record.conflict == null &&
            current.originalSourceConflicts.none { remoteId in it.sourceIds } &&
            (outgoing || incoming)
    }.mapTo(HashSet()) { it.recordId }
    // Families are keyed by source id and base UID, so the same UID under two sources forms two
    // families.
    return candidates.groupBy { it.sourceId to calendarBaseUid(it.event) }.values.flatMapTo(HashSet()) { family ->
        val active = current.records
            .filter {
                // Active rows include deleted ones that are still dirty or in conflict, since
                // dropping the family would lose them.
                it.sourceId == family.first().sourceId &&
                    calendarBaseUid(it.event) == calendarBaseUid(family.first().event) &&
                    (!it.deleted || it.dirty || it.conflict != null)
            }
        // Eligibility covers only requested rows, so any active sibling that was not requested
        // blocks the whole family: with A and B requested, A eligible and B not, neither is
        // returned.
        if (family.all { it.recordId in eligible } &&
            active.all { it.recordId in eligible }) {
            family.map { it.recordId }
        } else {
            emptyList()
        }
    }
}

internal fun scopedCalendarBaseline(
    calendarId: String,
    userId: String,
    frames: Map<Pair<String, String>, CollectionRemote>,
): CalendarEventStoreSnapshot {
    // With no calendar.source frame the baseline is an empty snapshot.
    val remoteCalendar = frames["calendar.source" to calendarId] ?: return CalendarEventStoreSnapshot()
    // Only format version 2 is decoded as an original-source payload. Other versions fall back to
    // a plain calendar definition.
    val original = if (remoteCalendar.formatVersion == 2) {
        CalendarOriginalSourcePayload.decode(
            calendarId, remoteCalendar.payload, remoteCalendar.revision
        )
    } else {
        null
    }
    val calendar = original?.calendar
        ?: MorgaCalendarDefinition.decode(calendarId, remoteCalendar.payload, remoteCalendar.revision)
    val records = frames.mapNotNull { (id, frame) ->
        if (id.first == "calendar.event" && !frame.deleted) {
            CalendarEventStoreCodec.decodeRecord(frame.payload, frame.revision, false).also {
                // A frame whose decoded record id differs from its key makes require throw.
                require(it.recordId == id.second)
            }
        } else {
            null
        }
    }
    val originalSources = original?.groups?.map { CalendarOriginalSource(calendar.sourceId, it.reference.document) }.orEmpty()
    return CalendarEventStoreSnapshot(
        records = records,
        cloudUserId = userId,
        calendars = listOf(calendar),
        originalSources = originalSources,
        authoritativeOriginalSourceScopes = if (original == null) emptySet() else setOf(calendar.sourceId),
    )
}

/**
 * Prepares the relocation plan for the calendar after dropping the discarded
 * rows. When the remaining scoped rows match the remote baseline, the local
 * versions of the fetched records are passed on as successor choices.
 */
internal suspend fun CalendarOriginalDocuments.prepareScopedLocalDiscard(
    current: CalendarEventStoreSnapshot,
    calendarId: String,
    userId: String,
    records: List<CollectionPageRecord>,
    revision: Long,
    departures: List<CollectionDeparture>,
    discardedIds: Set<String>,
): CalendarOriginalStreamPlan {
    require(discardedIds.isNotEmpty())
    // This plan is not used. The call runs on the snapshot before any rows are dropped.
    prepareScopedCalendarRelocations(
        current, calendarId, userId, records, revision,
        emptyMap(), false, departures, emptyList(),
    )
    val frames = records.associate { (it.type to it.id) to it.remote }
    val departureById = departures.associateBy { it.id }
    // The request must equal the discardable set exactly, so partial families or ineligible rows
    // fail here.
    require(discardedIds == discardableScopedCalendarRows(current, calendarId, frames, departureById, discardedIds))
    val discarded = current.copy(
        records = current.records.filterNot { it.recordId in discardedIds }
    )
    val sourceId = morgaCalendarSourceId(calendarId)
    val remoteBaseline = scopedCalendarBaseline(calendarId, userId, frames)
    val localRecords = discarded.records.filter { it.sourceId == sourceId }
    val remoteRecords = remoteBaseline.records.associateBy { it.recordId }
    val localCalendar = discarded.calendars.singleOrNull { it.id == calendarId }
    // The structural match needs equal calendar encodings and no conflicts. Live local ids must
    // equal the remote ids, and each live row must have the same event and interpretation time
    // zone.
    val structuralBaseline = localCalendar != null &&
        localCalendar.encode() == remoteBaseline.calendars.singleOrNull()?.encode() &&
        localRecords.none { it.conflict != null } &&
        localRecords.filterNot { it.deleted }.map { it.recordId }.toSet() == remoteRecords.keys &&
        localRecords.all { local ->
            if (local.deleted) {
                // A deleted local row matches only when its frame exists and is itself deleted.
                frames["calendar.event" to local.recordId]?.deleted == true
            } else {
                remoteRecords[local.recordId]?.let {
                    it.event == local.event &&
                        it.original?.document?.interpretationTimeZone == local.original?.document?.interpretationTimeZone
                } == true
            }
        }
    // Beyond the structural checks, both snapshots must export identical iCalendar text for this
    // source.
    val keptScope = structuralBaseline &&
        exportSnapshot(discarded, sourceId).icalendar ==
            exportSnapshot(remoteBaseline, sourceId).icalendar
    val successors = if (keptScope) {
        records.mapNotNull { remote ->
            val localVersion = when (remote.type) {
                "calendar.source" -> localCalendar!!.version
                else -> localRecords.singleOrNull { it.recordId == remote.id }?.localVersion
            }
            // Each entry maps a record to its local version and remote revision. Records with no
            // local version are left out.
            localVersion?.let { (remote.type to remote.id) to (it to remote.remote.revision) }
        }.toMap()
    } else {
        emptyMap()
    }
    return prepareScopedCalendarRelocations(
        discarded, calendarId, userId, records, revision,
        successors, false, departures, emptyList(), keptScope,
    )
}
