/*
 * Pairs a calendar event with a day range, a lane number and a multi-day flag.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarWeekBar(
    val event: CalendarEvent,
    val days: IntRange,
    val lane: Int,
    val spansDays: Boolean,
)
