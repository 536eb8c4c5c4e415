/*
 * Exposes calendarEventUsesAllDayLane as a private predicate value over calendar events.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

private val AllDayLaneFilter : (CalendarEvent) -> Boolean =
    ::calendarEventUsesAllDayLane
