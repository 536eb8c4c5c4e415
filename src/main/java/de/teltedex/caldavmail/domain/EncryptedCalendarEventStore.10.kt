package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()

    private val externalRefreshVersions = mutableMapOf<String, Long>()

    override suspend fun confirmCalDavSeriesMove(
        sourceId: String,
        targetId: String,
        resourceId: String
    ) {
        // The lock keeps this read-modify-write from interleaving with other callers of this
        // store.
        mutex.withLock {
            // This throws inside withLock, which still releases the mutex.
            require(resourceId.isNotBlank() && sourceId != targetId)
            val snapshot = read()
            // Drop the moved series from the source calendar.
            val records = snapshot.records.filterNot { record ->
                record.sourceId == sourceId &&
                    record.event.origin == CalendarEventOrigin.CALDAV &&
                    record.event.resourceId == resourceId
            }
            write(snapshot.copy(records = records))
            // Both calendars changed, so both counters advance. A missing entry counts as 0.
            listOf(sourceId, targetId).forEach { calendarId ->
                externalRefreshVersions[calendarId] = (externalRefreshVersions[calendarId] ?: 0L) + 1L
            }
        }
    }

    override suspend fun confirmCalDavGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent,
        deleted: Boolean
    ) {
        mutex.withLock {
            val snapshot = read()
            val calendarId = expected.calendarId
            // Records match only while their etag still equals the expected one; if it has
            // changed, no record is touched, but the version below is still bumped.
            val records = snapshot.records.mapNotNull { record ->
                if (
                    record.sourceId == calendarId &&
                    record.event.origin == CalendarEventOrigin.CALDAV &&
                    record.event.resourceId == expected.resourceId &&
                    record.event.etag == expected.etag
                ) {
                    if (
                        record.event.uid == expected.uid &&
                        record.event.recurrenceId == expected.recurrenceId
                    ) {
                        // Only the exact uid and recurrenceId occurrence is removed or replaced by
                        // the saved event.
                        if (deleted) null else record.copy(event = saved)
                    } else {
                        // Other occurrences of the same resource share the new etag.
                        record.copy(event = record.event.copy(etag = saved.etag))
                    }
                } else {
                    record
                }
            }
            write(snapshot.copy(records = records))
            externalRefreshVersions[calendarId] = (externalRefreshVersions[calendarId] ?: 0L) + 1L
        }
    }

}
