package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()

    override suspend fun editLocalGridOccurrence(
        expected: CalendarEvent,
        proposal: CalendarEvent?,
        cloudEligible: Boolean,
    ): CalendarEvent = mutex.withLock {
        // Calendars whose id starts with "team-calendar:" are never edited here.
        require(isGridEditableOccurrence(expected) && !expected.calendarId.startsWith("team-calendar:"))
        val sourceId = expected.calendarId
        val current = read()
        val window = gridOccurrenceWindow(expected)
        val existing = current.eventsInRange(setOf(sourceId), window.first, window.last)
            .singleOrNull {
                it.uid == expected.uid &&
                    it.recurrenceId == expected.recurrenceId &&
                    isGridEditableOccurrence(it)
            } ?: throw CalendarGridConflict()
        // The caller's copy must still match the stored schedule; if it has changed, this throws
        // rather than overwrite it.
        if (!sameGridSchedule(existing, expected)) throw CalendarGridConflict()
        val seriesUid = calendarBaseUid(existing)
        // An unresolved conflict on the series master (null recurrenceId) or on this same
        // occurrence blocks the edit.
        val conflicting = current.records.any { record ->
            record.sourceId == sourceId &&
                record.conflict != null &&
                calendarBaseUid(record.event) == seriesUid &&
                (record.event.recurrenceId == null || record.event.recurrenceId == existing.recurrenceId)
        }
        if (conflicting) throw CalendarGridConflict()
        // The edit becomes a standalone occurrence: no rule, sequence raised by one, etag emptied.
        val edited = existing.copy(
            startEpochMillis = proposal?.startEpochMillis ?: existing.startEpochMillis,
            endEpochMillis = proposal?.endEpochMillis ?: existing.endEpochMillis,
            sequence = existing.sequence + 1,
            recurrenceRule = null,
            etag = "",
        )
        val sourceName = existing.sourceName
        // A null proposal removes the occurrence; the bumped copy is still returned.
        if (proposal == null) {
            write(withoutEvent(current, sourceId, existing, cloudEligible))
            edited
        } else {
            require(edited.endEpochMillis >= edited.startEpochMillis)
            upsertLocked(current, sourceId, sourceName, edited, cloudEligible, true)
        }
    }

    override suspend fun moveLocalSeries(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean,
    ): CalendarEvent = moveLocalFamily(original, edited, cloudEligible, true)

    override suspend fun moveLocalEvent(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean,
    ): CalendarEvent = moveLocalFamily(original, edited, cloudEligible, false)
}
