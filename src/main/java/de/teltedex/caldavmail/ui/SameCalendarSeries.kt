package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.calendarBaseUid

/**
 * An answer for the whole series shows on every loaded occurrence of it: those of the same
 * calendar whose uid, without an occurrence's recurrence suffix, is the same.
 */
internal fun CalendarEvent.sameCalendarSeries(other: CalendarEvent): Boolean =
    calendarId == other.calendarId && calendarBaseUid(this) == calendarBaseUid(other)
