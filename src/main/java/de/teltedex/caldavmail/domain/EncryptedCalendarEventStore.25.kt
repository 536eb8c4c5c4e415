package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore internal constructor(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    private val mutex = Mutex()

    override suspend fun resolveCloudConflict(
        record: StoredCalendarEvent,
        useRemote: Boolean,
    ) {
        // Read, check and write happen under one lock so concurrent resolves or cloud receives
        // cannot overwrite each other's changes.
        mutex.withLock {
            val current = read()
            val local = current.records.firstOrNull { it.recordId == record.recordId }
                ?: throw IllegalStateException("Termin nicht mehr vorhanden.")
            // Rejects a caller working from a stale copy: the stored version or conflict must
            // still match what it saw, and there must be a conflict to resolve.
            if (local.localVersion != record.localVersion || local.conflict != record.conflict || record.conflict == null) {
                throw CalendarConflictChanged()
            }
            val overview = calendarCloudConflictOverview(current)
            // Only events listed in the cloud conflict overview may be resolved here; otherwise
            // require throws IllegalArgumentException.
            require(overview.events.any { it.recordId == local.recordId }) {
                "Bitte den zusammengehörigen Kalenderkonflikt vollständig entscheiden."
            }
            write(resolveStoredOriginalConflict(originals, current, local, useRemote))
        }
    }

    internal suspend fun receiveCloud(
        id: String,
        remote: CollectionRemote,
    ) = mutex.withLock {
        val current = read()
        val next = receiveCalendarCloudEvent(current, id, remote)
        // Only persist when the incoming cloud event actually changed the snapshot
        if (next != current) write(next, false)
    }
}
