package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments
) : CalendarEventStore {
    private val mutex = Mutex()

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

    override suspend fun resolveOriginalSourceConflict(
        expected: CalendarEventStoreSnapshot,
        conflict: CalendarOriginalSourceConflict,
        useRemote: Boolean
    ) {
        // The lock spans read, check and write, so no other writer can change the store between
        // the comparison and the write.
        mutex.withLock {
            read().run {
                // The caller must still see the current snapshot and the conflict must still be
                // pending; otherwise the resolution targets a stale view and
                // CalendarConflictChanged is thrown.
                if (this != expected || conflict !in originalSourceConflicts) throw CalendarConflictChanged()
                val newestScopes = conflict.view.originalScopes
                // Only the local choice is normalized against the conflict's original scopes.
                val combined = if (useRemote) resolveOriginalSourceCohort(this, conflict, true, currentMorgaEpochMillis())
                else normalizeActiveOriginalSources(originals, resolveOriginalSourceCohort(this, conflict, false, currentMorgaEpochMillis()), newestScopes)
                // Tombstoned calendars that are present again after the resolution
                val restoredIds = calendarTombstones.map { it.id }.filter { id -> combined.calendars.any { it.id == id } }.toSet()
                write(combined, false, newestScopes, restoredIds, setOf(conflict))
            }
        }
    }
}
