/*
 * Pairs a calendar event with a column index and a column count, as a value-compared data class.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarTimedEventLayout(
    val event: CalendarEvent,
    val column: Int,
    val columnCount: Int
)
