package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
    private val mutex: Mutex
) : CalendarEventStore {

    internal suspend fun restoreEmptyCalendarSource(expected: CalendarEventStoreSnapshot, id: String): Unit = mutex.withLock {
        val current = read()
        // The whole snapshot must equal the caller's copy, so any change since it was read throws
        // CalendarConflictChanged.
        if (current != expected) throw CalendarConflictChanged()
        val proposed = withRestoredEmptyCalendar(current, id)
        // single throws unless exactly one calendar has this id.
        val calendar = proposed.calendars.single { it.id == id }
        write(proposed, replacedScopes = setOf(calendar.sourceId), restoredCalendarIds = setOf(id))
    }

    /**
     * Applies one cloud page under the store lock. The page revisions must rise
     * strictly after the stored revision (or from zero on replay) and must not
     * pass [cursor]; the snapshot is written only if the page changed it.
     */
    internal suspend fun receiveCloudPage(records: List<CollectionPageRecord>, cursor: Long, expectedCursor: Long? = null, replay: Boolean = false): Unit = mutex.withLock {
        val current = read()
        require(expectedCursor == null || current.syncRevision == expectedCursor) { "Der Kalenderbestand wurde zwischenzeitlich synchronisiert." }
        require(cursor >= current.syncRevision) { "Die Kalenderrevision ist zurückgegangen." }
        // A replay checks order from zero, so its page may repeat revisions already stored.
        var last = if (replay) 0L else current.syncRevision
        records.forEach { record ->
            require(record.remote.revision > last && record.remote.revision <= cursor) { "Ungültige Reihenfolge der Kalenderseite." }
            last = record.remote.revision
        }
        val prepared = prepareCalendarCloudRecords(originals, current, records, cursor)
        if (prepared.snapshot == current) return
        // Calendars present in the new snapshot whose ids still appear among the current
        // tombstones are passed to write as restored.
        write(prepared.snapshot, false, prepared.replacedScopes, current.calendarTombstones.map { it.id }.toSet().intersect(prepared.snapshot.calendars.map { it.id }.toSet()))
    }

}
