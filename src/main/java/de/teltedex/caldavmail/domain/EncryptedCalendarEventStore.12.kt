package de.teltedex.caldavmail.domain

class EncryptedCalendarEventStore : CalendarEventStore {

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
        val snapshot = read()
        val now = currentMorgaEpochMillis()
        val stableIdentities = events.associateBy(::identity)
        // Records outside the window stay in scope when their CalDAV identity matches an incoming
        // event, so a moved event is updated rather than duplicated.
        val (inScope, outsideScope) = snapshot.records.partition { record ->
            record.sourceId == sourceId && (
                (record.event.endEpochMillis > from && record.event.startEpochMillis < to) ||
                    (hasCalDavIdentity(record.event) && identity(record.event) in stableIdentities)
                )
        }
        val records = inScope.associateBy { identity(it.event) }
        val retained = outsideScope.toMutableList()
        // Records claimed by an exact identity match are held back from fallback matching, so an
        // earlier identity-less event cannot take a record a later event owns.
        val reservedIds = stableIdentities.keys.mapNotNull { identity -> records[identity]?.recordId }.toSet()
        val matchedIds = linkedSetOf<String>()
        stableIdentities.forEach { (identity, incoming) ->
            val exact = records[identity]
            val fallback = if (exact == null && !hasCalDavIdentity(incoming)) {
                records.values
                    .filter { it.recordId !in matchedIds && it.recordId !in reservedIds }
                    .getOrNull(calendarEventUpsertIndex(records.values.filter { it.recordId !in matchedIds && it.recordId !in reservedIds }, sourceId, incoming))
            } else {
                null
            }
            val previous = exact ?: fallback
            previous?.let { matchedIds += it.recordId }
            val normalizedIncoming = incoming.copy(sourceId = sourceId, sourceName = sourceName)
            // With no previous record, the merge is based on the same source's live series master
            // (same base UID, blank recurrenceId).
            val remoteVersion = previous?.event ?: snapshot.records.firstOrNull {
                !it.deleted && it.sourceId == sourceId && calendarBaseUid(it.event) == calendarBaseUid(incoming) && it.event.recurrenceId.isNullOrBlank()
            }?.event
            val event = mergeCalendarEventFromSource(remoteVersion, normalizedIncoming)
            // Records in conflict, or deleted locally and still dirty, are kept unchanged and not
            // overwritten by the incoming copy.
            retained += if (previous?.conflict == null && !(previous != null && previous.deleted && previous.dirty)) {
                if (previous == null) {
                    StoredCalendarEvent(
                        recordId = newCalendarRecordId(),
                        sourceId = sourceId,
                        event = event,
                        dirty = cloudManaged,
                        updatedAtEpochMillis = now
                    )
                } else if (previous.event == event && !previous.deleted) {
                    // An unchanged event is marked dirty for a cloud source only when it has never
                    // been uploaded (remoteRevision 0).
                    previous.copy(
                        dirty = previous.dirty || cloudManaged && previous.remoteRevision == 0L
                    )
                } else {
                    previous.copy(
                        event = event,
                        dirty = previous.dirty || cloudManaged,
                        deleted = false,
                        localVersion = previous.localVersion + 1,
                        updatedAtEpochMillis = now
                    )
                }
            } else {
                requireNotNull(previous)
            }
        }
        records.values
            .filterNot { it.recordId in matchedIds }
            .forEach { previous ->
                when {
                    // Unmatched cancellations that are not deleted are kept even though the source
                    // no longer lists them.
                    previous.event.cancellation != null && !previous.deleted -> retained += previous
                    previous.conflict != null || previous.deleted && previous.dirty -> retained += previous
                    // Without cloud management, unmatched records are dropped by not being added
                    // to retained.
                    cloudManaged -> {
                        retained += previous.copy(
                            dirty = true,
                            deleted = true,
                            localVersion = previous.localVersion + 1,
                            updatedAtEpochMillis = now
                        )
                    }
                }
            }
        write(
            snapshot.copy(
                records = retained
            )
        )
    }

}
