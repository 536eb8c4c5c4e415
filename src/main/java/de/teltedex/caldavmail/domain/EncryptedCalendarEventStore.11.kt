package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()

    // Stores the saved occurrence, or drops the expected one when nothing was saved,
    // then bumps the refresh version of the calendar.
    override suspend fun confirmDeviceGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent?,
        cloudEligible: Boolean,
    ) = mutex.withLock {
        // Fails before any read unless the expected event has a device occurrence key.
        require(deviceCalendarOccurrenceKey(expected) != null)
        val current = read()
        val calendarId = expected.calendarId
        if (saved != null) {
            upsertLocked(current, calendarId, expected.sourceName, saved, cloudEligible, false)
        } else {
            val updated = withoutEvent(current, calendarId, expected, cloudEligible)
            // Skip the write when removing changed nothing.
            if (updated != current) {
                write(updated)
            }
        }
        // Bumped on every confirmation, even when nothing was written; a calendar's first bump
        // yields 1.
        externalRefreshVersions[calendarId] = (externalRefreshVersions[calendarId] ?: 0L) + 1L
    }

}
