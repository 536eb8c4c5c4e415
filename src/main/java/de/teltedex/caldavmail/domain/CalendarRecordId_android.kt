/*
 * Thin domain wrappers that produce random UUID strings for new records and hand day,
 * recurrence-start and publication-window calculations to CalendarDates and
 * CalendarPublicationWindow.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarDates
import de.teltedex.caldavmail.protocol.CalendarPublicationWindow
import java.util.UUID

public fun newCalendarRecordId(): String =
    UUID.randomUUID().toString()

public fun calendarDayInUtc(epochMillis: Long, timeZoneId: String): Long =
    CalendarDates.dayInUtc(epochMillis, timeZoneId)

public fun calendarRecurrenceStart(recurrenceId: String, timeZoneId: String): Long? =
    CalendarDates.recurrenceStart(recurrenceId, timeZoneId)

public fun currentCalendarPublicationWindow(): Pair<Long, Long> {
    val window = CalendarPublicationWindow.current()
    // Returns the window's bounds as a (from, to) pair.
    return window.from() to window.to()
}
