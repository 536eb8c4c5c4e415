/*
 * Builds the sync plan for one calendar's incoming collection page, starting with a working copy
 * of the snapshot into which confirmations are folded. That working copy marks the matching
 * calendars and event rows clean and records the cloud formats observed. Departing and arriving
 * event records are then collected from the updated snapshot. With neither present, the plan is
 * delegated unchanged to prepareScopedCalendarCloud. Otherwise the pages are revalidated, and the
 * relocation either drops the scoped rows and forces the original cohort, or is returned as
 * blocked.
 */
package de.teltedex.caldavmail.domain

internal suspend fun CalendarOriginalDocuments.prepareScopedCalendarRelocations(
    current: CalendarEventStoreSnapshot,
    calendarId: String,
    userId: String,
    records: List<CollectionPageRecord>,
    revision: Long,
    remoteChoices: Map<Pair<String, String>, Pair<Long, Long>>,
    ownPublicationEcho: Boolean,
    departures: List<CollectionDeparture>,
    confirmations: List<Pair<CollectionRecord, Long>>,
    forceOriginalCohort: Boolean = false,
): CalendarOriginalStreamPlan {
    // The snapshot may be unowned (blank cloud user) or owned by this same user, and the page
    // revision may never be older than the snapshot's syncRevision.
    require(userId.isNotBlank() && (current.cloudUserId.isBlank() || current.cloudUserId == userId))
    require(calendarId.isNotBlank() && revision >= current.syncRevision)
    val localSourceId = morgaCalendarSourceId(calendarId)
    // Pages are keyed by (type, id), so a duplicate key shrinks the map and fails the next
    // require.
    val pageByRecord = records.associateBy { it.type to it.id }
    require(pageByRecord.size == records.size)
    val relocationDeparturesById = departures.associateBy { it.id }
    // Departures must be unique events with a revision in 1..revision, and none may also appear as
    // a page in this batch, so a record is never both departing and arriving.
    require(
        relocationDeparturesById.size == departures.size &&
            departures.all { departure ->
                departure.type == "calendar.event" &&
                    departure.revision in 1..revision &&
                    (departure.type to departure.id) !in pageByRecord
            },
    )
    val relocationConfirmationsById = confirmations.associateBy {
        it.first.type to it.first.id
    }
    require(relocationConfirmationsById.size == confirmations.size)

    var reference = current
    // A confirmation counts as acknowledged if its page's remote revision and format reach the
    // accepted values, or, for an event, if a departure is newer. Example: with accepted 5, a page
    // at revision 4 fails unless a departure has revision 6 or more.
    confirmations.forEach { (record, accepted) ->
        require(accepted in 1..revision && record.version > 0)
        val page = pageByRecord[record.type to record.id]
        val acknowledged = page?.remote?.let {
            it.revision >= accepted && it.formatVersion >= record.minimumFormatVersion
        } == true || (
            record.type == "calendar.event" &&
                (relocationDeparturesById[record.id]?.revision ?: 0L) > accepted
            )
        require(acknowledged)
        if (record.type == "calendar.source") {
            require(record.id == calendarId)
            reference = reference.observeCloudSourceFormat(
                record.id,
                record.minimumFormatVersion,
                accepted,
            )
            // The dirty flag clears only while the version still matches and the row's revision is
            // not past accepted, so a newer local edit stays dirty.
            reference = reference.copy(
                calendars = reference.calendars.map {
                    if (
                        it.id == record.id &&
                        it.version == record.version &&
                        it.revision <= accepted
                    ) it.copy(dirty = false)
                    else it
                },
            )
        } else {
            require(record.type == "calendar.event")
            reference = reference.observeCloudFormat(
                record.id,
                record.minimumFormatVersion,
                accepted,
            )
            reference = reference.copy(
                records = reference.records.map {
                    if (
                        it.recordId == record.id &&
                        it.sourceId == localSourceId &&
                        it.localVersion == record.version &&
                        it.remoteRevision <= accepted &&
                        it.conflict == null
                    ) {
                        // Rows that are departing adopt accepted as their remote revision; other
                        // matching rows keep theirs and only lose the dirty flag.
                        it.copy(
                            remoteRevision = if (it.recordId in relocationDeparturesById) {
                                accepted
                            } else {
                                it.remoteRevision
                            },
                            dirty = false,
                        )
                    } else it
                },
            )
        }
    }
    val localRecords = reference.records.associateBy { it.recordId }
    // A departure is kept unless its row already sits in another source and is either clean
    // without conflict or already at or past the departure revision; departures with no local row
    // are dropped.
    val relocationDepartureScope = departures.mapNotNull { departure ->
        localRecords[departure.id]
            ?.takeUnless { transition ->
                transition.sourceId != localSourceId &&
                    (
                        ((!transition.dirty && transition.conflict == null) ||
                            transition.remoteRevision >= departure.revision)
                        )
            }
            ?.let { departure.id to it }
    }.toMap()
    // Arrivals are event pages whose local row currently belongs to a source other than this
    // calendar's.
    val relocationDepartureArrival = records
        .filter { it.type == "calendar.event" }
        .mapNotNull { page ->
            localRecords[page.id]
                ?.takeIf { it.sourceId != localSourceId }
                ?.let { page.id to it }
        }.toMap()
    // Remote guards for departing events are removed before being passed on.
    val preservedGuards = remoteChoices.filterKeys {
        it.first != "calendar.event" || it.second !in relocationDeparturesById
    }
    val scopedRecordIds = relocationDepartureScope.keys + relocationDepartureArrival.keys
    // With nothing to relocate, only the confirmation updates reach the plan.
    if (scopedRecordIds.isEmpty()) {
        return prepareScopedCalendarCloud(
            reference,
            calendarId,
            userId,
            records,
            revision,
            preservedGuards,
            ownPublicationEcho,
            forceOriginalCohort,
        )
    }

    val preparedGuard = CalendarRemoteRevisionGuard(reference)
    // Source pages need the calendar's minimum format. Event pages need the larger of the recorded
    // cloud format and the row's own minimum, each defaulting to 1. No page may fall below the
    // guard's known revision.
    records.forEach { page ->
        val requiredVersion = if (page.type == "calendar.source") {
            reference.minimumCloudSourceFormat(MorgaCalendarDefinition(calendarId, "MOrga"))
        } else {
            maxOf(
                reference.cloudRecordFormats[page.id]?.minimumVersion ?: 1,
                localRecords[page.id]?.minimumCloudFormat() ?: 1,
            )
        }
        val expectedKey = page.type to page.id
        val remote = page.remote
        require(
            remote.formatVersion >= requiredVersion &&
                remote.revision >= preparedGuard.knownRevision(
                    expectedKey.first,
                    expectedKey.second,
                ),
        )
    }
    // Runs against an empty snapshot; its result is discarded.
    prepareScopedCalendarCloud(
        CalendarEventStoreSnapshot(
            syncRevision = current.syncRevision,
            cloudUserId = userId,
        ),
        calendarId,
        userId,
        records,
        revision,
    )
    // Departing rows must still sit in the local source, have a remote revision in 1 until the
    // departure revision, and be of local origin.
    val departingRows = relocationDepartureScope.values
    val safeRelocation =
        departingRows.all { row ->
            row.sourceId == localSourceId &&
                relocationDeparturesById.getValue(row.recordId).revision.let { departureRevision ->
                    row.remoteRevision in 1 until departureRevision &&
                        row.event.origin == CalendarEventOrigin.MORGA_LOCAL
                }
        } &&
            relocationDepartureArrival.all { (id, row) ->
                row.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                    pageByRecord.getValue("calendar.event" to id).remote.revision >
                    // Example: row remoteRevision 3, conflict revision 4 and recorded format
                    // revision 2 require a page revision of at least 5.
                    maxOf(
                        row.remoteRevision,
                        row.conflict?.revision ?: 0L,
                        reference.cloudRecordFormats[id]?.revision ?: 0L,
                    )
            }
    // Every source that is touched must be resettable: the local one plus each arrival's current
    // source.
    val scopedSourceIds = setOf(localSourceId) + relocationDepartureArrival.values.map { it.sourceId }
    if (
        safeRelocation &&
            scopedSourceIds.all { reference.isExternalScopeFullyResetable(it) }
    ) {
        // Scoped rows are removed from the snapshot, and the original cohort is forced regardless
        // of the caller's flag.
        return prepareScopedCalendarCloud(
            reference.copy(
                records = reference.records.filterNot { it.recordId in scopedRecordIds },
            ),
            calendarId,
            userId,
            records,
            revision,
            preservedGuards,
            ownPublicationEcho,
            true,
        )
    }
    // The confirmation-updated snapshot is returned with no replaced scopes, and all scoped ids
    // are reported as blocked.
    return CalendarOriginalStreamPlan(
        snapshot = reference,
        replacedScopes = emptySet(),
        blockedRelocations = scopedRecordIds,
    )
}

/**
 * A scope qualifies only if the source maps to a record id and holds at most one calendar or
 * tombstone; with none, it must have no records or original sources. Nothing in it may be dirty
 * except an untouched automatic default, and no record may be dirty, conflicted, or live with
 * remote revision 0. No original source conflict may name it.
 */
private fun CalendarEventStoreSnapshot.isExternalScopeFullyResetable(sourceId: String): Boolean {
    val localRecordId = morgaCalendarRecordId(sourceId) ?: return false
    val wholeScope = (
        calendars.filter { it.sourceId == sourceId } +
            calendarTombstones.filter { it.sourceId == sourceId }
        )
    return wholeScope.size <= 1 && (
        wholeScope.isNotEmpty() ||
            (
                records.none { it.sourceId == sourceId } &&
                    originalSources.none { it.sourceId == sourceId }
                )
        ) &&
        wholeScope.none { it.dirty && !isUntouchedAutomaticDefault(it) } &&
        records.none { it.sourceId == sourceId && (it.dirty || it.conflict != null || (!it.deleted && it.remoteRevision == 0L)) } &&
        originalSourceConflicts.none { localRecordId in it.sourceIds }
}
