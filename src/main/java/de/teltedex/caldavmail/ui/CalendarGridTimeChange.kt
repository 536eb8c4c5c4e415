/*
 * Pairs an event with its proposed edit, which defaults to unchanged.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarGridTimeChange(
    val original: CalendarEvent,
    val proposed: CalendarEvent = original
)
