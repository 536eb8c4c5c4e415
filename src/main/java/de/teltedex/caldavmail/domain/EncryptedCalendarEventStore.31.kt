package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore internal constructor(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    /**
     * Holding the lock across read, compare and write stops another call on this store from
     * slipping in between.
     */
    private val mutex = Mutex()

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
        val current = read()
        // A mismatch throws IllegalArgumentException before any planning or writing, so the caller
        // must compare again.
        require(current == expected) {
            "Die lokalen Kalenderfassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        val plan = prepareScopedLocalDiscard(
            originals = originals,
            snapshot = current,
            calendarId = calendarId,
            userId = userId,
            records = records,
            revision = revision,
            departures = departures,
            discardedIds = discardedIds,
        )
        // Tombstones stay active only for calendar ids still in the new snapshot, and conflicts
        // the plan dropped are reported as resolved.
        write(
            snapshot = plan.snapshot,
            cleanup = false,
            cleanupScopes = plan.replacedScopes,
            activeTombstones = current.calendarTombstones.map { it.id }.toSet() intersect
                plan.snapshot.calendars.map { it.id }.toSet(),
            resolvedOriginalSourceIds = current.originalSourceConflicts
                .filter { it !in plan.snapshot.originalSourceConflicts }.toSet(),
        )
    }
}
