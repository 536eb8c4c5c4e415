package de.teltedex.caldavmail.domain

class EncryptedCalendarEventStore(private val originals: CalendarOriginalDocuments) : CalendarEventStore {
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
        val newEvent = event.copy(sourceId = sourceId, sourceName = sourceName)
        val index = calendarEventUpsertIndex(current.records, sourceId, newEvent)
        val existingRecord = current.records.getOrNull(index)
        val merged = mergeCalendarEventFromSource(existingRecord?.event, newEvent).let { merged ->
            if (replaceAttachments) merged.copy(attachments = newEvent.attachments) else merged
        }
        val records = current.records.toMutableList()
        val stored = records.getOrNull(index)
        val updatedRecord = stored?.let {
            // An unchanged, non-deleted record keeps its version and timestamp, and becomes dirty
            // only if it is cloud-eligible and has no remote revision yet.
            if (it.event == merged && !it.deleted) it.copy(dirty = it.dirty || (cloudEligible && it.remoteRevision == 0L))
            else it.copy(event = merged, dirty = it.dirty || cloudEligible, deleted = false, updatedAt = currentMorgaEpochMillis(), localVersion = it.localVersion + 1)
        } ?: StoredCalendarEvent(newCalendarRecordId(), sourceId, merged, dirty = cloudEligible, updatedAt = currentMorgaEpochMillis())
        // A negative index means no matching record, so the new record is appended.
        if (index >= 0) records[index] = updatedRecord else records += updatedRecord
        var working = current.copy(records = records)
        // The original is edited only when its projection differs from the stored event's, so
        // unchanged merges leave it untouched.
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
                // Two or more matching masters throw here; with none, no original occurrence is
                // created.
                require(candidates.size == 1) { "Die Originalserie ist nicht eindeutig zugeordnet." }
                working = originals.createStoredOriginalOccurrence(
                    working,
                    updatedRecord,
                    candidates.single(),
                    participantSubject = originalParticipant,
                    cancellation = originalCancellation
                )
            }
        }
        write(working)
        // The record is read back from the written snapshot because the original-document calls
        // may have changed it.
        return working.records.first { it.recordId == updatedRecord.recordId }.event
    }
}
