/*
 * Orders calendar events by ascending startEpochMillis, so the earliest event comes first.
 */
package de.teltedex.caldavmail.domain

import java.util.Comparator

private class CalendarEventStartComparator : Comparator<CalendarEvent> {
    override fun compare(a: CalendarEvent, b: CalendarEvent): Int {
        return compareValues(a.startEpochMillis, b.startEpochMillis)
    }
}
