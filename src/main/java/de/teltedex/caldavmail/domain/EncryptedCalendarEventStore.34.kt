package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

class EncryptedCalendarEventStore(
    private val storage: SecureTextStorage,
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    val changes = MutableStateFlow(0L)
    private var lastReadOriginalIds: Set<String>? = null

    private companion object {
        private const val StoreKey = "calendar-event-store-v1"
    }

    private suspend fun write(
        proposed: CalendarEventStoreSnapshot,
        localOriginalChanges: Boolean = true,
        replacingOriginalSourceScopes: Set<String> = emptySet(),
        restoringCalendarSources: Set<String> = emptySet(),
        resolvedOriginalSourceConflicts: Set<CalendarOriginalSourceConflict> = emptySet()
    ) {
        // A missing key is treated as an empty snapshot, so the first write has no stored
        // tombstones, sources or conflicts to keep.
        val current = storage.read(StoreKey)
            ?.let(CalendarEventStoreCodec::decodeForRetention)
            ?: CalendarEventStoreSnapshot()
        // Each restored source must be tombstoned in storage, present among the proposed
        // calendars, and no longer tombstoned in the proposal.
        require(
            restoringCalendarSources.all { id ->
                current.calendarTombstones.any { it.id == id } &&
                    proposed.calendars.any { it.id == id } &&
                    proposed.calendarTombstones.none { it.id == id }
            }
        )
        if (replacingOriginalSourceScopes.isNotEmpty()) {
            // Every scope being replaced must be declared authoritative by the proposal.
            require(
                proposed.authoritativeOriginalSourceScopes
                    .containsAll(replacingOriginalSourceScopes)
            )
            validateOriginalSourceScopes(proposed)
        }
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
        val normalized = retainCloudFormats(
            if (localOriginalChanges) markOriginalSourceEdits(retained, current) else retained,
            current
        )
        // Record ids must be unique after normalization; a duplicate throws before anything is
        // written.
        check(normalized.records.mapTo(HashSet()) { it.recordId }.size == normalized.records.size)
        // Without ids from an earlier read, the stored snapshot is read again to get them.
        val previousOriginalIds = lastReadOriginalIds
            ?: storage.read(StoreKey)
                ?.let { originalReferenceRecordIds(CalendarEventStoreCodec.decodeForRetention(it)) }
            ?: emptySet()
        requireOriginalRetention(normalized, previousOriginalIds)
        validateSnapshot(originals, normalized)
        val encoded = CalendarEventStoreCodec.encode(normalized)
        storage.write(StoreKey, encoded)
        // Cached only after the storage write returns, so a failed write leaves the previous ids
        // in place.
        lastReadOriginalIds = originalReferenceRecordIds(normalized)
        // Incremented once per persisted write, after storage and cache are updated.
        changes.value += 1
    }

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
}
