/*
 * Pairs a calendar event with its note page target and an undated flag.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.NotePageTarget

data class TaskCalendarEntry(
    val event: CalendarEvent,
    val target: NotePageTarget,
    val undated: Boolean,
)
