package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * What the grid draws when time buffers are shown: the events with team events moved to their
 * buffered interval, plus the buffer segments, and for each drawn event the event it stands for,
 * so a tap or drag acts on the real one.
 */
internal data class CalendarBufferGridProjection(
    val displayEvents: List<CalendarEvent>,
    val actualByDisplay: Map<CalendarEvent, CalendarEvent>,
)
